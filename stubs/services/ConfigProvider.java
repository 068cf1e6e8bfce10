// Compile-only stand-in for an outside library's config provider (dead path in this app).
package services;

public class ConfigProvider {
}
