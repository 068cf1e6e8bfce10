// Compile-only stand-in for an outside library's client settings (dead path in this app).
package api;

public class Settings {
    public static Settings DEFAULT;
}
