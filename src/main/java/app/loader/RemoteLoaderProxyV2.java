/*
 * Both methods use one argument layout: wrapped context, module name, int version, then a second
 * wrapped object. Each returns the reply's strong binder, wrapped, and recycles the reply after
 * that read. The two methods differ only in transaction code, 2 or 3.
 */
package app.loader;

import app.ipc.ParcelProxy;
import app.parcel.ParcelHelper;
import app.wrapper.WrappedObject;
import app.wrapper.WrapperBinder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Binder proxy for the second remote module loader interface; each method sends its own transaction code.
public final class RemoteLoaderProxyV2 extends ParcelProxy {

    public RemoteLoaderProxyV2(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }

    public final WrappedObject createDynamicLoaderV2(WrapperBinder wrappedContext, String moduleName, int ver,
            WrapperBinder wrappedArgument) throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        parcel.writeInt(ver);
        ParcelHelper.writeInterface(parcel, wrappedArgument);
        // Code 2 here belongs to this proxy's interface; RemoteLoaderProxy also sends 2, with a
        // shorter layout, so the two proxies must not be swapped for one binder.
        Parcel reply = sendRequest(parcel, 2);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return loader;
    }

    public final WrappedObject createLoaderWithVersion(WrapperBinder wrappedContext, String moduleName, int ver,
            WrapperBinder wrappedArgument) throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelHelper.writeInterface(parcel, wrappedContext);
        parcel.writeString(moduleName);
        parcel.writeInt(ver);
        ParcelHelper.writeInterface(parcel, wrappedArgument);
        Parcel reply = sendRequest(parcel, 3);
        WrappedObject loader = WrapperBinder.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return loader;
    }
}
