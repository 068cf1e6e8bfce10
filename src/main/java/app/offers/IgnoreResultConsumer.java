/*
 * Accepts any result value and discards it without further action.
 */
package app.offers;

import com.lornerel.MainActivity;

import java.util.function.Consumer;

public final class IgnoreResultConsumer implements Consumer {
    @Override public void accept(Object value) { var a = MainActivity.inForeground; }
}
