// Stand-in for the outside recogniser library's result: one recognised word.
package recognition;

import android.graphics.Rect;

public final class Line {
    public final Rect bounds;
    private final String text;

    public Line(String text, Rect bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    public String text() { return text; }
}
