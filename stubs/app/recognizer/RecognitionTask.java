// Stand-in for the outside recogniser library: runs the engine on one input frame.
package app.recognizer;

import app.image.InputFrame;
import app.text.FrameSource;
import recognition.RecognizerEngine;

import java.io.IOException;

public final class RecognitionTask {
    public final RecognizerEngine engine;

    public RecognitionTask(RecognizerEngine engine) { this.engine = engine; }

    public FrameSource run(InputFrame frame) throws IOException {
        return engine.recognize(frame.bitmap);
    }

    public void release() {}
}
