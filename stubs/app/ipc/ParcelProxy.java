// Compile-only stand-in for an outside library's binder proxy base (dead path in this app).
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ParcelProxy {
    public ParcelProxy(IBinder binder, String descriptor, int code) {
    }

    public Parcel obtainRequest() {
        return null;
    }

    public Parcel sendRequest(Parcel data, int code) throws RemoteException {
        return null;
    }
}
