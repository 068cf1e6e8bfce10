// Compile-only stand-in for an outside library's fragment (dead path in this app).
package androidx.fragment.app;

public class c_2 {
}
