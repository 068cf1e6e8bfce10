package app.offers;

import app.ocr.ResultHandler;
import app.text.TextElement;

import java.util.function.Predicate;

/**
 * Accepts a recognized string only when a distance can be extracted from it against the line's
 * text. depth is passed as the offset.
 */
public final class TextMatchPredicate implements Predicate {
    public final TextElement line;
    public final boolean strict;
    public final int depth;

    public TextMatchPredicate(TextElement line, boolean strict, int depth) {
        this.line = line;
        this.strict = strict;
        this.depth = depth;
    }

    @Override
    public boolean test(Object t) {
        return ResultHandler.extractDistance((String)t, line.getText(), strict, depth) != null;
    }
}
