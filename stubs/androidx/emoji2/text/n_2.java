// Compile-only stand-in for an outside library's emoji font loader (dead path in this app).
package androidx.emoji2.text;

import android.content.Context;
import app.factory.ModuleFactory;
import compat.LoadCallback;
import fontload.FontEntry;

public class n_2 {
    public Object d;
    public LoadCallback h;
    public ModuleFactory c;
    public Context a;

    public FontEntry c() {
        return null;
    }

    public void b() {
    }
}
