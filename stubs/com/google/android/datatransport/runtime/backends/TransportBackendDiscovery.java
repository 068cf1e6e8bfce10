// Compile-only stand-in for an outside library's backend discovery service (dead path in this app).
package com.google.android.datatransport.runtime.backends;

public class TransportBackendDiscovery {
}
