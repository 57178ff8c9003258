import gnu.trove.TIntProcedure;

import java.util.Properties;

/**
 * A spatial index. Can be used to index
 * points or Rectangles. For this interface the dimensionality of the
 * space is assumed to be 2.
 */
public interface SpatialIndex
{
	/**
	 * Initialize the index.
	 *
	 * @param properties container for implementation specific properties.
	 */
	public void init(Properties properties);

	/**
	 * Add the entry to the index.
	 *
	 * @param r the bounds of the entry being inserted
	 * @param id the id of the entry being inserted.
	 */
	public void add(Rectangle r, int id);

	/**
	 * Remove the entry from the index.
	 *
	 * @param r the bounds of the entry being removed
	 * @param id the id of the entry being removed.
	 * @return true if the entry was found and removed from the index.
	 */
	public boolean delete(Rectangle r, int id);

	/**
	 * Query the index for entries that occur within <code>distance</code> units of
	 * the query point.
	 * The results are encountered asynchronously by the callback as they arrive in no
	 * particular order.
	 *
	 * @param p the query point.
	 * @param v the function that will be called for all encountered results.
	 * @param distance the maximum distance (inclusive) away from <code>p</code> of all the entries returned.
	 */
	public void nearest(Point p, TIntProcedure v, float distance);

	/**
	 * Query the index for the entries nearest to the query point.
	 * The results are encountered asynchronously by the callback in sorted order.
	 *
	 * @param p the query point.
	 * @param v the function that will be called for all encountered results.
	 * @param k the maximum number of entries to be found.
	 * @param distance the maximum distance away from <code>p</code> of the entries returned.
	 */
	public void nearestN(Point p, TIntProcedure v, int k, float distance);

	/**
	 * Query the index for the entries nearest to the query point.
	 * The results are encountered asynchronously by the callback in no 
	 * particular order.
	 *
	 * @param p the query point.
	 * @param v the function that will be called for all encountered results.
	 * @param k the maximum number of entries to be found.
	 * @param distance the maximum distance away from <code>p</code> of the entries returned.
	 */
	public void nearestNUnsorted(Point p, TIntProcedure v, int k, float distance);

	/**
	 * Intersection query. Finds all entries that intersect the specified rectangle.
	 *
	 * @param r the query region.
	 * @param v the function that will be called for all encountered results.
	 */
	public void intersects(Rectangle r, TIntProcedure v);

	/**
	 * Contains query. Finds all entries that contain the specified rectangle.
	 *
	 * @param r the query region.
	 * @param v the function that will be called for all encountered results.
	 */
	public void contains(Rectangle r, TIntProcedure v);

	/**
	 * Gets the number of entries currently in the index.
	 *
	 * @return the number of entries in the index.
	 */
	public int size();

	/**
	 * Gets the bounds of the data contained within the index.
	 * @return the bounds of the data contained within the index.
	 */
	public Rectangle getBounds();

	/**
	 * Gets the version of this implementation.
	 *
	 * @return the version.
	 */
	public String getVersion();
}
