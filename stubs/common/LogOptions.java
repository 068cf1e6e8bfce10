// Compile-only stand-in for an outside library's logging options (dead path in this app).
package common;

public class LogOptions {
    public boolean active;
    public Boolean optedIn;
}
