// Compile-only stand-in for an outside library's message tag (dead path in this app).
package proto;

public class ProtoTag {
}
