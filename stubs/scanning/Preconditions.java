// Compile-only stand-in for an outside library's precondition checks (dead path in this app).
package scanning;

public class Preconditions {
    public static void checkElementIndex(int index, int size) {
    }

    public static void checkPositionIndex(int index, int size) {
    }

    public static void checkPositionIndexes(int start, int end, int size) {
    }
}
