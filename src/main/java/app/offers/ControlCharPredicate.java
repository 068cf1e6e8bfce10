/*
 * Tests whether a code point is an ISO control character, U+0000 to U+001F or U+007F to U+009F.
 */
package app.offers;

    public final class ControlCharPredicate implements java.util.function.IntPredicate {
        public ControlCharPredicate() {
        }
        public final boolean test(int value) {
            return Character.isISOControl(value);
        }
    }
