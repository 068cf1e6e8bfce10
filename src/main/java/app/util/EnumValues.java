package app.util;

// Off/Warn/Reject as the severities OfferParser.addReason reads (1, 2, 3), and the button index of each.
public final class EnumValues {
    public static final int[] MODES = {1, 2, 3};

    /** Position of a value counted from 1, as the buttons and a 1-based status are laid out. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
