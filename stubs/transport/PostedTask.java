// Compile-only stand-in for an outside library's posted runnable (dead path in this app).
package transport;

import app.ocr.FontCallback;

public class PostedTask implements Runnable {
    public PostedTask(int kind, Object target) {
    }

    public PostedTask(FontCallback callback, int code) {
    }

    @Override
    public void run() {
    }
}
