/*
 * Runs one deferred job, chosen by taskType, on whatever thread executes it, and casts target to
 * the type that job needs. CaptureCallback posts type 0 to stop the capture service, and other
 * types close the offer database, retry a ride history write, prompt the activity for notification
 * or screen capture permission, or dismiss the overlay. Type 6 loads emoji font metadata and
 * reports the outcome to a callback under a shared lock. The default branch only dereferences its
 * target.
 */
package app.offers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import app.factory.ModuleFactory;
import app.runtime.RunTarget;
import com.lornerel.MainActivity;
import compat.FontFiles;
import compat.LoadCallback;
import compat.MetadataReader;
import emoji.GlyphMetadata;
import fontload.TypefaceFactory;
import fontload.FontEntry;
import trace.ApiLevel;
import trace.Tracing;

import java.nio.MappedByteBuffer;

public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run: 0 to 6 each have their own case, and any other value takes the
     * default.
     */
    public final int taskType;
    /**
     * Must match taskType, because run casts it without a check and a mismatch throws
     * ClassCastException.
     */
    public final Object target;

    public BackgroundTask(int taskType, Object target) {
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0 -> {
                CaptureCallback callback = (CaptureCallback)target;
                // Guarding on active means a stop that arrives after the service has gone inactive
                // does nothing.
                if (callback.service.active) {
                    callback.service.stopSelf();
                }
            }
            case 1 -> {
                // The thread keeps this priority after the work returns.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                ((Runnable)target).run();
            }
            case 2 -> ((OfferDatabase)target).close();
            case 3 -> {
                RideRecordWriter writer = (RideRecordWriter)target;
                // Three attempts at most, sleeping 150 ms after the first locked failure and 300
                // ms after the second. The third locked failure logs and gives up without
                // sleeping.
                for (int i = 0; i < 3; i++) {
                    try {
                        writer.run();
                        // Success leaves run at once, so no further attempts are made.
                        return;
                    } catch (SQLiteDatabaseLockedException e) {
                        if (i == 2) {
                            Log.e("RideHistory", "History database remained locked");
                            break;
                        }
                        try {
                            Thread.sleep((i + 1) * 150L);
                        } catch (InterruptedException ignored) {
                            // Re-sets the interrupt flag so code further up can still see it, and
                            // stops retrying.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } catch (RuntimeException e) {
                        Log.e("RideHistory", "History write failed: " + e.getClass().getSimpleName());
                        break;
                    }
                }
            }
            case 4 -> {
                boolean started = MainActivity.inForeground;
                MainActivity activity = (MainActivity)target;
                // Neither request is made once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.REQUEST_NOTIFICATIONS);
                    } else {
                        DetectionStats.shared.status = "Waiting for Android screen capture permission";
                        activity.startActivityForResult(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), MainActivity.REQUEST_MEDIA_PROJECTION);
                    }
            }
            case 5 -> ((OverlayNotifier)target).dismiss();
            case 6 -> {
                androidx.emoji2.text.n_2 loader = (androidx.emoji2.text.n_2)target;
                synchronized (loader.d){
                    // Without a registered callback there is no one to report to, so loading is
                    // skipped.
                    if (loader.h == null) return;
                }
                try {
                    FontEntry result = loader.c();
                    int resultCode = result.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d){}
                    }

                    // Any non-zero code becomes an exception, which the outer catch hands to
                    // onFailed.
                    if (resultCode != 0)
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode  + ')');
                    MappedByteBuffer buffer;
                    GlyphMetadata metadataRepo;
                    try {
                        int i = ApiLevel.current;
                        // Sections nest, and each finally ends exactly one, so tracing stays
                        // balanced even when typeface or metadata creation throws.
                        Tracing.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");

                        ModuleFactory factory = loader.c;
                        Context context = loader.a;
                        factory.getClass();
                        FontEntry[] fonts = {result};
                        Typeface typeface = TypefaceFactory.INSTANCE.create(context, fonts, 0);
                        buffer = FontFiles.map(loader.a, result.uri);

                        // A missing mapped buffer or a missing typeface both fail the load.
                        if (buffer == null || typeface == null)
                            throw new RuntimeException("Unable to open file.");

                        try {
                            Tracing.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new GlyphMetadata(typeface, MetadataReader.read(buffer));
                        } finally {
                            Tracing.endSection();
                        }
                    } finally {
                        Tracing.endSection();
                    }

                    // The callback is read again under the same lock as the early check, and a
                    // null one means the result is dropped.
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) callback.onLoaded(metadataRepo);
                    }
                    loader.b();

                } catch (Throwable t) {
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) callback.onFailed(t);
                    }

                    loader.b();
                }
            }
            default -> ((RunTarget)target).getClass();
        }
    }
}
