// Stand-in for the outside recogniser library's result: one visual line of words.
package app.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

import recognition.Line;

public final class TextElement {
    public final Rect bounds;
    /** Top-left, top-right, bottom-right, bottom-left. */
    public final Point[] cornerPoints;
    public final List<Line> words;
    private final String text;

    public TextElement(String text, Rect bounds, Point[] cornerPoints, List<Line> words) {
        this.text = text;
        this.bounds = bounds;
        this.cornerPoints = cornerPoints;
        this.words = words;
    }

    public String getText() { return text; }
}
