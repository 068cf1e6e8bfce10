/*
 * Forwards media projection events to the capture service. Resize and visibility changes go to its
 * recognition handler, and stop goes to its main handler as a type 0 BackgroundTask.
 */
package app.offers;

import android.media.projection.MediaProjection;

import com.lornerel.CaptureService;

public final class CaptureCallback extends MediaProjection.Callback {
    public final CaptureService service;

    public CaptureCallback(CaptureService service) {
        super();
        this.service = service;
    }

    @Override
    public void onCapturedContentResize(int width, int height) {
        service.recognitionHandler.post(new ContentResizeTask(this, width, height));
    }

    @Override
    public void onCapturedContentVisibilityChanged(boolean visible) {
        service.recognitionHandler.post(new CaptureStatusUpdater(this, visible));
    }

    @Override
    public void onStop() {
        service.mainHandler.post(new BackgroundTask(0, this));
    }
}
