// Compile-only stand-in for an outside library's upload target (dead path in this app).
package core;

public class UploadTarget {
}
