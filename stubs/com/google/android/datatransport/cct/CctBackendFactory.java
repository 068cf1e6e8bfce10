// Compile-only stand-in for an outside library's transport backend factory (dead path in this app).
package com.google.android.datatransport.cct;

import transport.BackendContext;
import transport.TransportBackend;

public class CctBackendFactory {
    public CctBackendFactory() {
    }

    public TransportBackend create(BackendContext context) {
        return null;
    }
}
