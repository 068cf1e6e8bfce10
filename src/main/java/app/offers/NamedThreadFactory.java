package app.offers;

import java.util.concurrent.ThreadFactory;

/** Names worker threads by their job: 0 access checks, 1 cloud sync, anything else ride history. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override public Thread newThread(Runnable task) {
        return new Thread(task, kind == 0 ? "access-check" : kind == 1 ? "cloud-sync" : "ride-history");
    }
}
