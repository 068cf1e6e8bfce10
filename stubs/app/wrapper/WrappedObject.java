// Compile-only stand-in for an outside library's wrapped object interface (dead path in this app).
package app.wrapper;

import android.os.IInterface;

public interface WrappedObject extends IInterface {
}
