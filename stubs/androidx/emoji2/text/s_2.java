// Compile-only stand-in for an outside library's emoji span (dead path in this app).
package androidx.emoji2.text;

public class s_2 {
}
