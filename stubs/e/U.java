// Compile-only stand-in for an outside library's popup list (dead path in this app).
package e;

public class U {
    public void setListSelectionHidden(boolean hidden) {
    }
}
