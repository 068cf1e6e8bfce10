// Stand-in for the outside recogniser library: supplies the recognition task and its executor.
package app.recognizer;

import app.options.RecognizerOptions;
import core.ComponentFactoryBase;
import recognition.RecognizerEngine;
import source.InstanceSource;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class RecognizerFactory {
    public final ComponentFactoryBase tasks = new ComponentFactoryBase() {
        @Override public Object create(Object options) {
            return new RecognitionTask(new RecognizerEngine(null, (RecognizerOptions) options));
        }
    };
    public final Holder executors = new Holder();

    public static final class Holder {
        // A daemon thread, so an idle recogniser never keeps the process alive.
        private final Executor executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "text-recognition");
            thread.setDaemon(true);
            return thread;
        });
        public final InstanceSource provider = () -> executor;
    }
}
