// Compile-only stand-in for an outside library's emoji editable factory (dead path in this app).
package app.ocr;

import android.text.Editable;

public class EmojiEditableFactory extends Editable.Factory {
    public static EmojiEditableFactory instance;
    public static final Object LOCK = new Object();
    public static Class<?> watcherClass;
}
