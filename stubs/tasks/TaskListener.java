// Stand-in for the outside task API: a completion callback paired with the executor it runs on.
package tasks;

import java.util.concurrent.Executor;

public final class TaskListener {
    public final Executor executor;
    public final CompletionListener callback;

    public TaskListener(Executor executor, CompletionListener callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
