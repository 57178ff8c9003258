/**
 * A box in two dimensions, given by its lower and upper bounds.
 */
public class Rectangle {
    /**
     * Nothing keeps min at or below max.
     */
    public float minX, minY, maxX, maxY;

    public Rectangle() {
    }

    public Rectangle(float minX, float minY, float maxX, float maxY) {
        set(minX, minY, maxX, maxY);
    }

    public void set(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /** Equal when all four bounds are equal. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rectangle))
            return false;
        Rectangle r = (Rectangle) o;
        // Float == is used, so a NaN bound never compares equal and 0.0 equals -0.0.
        return minX == r.minX && minY == r.minY && maxX == r.maxX && maxY == r.maxY;
    }

    /** Whether the first box contains the second, edges included. */
    public static boolean contains(float minX1, float minY1, float maxX1, float maxY1,
            float minX2, float minY2, float maxX2, float maxY2) {
        return minX1 <= minX2 && minY1 <= minY2 && maxX1 >= maxX2 && maxY1 >= maxY2;
    }

    /** Whether the two boxes meet, touching edges included. */
    public static boolean intersects(float minX1, float minY1, float maxX1, float maxY1,
            float minX2, float minY2, float maxX2, float maxY2) {
        // (0,0)-(1,1) and (1,1)-(2,2) meet, since they share a corner.
        return maxX1 >= minX2 && minX1 <= maxX2 && maxY1 >= minY2 && minY1 <= maxY2;
    }
}
