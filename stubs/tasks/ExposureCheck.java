// Stand-in for the outside task API: a task that completes once and hands its outcome to listeners.
package tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class ExposureCheck {
    public final Queue<TaskListener> listeners = new ConcurrentLinkedQueue<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public ExposureCheck() {}

    public boolean setResult(Object value) { return finish(value, null); }

    public boolean setException(Exception e) { return finish(null, e); }

    private boolean finish(Object value, Exception e) {
        synchronized (this) {
            if (complete) return false;
            result = value;
            exception = e;
            complete = true;
        }
        notifyIfComplete();
        return true;
    }

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    public synchronized Object getResult() { return result; }

    public synchronized Exception error() { return exception; }

    /** Callers add a listener first and then flush, so poll() hands each listener out exactly once. */
    public void notifyIfComplete() {
        if (!isComplete()) return;
        TaskListener l;
        while ((l = listeners.poll()) != null) {
            TaskListener listener = l;
            listener.executor.execute(() -> listener.callback.onComplete(this));
        }
    }

    /** The step runs on success and on failure; the returned task's outcome becomes this chain's. */
    public ExposureCheck continueWith(Executor executor, TaskStep step) {
        ExposureCheck out = new ExposureCheck();
        listeners.add(new TaskListener(executor, done -> {
            ExposureCheck next;
            try {
                next = step.then(done);
            } catch (Exception e) {
                out.setException(e);
                return;
            }
            if (next == null) {
                out.setException(new NullPointerException("Continuation returned null"));
                return;
            }
            next.listeners.add(new TaskListener(Runnable::run, n -> {
                if (n.isSuccessful()) out.setResult(n.getResult());
                else out.setException(n.error());
            }));
            next.notifyIfComplete();
        }));
        notifyIfComplete();
        return out;
    }
}
