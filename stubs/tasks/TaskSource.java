// Compile-only stand-in for an outside library's task completion source (dead path in this app).
package tasks;

public class TaskSource {
    public void fail(Exception e) {
    }
}
