/*
 * Receives the result of an OCR pass for one frame and feeds it back into the shared
 * CaptureService state. The constructor keeps the frame's capture generation, timestamps, crop
 * geometry and bitmap. onComplete drops results from an older generation, records failures, and
 * passes fresh successful results to handleOffer. On every path it recycles the bitmap and clears
 * the service's analyzing flag.
 */
package app.offers;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import tasks.CompletionListener;
import tasks.ExposureCheck;
import com.lornerel.CaptureService;

/**
 * Handles a finished OCR pass for one captured frame: hands the recognized text
 * to the service and releases the frame afterwards.
 */
public final class CaptureResultHandler implements CompletionListener
{
    public final CaptureService service;
    public final int captureId;
    public final long frameTime;
    public final long analysisStart;
    public final float scale;
    public final int frameWidth;
    public final int frameHeight;
    public final boolean cropped;
    public final Bitmap frame;
    public final Rect cropRegion;

    public CaptureResultHandler(CaptureService service, long frameTime, long analysisStart, int captureId,
                                Rect cropRegion, float scale, int frameWidth, int frameHeight,
                                boolean cropped, Bitmap frame)
    {
        this.service = service;
        this.captureId = captureId;
        this.frameTime = frameTime;
        this.analysisStart = analysisStart;
        this.scale = scale;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.cropped = cropped;
        this.frame = frame;
        this.cropRegion = cropRegion;
    }

    @Override
    public void onComplete(ExposureCheck ocrResult)
    {
        CaptureService s = service;
        long frameTime = this.frameTime;
        long analysisStart = this.analysisStart;
        int gen = captureId;
        Rect crop = cropRegion;
        float sc = scale;
        int width = frameWidth;
        int height = frameHeight;
        boolean cropped = this.cropped;
        Bitmap bmp = frame;

        try {
            // elapsedRealtime returns milliseconds, so the latency is in milliseconds.
            s.stats.ocrDoneMs = SystemClock.elapsedRealtime();
            s.stats.ocrLatencyMs = s.stats.ocrDoneMs - s.stats.frameStartMs;

            // A generation change while OCR ran makes this result stale. skipFrame then copies
            // enabled, so it is set only while monitoring is on.
            if (s.active && gen != s.captureGeneration) {
                s.skipFrame = s.enabled;
                return;
            }
            // Both an inactive service and a failed OCR pass end here, but the failure counter,
            // status text and crop mode change only while the service is active.
            if (!s.active || !ocrResult.isSuccessful()) {
                if (s.active) {
                    s.stats.incompleteFrames++;
                    s.stats.status = "OCR failed; retrying";
                    s.offerVisible = true;
                    s.cropMode = 2;
                }
                return;
            }
            // A result is used when no newer frame has replaced this one, or when analysis began
            // at most 2000 ms ago. For example, analysisStart 10000 and now 11500 gives 1500, so
            // the offer is handled even if a newer frame has arrived.
            if (s.frameTimestamp == frameTime || SystemClock.elapsedRealtime() - analysisStart <= 2000) {
                RecognizedOffer recognized = (RecognizedOffer) ocrResult.getResult();
                s.handleOffer(recognized.frame, recognized.offerText, crop, sc, width, height, analysisStart, cropped);
                s.lastCaptureTime = frameTime;
            } else {
                s.skipFrame = true;
            }
        } finally {
            // The returns above also pass through here, so the bitmap is recycled exactly once and
            // analyzing is cleared on every path.
            bmp.recycle();
            s.analyzing = false;
            if (s.active && gen == s.captureGeneration
                    && s.frameTimestamp != frameTime && s.frameBitmap != null) {
                s.skipFrame = true;
            }
            // An inactive service is released only after this frame's bookkeeping is finished.
            if (!s.active) s.release();
        }
    }
}
