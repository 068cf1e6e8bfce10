// Compile-only stand-in for an outside library's recognised text element (dead path in this app).
package ocr;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class RecognizedText {
    public RecognizedText(String text, Rect bounds, ArrayList cornerPoints, String language, List symbols) {
    }
}
