/*
 * Keeps only the newest captured frame on the service. Each time the reader reports an image, the
 * handler takes the latest one, closes the frame held before and stores the new one in
 * latestImage, then counts it in the stats. The local image reference is non-null only between
 * taking the frame and storing it, so the finally block closes a frame that was taken but never
 * stored.
 */
package app.offers;

import android.media.Image;
import android.media.ImageReader;

import com.lornerel.CaptureService;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final CaptureService service;

    public ImageAvailableHandler(CaptureService service) {
        this.service = service;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        CaptureService captureService = service;
        boolean running = CaptureService.running;
        // Set only while the new frame is being stored; closed if that fails
        Image image = null;
        try {
            Image acquired = imageReader.acquireLatestImage();
            if (acquired != null) {
                // Close the previous frame, then retain the latest one
                image = acquired;
                Image previous = captureService.latestImage;
                if (previous != null) {
                    previous.close();
                }
                captureService.latestImage = acquired;
                // The service now owns the frame, so the finally block must leave it open.
                image = null;
                captureService.stats.capturedFrames++;
            }
        } catch (IllegalStateException e) {
                // A reader failure is reported in the status only while capture is active;
                // otherwise it passes silently.
                if (captureService.active) {
                    captureService.stats.status = "Capture interrupted";
                }
            return;
        } finally {
                if (image != null) {
                    image.close();
                }
        }
    }
}
