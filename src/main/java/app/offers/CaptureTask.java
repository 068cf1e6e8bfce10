package app.offers;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.SystemClock;

import com.lornerel.CaptureService;

/**
 * Kind 0 samples the newest captured frame on the recognition thread; kind 1 rechecks access on
 * the main thread while monitoring runs.
 */
public final class CaptureTask implements Runnable {
    public final CaptureService service;
    public final int kind;

    public CaptureTask(CaptureService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        CaptureService s = service;
        if (kind == 1) {
            // ResultCallback's default arm stops the service or posts this task again.
            AccessManager.checkAccess(s, true, new ResultCallback(5, this));
            return;
        }
        if (!s.active) return;
        try {
            if (s.enabled && !s.analyzing) {
                Image image = s.latestImage;
                if (image != null) {
                    // Taken off the service first, so the reader's listener never closes it under us.
                    s.latestImage = null;
                    Bitmap frame;
                    try {
                        frame = CaptureService.convertImage(s, image);
                    } finally {
                        image.close();
                    }
                    if (s.frameBitmap != null) s.frameBitmap.recycle();
                    s.frameBitmap = frame;
                    s.frameTimestamp = s.analysisStartTime = SystemClock.elapsedRealtime();
                    CaptureService.analyzeFrame(s);
                } else if (s.skipFrame && s.frameBitmap != null) {
                    // The crop mode changed, so the same frame is read again in the new mode.
                    CaptureService.analyzeFrame(s);
                }
            }
        } catch (RuntimeException e) {
            // No result handler will run for this pass, so the sampler must not stay blocked.
            s.analyzing = false;
            s.stats.status = "Capture error: " + e.getMessage();
        }
        s.recognitionHandler.postDelayed(this, s.skipFrame ? 0L : 250L);
    }
}
