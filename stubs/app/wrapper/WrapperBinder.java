// Compile-only stand-in for an outside library's object wrapper binder (dead path in this app).
package app.wrapper;

import android.os.Binder;
import android.os.IBinder;

public abstract class WrapperBinder extends Binder implements WrappedObject {
    public static WrappedObject fromBinder(IBinder binder) {
        return null;
    }
}
