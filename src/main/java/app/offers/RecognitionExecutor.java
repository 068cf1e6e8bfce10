/*
 * Executor that posts every task to the service's recognition handler. The kind field is stored,
 * but every value takes that same path.
 */
package app.offers;

import com.lornerel.CaptureService;

import java.util.concurrent.Executor;

public final class RecognitionExecutor implements Executor {
    public final int kind;
    public final CaptureService service;

    public RecognitionExecutor(CaptureService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (kind) {
            case 0:
            default:
                service.recognitionHandler.post(runnable);
                break;
        }
    }
}
