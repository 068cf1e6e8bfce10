// Stand-in for the outside recogniser library: the detector's work for one frame.
package app.detection;

import app.image.InputFrame;
import app.text.FrameSource;
import com.google.mlkit.vision.text.internal.zzn;

import java.util.concurrent.Callable;

public final class DetectCall implements Callable<FrameSource> {
    public final zzn detector;
    public final InputFrame frame;

    public DetectCall(zzn detector, InputFrame frame) {
        this.detector = detector;
        this.frame = frame;
    }

    @Override public FrameSource call() throws Exception {
        return detector.task.run(frame);
    }
}
