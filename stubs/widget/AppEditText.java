// Compile-only stand-in for an outside library's emoji edit text (dead path in this app).
package widget;

import android.content.Context;
import android.widget.EditText;

public class AppEditText extends EditText {
    public AppEditText(Context context) {
        super(context);
    }
}
