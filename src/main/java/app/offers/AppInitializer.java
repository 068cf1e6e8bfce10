/*
 * Keeps one shared TextRecognizer and warms it up on the first initialize call by running it on a
 * small rendered bitmap of sample text. The resulting check is stored in engine, and a callback
 * holding that bitmap is registered to run on the main dispatcher. Later calls return at once
 * because instance is already set.
 */
package app.offers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.concurrent.Executor;
import tasks.Dispatchers;
import tasks.ExposureCheck;
import tasks.TaskListener;

public abstract class AppInitializer {
    public static TextRecognizer instance;

    /**
     * Prefixes the tag before logging at debug level, filling the format from a single argument.
     */
    public static void logDebug(String tag, String format, Object arg) {
        Log.d("TransportRuntime.".concat(tag), String.format(format, arg));
    }

    // Runs the recognizer once on a rendered sample text so that it is ready before first use.
    public static synchronized void initialize() {
        if (AppInitializer.instance != null) {
            return;
        }
        AppInitializer.instance = new TextRecognizer();
        Bitmap bitmap = Bitmap.createBitmap(320, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextSize(24.0f);
        paint.setColor(Color.BLACK);
        canvas.drawText("Ride Companion", 10.0f, 50.0f, paint);
        ExposureCheck check = AppInitializer.instance.recognize(bitmap);
        engine = check;
        AuthCallbackHandler callback = new AuthCallbackHandler(1, bitmap);
        Executor executor = Dispatchers.main;
        TaskListener registration = new TaskListener(executor, callback);
        check.listeners.add(registration);
        // Called after the listener has been added, so the callback can still be reached if the
        // check had already finished.
        check.notifyIfComplete();
    }

    public static ExposureCheck engine;
}
