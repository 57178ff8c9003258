/**
 * A point in two dimensions, as SpatialIndex takes it.
 */
public class Point {
    /**
     * No constructor is shown, so both coordinates start at 0.
     */
    public float x, y;
}
