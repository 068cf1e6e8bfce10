// Compile-only stand-in for an outside library's font load callback (dead path in this app).
package compat;

import emoji.GlyphMetadata;

public interface LoadCallback {
    void onLoaded(GlyphMetadata metadata);

    void onFailed(Throwable t);
}
