/*
 * Keeps one TransportBackend per name. The first request for a name resolves a factory through
 * factoryResolver and builds a BackendContext from backendConfig plus that name. It then creates
 * the backend and stores it, and later requests return the stored instance.
 */
package transport;

import android.content.Context;

import app.ocr.ResultHandler;
import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

/** Registry for backends that creates and insures only one instance of backend per name. */
public final class BackendRegistry {

  public final BackendContextFactory backendConfig;

  public final ResultHandler factoryResolver;

  /**
   * Maps each backend name to the backend created for it. Names with no factory are never stored.
   */
  public final HashMap backends = new HashMap();

  public BackendRegistry(Context applicationContext, BackendContextFactory backendConfig) {
    this.factoryResolver = new ResultHandler(2, applicationContext);
    this.backendConfig = backendConfig;
  }

  /**
   * Synchronized so that concurrent first requests for one name create only one backend.
   */
  public synchronized TransportBackend backendFor(String backendName) {
    if (this.backends.containsKey(backendName)) {
      return (TransportBackend) this.backends.get(backendName);
    }
    CctBackendFactory backendFactory = this.factoryResolver.findBackendFactory(backendName);
    // An unknown name returns null and caches nothing, so the factory lookup runs again on the
    // next request.
    if (backendFactory == null) {
      return null;
    }
    BackendContextFactory config = backendConfig;
    BackendContext backendContext =
        new BackendContext(config.context, config.moduleFactory, config.serviceHandle, backendName);
    TransportBackend backend = backendFactory.create(backendContext);
    this.backends.put(backendName, backend);
    return backend;
  }
}
