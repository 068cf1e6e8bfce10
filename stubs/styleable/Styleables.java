// Compile-only stand-in for an outside library's styleable attribute table (dead path in this app).
package styleable;

public class Styleables {
    public static int[] IMAGE_VIEW;
}
