// Compile-only stand-in for an outside library's holder base class (dead path in this app).
package app.common;

public class HolderBase {
    public HolderBase() {
    }
}
