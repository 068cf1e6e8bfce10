package app.offers;

import app.ocr.ResultHandler;
import app.text.TextElement;

import java.util.function.Predicate;

/**
 * Accepts a recognized string only when a distance can be extracted from it against the line's
 * text. minMinutes is the shortest duration accepted.
 */
public final class TextMatchPredicate implements Predicate {
    public final TextElement line;
    public final boolean strict;
    public final int minMinutes;

    public TextMatchPredicate(TextElement line, boolean strict, int minMinutes) {
        this.line = line;
        this.strict = strict;
        this.minMinutes = minMinutes;
    }

    @Override
    public boolean test(Object text) {
        return ResultHandler.extractDistance((String)text, line.getText(), strict, minMinutes) != null;
    }
}
