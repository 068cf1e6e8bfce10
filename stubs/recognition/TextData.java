// Compile-only stand-in for an outside library's recognised text data (dead path in this app).
package recognition;

import android.graphics.Rect;
import java.util.ArrayList;

public class TextData {
    public String text, language;
    public Rect bounds;
    public ArrayList cornerPoints, symbols;
}
