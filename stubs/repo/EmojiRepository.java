// Compile-only stand-in for an outside library's emoji metadata repository (dead path in this app).
package repo;

public class EmojiRepository {
}
