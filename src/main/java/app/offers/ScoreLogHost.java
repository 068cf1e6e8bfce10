/*
 * Owns the offer database writer and a single-thread executor that runs work on it one task at a
 * time.
 */
package app.offers;

import com.lornerel.CaptureService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScoreLogHost implements AutoCloseable {
    public final OfferDatabase writer;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public boolean closed;
    public ScoreLogHost(CaptureService service) {
        writer = new OfferDatabase(service.getApplicationContext());
    }
    /**
     * Repeated calls do nothing; the final writer task is queued before shutdown, so earlier tasks
     * run first.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        executor.execute(new BackgroundTask(2, writer)); executor.shutdown();
    }
}
