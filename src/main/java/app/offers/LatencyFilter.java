package app.offers;

import java.util.function.Predicate;

/** Mode 0 keeps latencies of at most one second, any other mode at most two seconds. */
public final class LatencyFilter implements Predicate<Long> {
    public final int mode;

    public LatencyFilter(int mode) { this.mode = mode; }

    /**
     * The limit is inclusive and in milliseconds, so exactly 1000 passes mode 0. A null element
     * throws on unboxing.
     */
    @Override public boolean test(Long value) { return value <= (mode == 0 ? 1000 : 2000); }
}
