package app.offers;

/** Passes false to the callback in mode 0 and true in any other mode. */
public final class BooleanCallbackTask implements Runnable {
    public final int mode;
    public final OfferResultHandler callback;

    public BooleanCallbackTask(OfferResultHandler callback, int mode) { this.mode = mode; this.callback = callback; }

    @Override public void run() {
        // Always calls the callback exactly once; the result depends only on whether mode is 0.
        if (mode == 0) callback.accept(Boolean.FALSE); else callback.accept(Boolean.TRUE);
    }
}
