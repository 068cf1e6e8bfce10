// Stand-in for the outside task API: a flag that tells queued work to stop.
package app.base;

public final class CancellationToken {
    public volatile boolean cancelled;

    public void cancel() { cancelled = true; }
}
