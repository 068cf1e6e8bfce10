package app.offers;

import java.util.concurrent.ExecutorService;

/**
 * Runnable whose run has no effect beyond touching SyncManager.
 */
public final class EmptySyncCallback implements Runnable {
    // Only reads the sync executor; the value is not used
    @Override public final void run(){ExecutorService executor=SyncManager.syncExecutor;}
}
