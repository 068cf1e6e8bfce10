// Compile-only stand-in for an outside library's background task runner (dead path in this app).
package core;

import java.util.concurrent.Callable;

public class TaskRunner {
    public static TaskRunner getInstance() {
        return null;
    }

    public static void submit(Callable task) {
    }
}
