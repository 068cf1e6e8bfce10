// Stand-in for the outside task API: called once a task has completed.
package tasks;

public interface CompletionListener {
    void onComplete(ExposureCheck task);
}
