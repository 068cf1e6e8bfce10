/*
 * Wraps an on-device text detector assembled from components fetched from ComponentRegistry with
 * the default recognizer options. recognize wraps a bitmap in an InputFrame and, at most once per
 * 30 seconds, logs an input-image event with the bitmap's size and build time through a lazily
 * cached logger. It then submits detection and returns an ExposureCheck. That ExposureCheck either
 * completes from the detector or carries a DetectorException when the detector's state check or
 * size check fails. close delegates to the detector.
 */
package app.offers;

import android.graphics.Bitmap;
import android.os.SystemClock;

import app.base.CancellationToken;
import app.base.LogEvent;
import app.common.VersionLookup;
import app.components.ComponentRegistry;
import app.components.DirectExecutor;
import app.detection.DetectCall;
import app.errors.DetectorException;
import app.events.EventBuilder;
import app.image.InputFrame;
import app.immutable.ModuleComponentFactory;
import app.logging.LogEventTask;
import app.metadata.ImageInfoBuilder;
import app.options.RecognizerOptions;
import app.recognizer.RecognitionTask;
import app.recognizer.RecognizerFactory;
import tasks.ExposureCheck;
import app.telemetry.EventLogger;
import app.telemetry.EventLoggers;
import app.telemetry.EventType;
import app.telemetry.ImageEncoding;
import app.telemetry.ImageFormat;
import app.telemetry.ImageInfo;
import app.telemetry.LoggerOptions;
import app.vision.VisionLogger;
import app.vision.VisionLoggers;

import com.google.mlkit.vision.text.internal.zzn;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** On-device text detector that also logs how input images were built. */
public final class TextRecognizer implements AutoCloseable {
    /**
     * Built once in the constructor; recognize also uses it as the lock around each submission.
     */
    public final zzn detector;

    public TextRecognizer() {
        RecognizerOptions options = RecognizerOptions.DEFAULT;
        // The task and executor passed to the detector both come from this factory, the task
        // looked up by the default options.
        RecognizerFactory factory = (RecognizerFactory) ComponentRegistry.getInstance().get(RecognizerFactory.class);
        RecognitionTask task = (RecognitionTask) factory.tasks.get(options);
        Executor executor = (Executor) factory.executors.provider.get();
        VisionLogger logger = VisionLoggers.create(options.getLoggingName());
        detector = new zzn(task, executor, logger, options);
    }

    public ExposureCheck recognize(Bitmap bitmap) {
        // Start of the timing reported as durationMs; it covers building the InputFrame and
        // fetching the logger.
        long startedAt = SystemClock.elapsedRealtime();
        InputFrame frame = new InputFrame(bitmap);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int allocationByteCount = bitmap.getAllocationByteCount();
        Class<EventLoggers> lock = EventLoggers.class;
        EventLogger logger;
        synchronized (lock) {
            // Both required logger properties are set, so this check never fails.
            byte setProperties = (byte) (1 | 2);
            if (setProperties != 3) {
                StringBuilder builder = new StringBuilder();
                if ((setProperties & 1) == 0) {
                    builder.append(" enableFirelog");
                }
                if ((setProperties & 2) == 0) {
                    builder.append(" firelogEventType");
                }
                throw new IllegalStateException("Missing required properties:".concat(builder.toString()));
            }
            LoggerOptions loggerOptions = new LoggerOptions();
            // The same class lock is taken again, which Java allows on the holding thread; the
            // cache is created on first use and then supplies the logger for these options.
            synchronized (lock) {
                if (EventLoggers.cache == null) {
                    EventLoggers.cache = new ModuleComponentFactory(1);
                }
                logger = (EventLogger) EventLoggers.cache.get(loggerOptions);
            }
        }
        long constructionMs = SystemClock.elapsedRealtime() - startedAt;
        EventType eventType = EventType.INPUT_IMAGE_CONSTRUCTION;
        long now = SystemClock.elapsedRealtime();
        HashMap lastLoggedAt = logger.lastLoggedAt;
        // Image construction is logged at most once every 30 seconds.
        if (lastLoggedAt.get(eventType) == null
                || now - (Long) lastLoggedAt.get(eventType) > TimeUnit.SECONDS.toMillis(30L)) {
            // Recording the time before the event is built opens the next window: calls at 0, 10
            // and 31 seconds log only at 0 and 31, because the gap must exceed 30,000 ms.
            lastLoggedAt.put(eventType, now);
            ImageInfoBuilder info = new ImageInfoBuilder();
            info.format = ImageFormat.BITMAP;
            info.encoding = ImageEncoding.BITMAP;
            // Masking the sign bit keeps each logged value non-negative and leaves ordinary sizes
            // and durations unchanged.
            info.byteCount = allocationByteCount & 0x7fffffff;
            info.height = height & 0x7fffffff;
            info.width = 0x7fffffff & width;
            info.durationMs = constructionMs & 0x7fffffffffffffffL;
            info.rotation = 0;
            ImageInfo imageInfo = new ImageInfo(info);
            EventBuilder eventBuilder = new EventBuilder(9);
            eventBuilder.imageInfo = imageInfo;
            LogEvent event = new LogEvent(eventBuilder);
            ExposureCheck versionTask = logger.versionTask;
            // Uses the version from the logger's version task when that task succeeded, otherwise
            // looks it up by library name.
            String version = versionTask.isSuccessful() ? (String) versionTask.getResult()
                    : VersionLookup.INSTANCE.find(logger.libraryName);
            DirectExecutor.INSTANCE.execute(new LogEventTask(logger, event, version));
        }
        ExposureCheck result;
        // Holding the detector lock makes the state check and the submission one step relative to
        // other recognize calls on this instance.
        synchronized (detector) {
            // When this flag is set, the result carries error code 14 with an already-closed
            // message instead of a detection.
            if (detector.a.get()) {
                DetectorException error = new DetectorException(14, "This detector is already closed!");
                result = new ExposureCheck();
                result.setException(error);
            } else if (frame.width >= 32 && frame.height >= 32) {
                result = detector.b_2.submit(detector.d, new DetectCall(detector, frame),
                        (CancellationToken) detector.c.token);
            } else {
                DetectorException error = new DetectorException(3, "InputImage width and height should be at least 32!");
                result = new ExposureCheck();
                result.setException(error);
            }
        }
        // Errors come back inside the ExposureCheck instead of being thrown, so callers must check
        // its outcome.
        return result;
    }

    @Override public void close() { detector.close(); }
}
