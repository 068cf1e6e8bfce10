// Compile-only stand-in for an outside library's font query result (dead path in this app).
package fontload;

import android.net.Uri;

public class FontEntry {
    public int resultCode;
    public Uri uri;
}
