/*
 * Provider whose kind selects what get builds. Kind 0 gives a BackendContextFactory around the
 * shared context, and any other kind gives a SchemaManager for the transport events database name.
 * Each call builds a new object, and DoubleCheck.create can wrap it to keep the first one.
 */
package transport;

import android.content.Context;

import app.factory.ModuleFactory;
import app.service.ServiceHandle;
import inject.InstanceFactory;
import inject.Provider;
import storage.DbNameFactory;
import storage.SchemaManager;

public final class TransportComponentProvider implements Provider {
  public final InstanceFactory contextProvider;
  public final int kind;

  public TransportComponentProvider(InstanceFactory contextProvider, int kind) {
    this.kind = kind;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    switch (this.kind) {
      case 0:
        // The context is read straight from the factory's instance field on every call.
        Context context = (Context) contextProvider.instance;
        ModuleFactory moduleFactory = new ModuleFactory(6);
        ServiceHandle serviceHandle = new ServiceHandle(6);
        return new BackendContextFactory(context, moduleFactory, serviceHandle);
      default:
        Context context2 = (Context) contextProvider.instance;
        DbNameFactory dbNameFactory = DbNameFactory.INSTANCE;
        dbNameFactory.get();
        return new SchemaManager(4, context2, "com.google.android.datatransport.events");
    }
  }
}
