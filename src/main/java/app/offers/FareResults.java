package app.offers;

/** Per-capture marker the service holds; reset() swaps in a fresh one. It carries no state. */
public final class FareResults {
}
