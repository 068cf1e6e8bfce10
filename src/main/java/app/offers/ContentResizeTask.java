package app.offers;

import android.media.ImageReader;

import com.lornerel.CaptureService;

/** Follows a resize of the captured content with a new reader of the new size. */
public final class ContentResizeTask implements Runnable {
    public final CaptureCallback callback;
    public final int width;
    public final int height;

    public ContentResizeTask(CaptureCallback callback, int width, int height) {
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        CaptureService s = callback.service;
        if (!s.active || width <= 0 || height <= 0
                || (width == s.stats.captureWidth && height == s.stats.captureHeight)) return;
        s.stats.resizeCount++;
        s.stats.captureWidth = width;
        s.stats.captureHeight = height;
        ImageReader old = s.imageReader;
        // Same format and depth as onStartCommand, so convertImage's 4-byte stride still holds.
        ImageReader reader = ImageReader.newInstance(width, height, 1, 4);
        reader.setOnImageAvailableListener(new ImageAvailableHandler(s), s.recognitionHandler);
        s.imageReader = reader;
        s.virtualDisplay.resize(width, height, s.densityDpi);
        s.virtualDisplay.setSurface(reader.getSurface());
        old.close();
        // Regions and reads from the old size no longer fit the frames.
        s.reset();
    }
}
