// Stand-in for the outside recogniser library's result: one block of text lines.
package app.text;

import android.graphics.Rect;

import java.util.List;

public final class TextBlock {
    public final List<TextElement> lines;
    public final Rect bounds;
    private final String text;

    public TextBlock(String text, Rect bounds, List<TextElement> lines) {
        this.text = text;
        this.bounds = bounds;
        this.lines = lines;
    }

    public String getText() { return text; }
}
