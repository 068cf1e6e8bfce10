// Compile-only stand-in for an outside library's font callback task (dead path in this app).
package factories;

import android.graphics.Typeface;
import app.ocr.FontCallback;

public class CallbackTask implements Runnable {
    public CallbackTask(int kind, FontCallback callback, Typeface typeface) {
    }

    @Override
    public void run() {
    }
}
