/*
 * Runs one CaptureService stop or cleanup step chosen by the integer given at construction, so one
 * Runnable type can be posted for several steps. Code 0 stops the service. Code 1 dismisses the
 * status overlay if there is one. Code 2 closes the held frame and the image reader and frees
 * frame resources. Any other value dismisses the overlay directly.
 */
package app.offers;

import android.media.Image;
import android.media.ImageReader;

import com.lornerel.CaptureService;

public final class CaptureAction implements Runnable {
    public final int action;
    public final CaptureService service;

    public CaptureAction(CaptureService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    service.statusLogger.dismiss();
                } else {
                    boolean running = CaptureService.running;
                    // Release the held frame and the image reader
                    Image image = service.latestImage;
                    if (image != null) {
                        image.close();
                        // Cleared after closing so the frame handler sees no previous frame and
                        // does not close this one a second time.
                        service.latestImage = null;
                    }
                    ImageReader imageReader = service.imageReader;
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    // releaseFrame runs on every code-2 cleanup, but the wider release runs only
                    // while the service is not analyzing.
                    service.releaseFrame();
                    if (!service.analyzing) {
                        service.release();
                    }
                }
            } else {
                OverlayNotifier overlayNotifier = service.statusLogger;
                if (overlayNotifier != null) {
                    overlayNotifier.dismiss();
                }
            }
        } else {
            // The service is stopped without any check of the running flag read here.
            boolean running = CaptureService.running;
            service.stopSelf();
        }
    }
}
