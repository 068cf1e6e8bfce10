/*
 * Gives a text element an integer sort key that depends on the mode chosen at construction. Modes
 * 0 and 1 read the element's own bounds top and differ only in where missing bounds sort: last
 * with Integer.MAX_VALUE, or first with 0. Mode 2 takes the top, and any other mode the left edge,
 * of the bounds from TextLayoutUtil.getBounds.
 */
package app.offers;

import android.graphics.Rect;

import app.immutable.TextLayoutUtil;
import app.text.TextElement;

import java.util.function.ToIntFunction;

/** Sort key of a text element: its top (missing bounds last or first) or its left edge. */
public final class BoundsExtractor implements ToIntFunction<TextElement> {
    public final int mode;

    public BoundsExtractor(int mode) { this.mode = mode; }

    @Override public int applyAsInt(TextElement line) {
        switch (mode) {
            case 0:
                Rect bounds = line.bounds;
                return bounds == null ? Integer.MAX_VALUE : bounds.top;
            case 1:
                Rect lineBounds = line.bounds;
                return lineBounds == null ? 0 : lineBounds.top;
            case 2:
                return TextLayoutUtil.getBounds(line).top;
            case 3:
                return TextLayoutUtil.getBounds(line).left;
            default:
                return TextLayoutUtil.getBounds(line).left;
        }
    }
}
