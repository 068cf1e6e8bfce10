// Stand-in for the outside recogniser library's detector: submits recognition work to its executor.
package com.google.mlkit.vision.text.internal;

import app.base.CancellationToken;
import app.options.RecognizerOptions;
import app.recognizer.RecognitionTask;
import app.vision.VisionLogger;
import tasks.ExposureCheck;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class zzn {
    public final AtomicBoolean a = new AtomicBoolean();
    public final TaskQueue b_2 = new TaskQueue();
    public final TokenSource c = new TokenSource();
    public final Executor d;
    public final RecognitionTask task;

    public zzn(RecognitionTask task, Executor executor, VisionLogger logger, RecognizerOptions options) {
        this.task = task;
        this.d = executor;
    }

    public void close() {
        a.set(true);
        c.token.cancel();
    }

    public static final class TokenSource {
        public final CancellationToken token = new CancellationToken();
    }

    public static final class TaskQueue {
        public ExposureCheck submit(Executor executor, Callable<?> work, CancellationToken token) {
            ExposureCheck out = new ExposureCheck();
            executor.execute(() -> {
                // Work queued before close() is dropped rather than run on a closed detector.
                if (token.cancelled) {
                    out.setException(new CancellationException());
                    return;
                }
                try {
                    out.setResult(work.call());
                } catch (Exception e) {
                    out.setException(e);
                }
            });
            return out;
        }
    }
}
