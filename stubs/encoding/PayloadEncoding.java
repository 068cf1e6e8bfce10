// Compile-only stand-in for an outside library's payload encoding (dead path in this app).
package encoding;

public class PayloadEncoding {
}
