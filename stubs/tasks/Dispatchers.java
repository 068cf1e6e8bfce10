// Stand-in for the outside task API: the executor that posts to the main thread.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class Dispatchers {
    public static final Executor main = r -> new Handler(Looper.getMainLooper()).post(r);
}
