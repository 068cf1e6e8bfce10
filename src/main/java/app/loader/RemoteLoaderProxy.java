/*
 * Calls a remote loader over binder. Each method writes the wrapped context, the module name,
 * version data and sometimes a second wrapped object into a request parcel, then sends it with a
 * fixed transaction code. It wraps the strong binder from the reply as the result. Each method's
 * write order must match what the remote side reads for that code, so fields cannot be reordered
 * or added without changing both ends.
 */
package app.loader;

import app.ipc.ParcelProxy;
import app.parcel.ParcelHelper;
import app.wrapper.WrappedObject;
import app.wrapper.WrapperBinder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the remote module loader; each method sends its own transaction code.
public final class RemoteLoaderProxy extends ParcelProxy {
    public RemoteLoaderProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }

    public final WrappedObject createLoaderByVersion(WrapperBinder wrappedContext, String moduleName, int ver)
            throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        parcel.writeInt(ver);
        Parcel reply = sendRequest(parcel, 4);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        // The binder is taken out of the reply before the reply is recycled; a recycled parcel may
        // be reused and must not be read again.
        reply.recycle();
        return loader;
    }


    public final WrappedObject createLoaderWithFlag(WrapperBinder wrappedContext, String moduleName, boolean flag, long ver)
            throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        // The boolean goes over as an int, 1 for true and 0 for false, and is followed by a long
        // version rather than an int.
        parcel.writeInt(flag ? 1 : 0);
        parcel.writeLong(ver);
        Parcel reply = sendRequest(parcel, 7);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return loader;
    }

    public final WrappedObject createLoaderWithCallback(WrapperBinder wrappedContext, String moduleName, int ver,
            WrapperBinder wrappedArgument) throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        parcel.writeInt(ver);
        // The second wrapped object follows the version, the same layout the V2 proxy uses.
        ParcelHelper.writeInterface(parcel, wrappedArgument);
        Parcel reply = sendRequest(parcel, 8);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return loader;
    }

    public final WrappedObject createDynamicLoader(WrapperBinder wrappedContext, String moduleName, int ver)
            throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        parcel.writeInt(ver);
        Parcel reply = sendRequest(parcel, 2);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return loader;
    }

}
