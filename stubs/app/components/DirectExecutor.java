// Stand-in for the outside recogniser library: an executor that runs each task on the calling thread.
package app.components;

import java.util.concurrent.Executor;

public enum DirectExecutor implements Executor {
    INSTANCE;

    @Override public void execute(Runnable task) { task.run(); }
}
