// Compile-only stand-in for an outside library's popup owner (dead path in this app).
package e;

public class f0 {
    public U c;
}
