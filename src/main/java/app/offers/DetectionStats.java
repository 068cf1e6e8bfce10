/*
 * Gathers detection counters and recommendation latencies in one shared instance and renders them
 * as a multi-line report. summary copies and sorts the latency list. It counts the entries within
 * one and two seconds with LatencyFilter, takes the median and the 95th percentile, and formats
 * success ratios with formatRate. summary holds the instance lock while it copies, and the
 * volatile capture fields can be read without that lock.
 */
package app.offers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** Latency metrics and capture diagnostics reported as a text summary. */
public final class DetectionStats {
    public static final DetectionStats shared = new DetectionStats();
    public volatile boolean sharedContentVisible = true;
    public volatile int captureWidth, captureHeight, resizeCount;
    public volatile OfferDraft latestDraft;
    public final ArrayList<Long> latencies = new ArrayList<>();
    public long capturedFrames, overlayShownMs, frameStartMs, ocrDoneMs;
    public int ocrAttempts, ocrSuccesses, firstFrameAttempts, firstFrameSuccesses, incompleteFrames;
    public long ocrLatencyMs, parsingLatencyMs, overlayLatencyMs, parseDoneMs;
    public String status = "Stopped", lastOffer = "No offer yet";
    /**
     * Nearest-rank percentile on an ascending list: with 10 values, 0.95 gives ceil(9.5) - 1 =
     * index 9, the largest, and 0.50 gives index 4. An empty list returns 0.
     */
    public static long percentile(ArrayList<Long> values, double percentile) {
        return values.isEmpty() ? 0 : values.get(Math.max(0,
                (int) Math.ceil(percentile * values.size()) - 1));
    }

    public static String formatRate(long successes, long attempts) {
        // Zero attempts yields n/a instead of dividing by zero; 3 of 4 gives 75.0%, with a dot
        // decimal because of Locale.US.
        return attempts == 0 ? "n/a" : String.format(Locale.US, "%.1f%%", successes * 100.0 / attempts);
    }

    public synchronized String summary() {
        // Sorting a copy leaves the recorded order untouched and gives percentile the ascending
        // order it relies on.
        ArrayList<Long> snapshot = new ArrayList<>(latencies); Collections.sort(snapshot);
        long oneSecond = snapshot.stream().filter(new LatencyFilter(0)).count();
        long twoSeconds = snapshot.stream().filter(new LatencyFilter(1)).count();
        return status + "\nCapture: " + captureWidth + " × " + captureHeight + " • resizes " + resizeCount
                + "\nShared content visible: " + sharedContentVisible
                + "\nCaptured frames: " + capturedFrames
                + "\nRecommendations: " + snapshot.size() + "\nMedian: " + percentile(snapshot, .50)
                + " ms\nP95: " + percentile(snapshot, .95) + " ms\nOCR success rate: "
                + formatRate(ocrSuccesses, ocrAttempts) + "\nFirst-frame success rate: "
                + formatRate(firstFrameSuccesses, firstFrameAttempts) + "\nWithin 1s: "
                + formatRate(oneSecond, snapshot.size()) + "\nWithin 2s: "
                + formatRate(twoSeconds, snapshot.size()) + "\nIncomplete frames: " + incompleteFrames
                + "\nSampler: 250 ms (screen event delivery may be slower)"
                + "\nOCR: " + ocrLatencyMs + " ms\nParsing: " + parsingLatencyMs
                + " ms\nCapture to overlay: " + overlayLatencyMs + " ms\n\n" + lastOffer;
    }
}
