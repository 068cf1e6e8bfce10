// Compile-only stand-in for an outside library's application context provider (dead path in this app).
package core;

import android.content.Context;

public class AppContextProvider {
    public static AppContextProvider getInstance() {
        return null;
    }

    public Context getContext() {
        return null;
    }

    public Object get(Class cls) {
        return null;
    }
}
