package es.valtavia.jaspa;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

/**
 * Stand-in for the spatial SQL extension's class SQL, which no registry serves: only the bounding
 * box functions this project calls, read from a WKB geometry with JTS. A null geometry gives null.
 */
public class SQL {

    private static Envelope envelope(byte[] geom) throws ParseException {
        return new WKBReader().read(geom).getEnvelopeInternal();
    }

    public static Double ST_XMin(byte[] geom) throws ParseException {
        return geom == null ? null : envelope(geom).getMinX();
    }

    public static Double ST_YMin(byte[] geom) throws ParseException {
        return geom == null ? null : envelope(geom).getMinY();
    }

    public static Double ST_XMax(byte[] geom) throws ParseException {
        return geom == null ? null : envelope(geom).getMaxX();
    }

    public static Double ST_YMax(byte[] geom) throws ParseException {
        return geom == null ? null : envelope(geom).getMaxY();
    }
}
