package androidx.fragment.app;

// Off/Warn/Reject as the severities OfferParser.addReason reads (1, 2, 3), and the button index of each.
public final class g_2 {
    public static final int[] a = {1, 2, 3};

    public static int a(int value) {
        return value - 1;
    }
}
