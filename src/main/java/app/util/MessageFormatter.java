package app.util;

/** Small string helper, kept apart from the network MessageFormatter. */
public final class MessageFormatter {
    public static String format(int value, String prefix) {
        return prefix + value;
    }
}
