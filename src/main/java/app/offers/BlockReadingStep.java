/*
 * Continues a chain of per-block OCR steps. It checks the text recognized for one cropped block
 * against that block's expected form and stores an accepted reading in cache under the block's
 * key. It then asks processor.cropAndRecognize for the next step. Acceptance moves to depth + 1
 * with attempt reset to 0, and rejection retries the same depth until attempt reaches 2, after
 * which the block is passed over. Price blocks need a single price whose digits equal the block's
 * digits. Other blocks use a pattern match cross-checked against a miles figure, then a fallback
 * OCR of scratchBitmap.
 */
package app.offers;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.immutable.TextLayoutUtil;
import app.ocr.ResultHandler;
import app.text.FrameSource;
import app.text.TextElement;
import tasks.ExposureCheck;
import tasks.TaskStep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BlockReadingStep implements TaskStep {
    public final ResultHandler processor;
    /**
     * Selects the price check in then, and otherwise the stops or duration check.
     */
    public final boolean isPrice;
    public final TextElement block;
    public final HashMap cache;
    public final Bitmap bitmap;
    public final FrameSource layout;
    public final ArrayList lines;
    public final int depth;
    /**
     * Retry count at the current depth. Values 0, 1 and 2 give three tries per block.
     */
    public final int attempt;
    public final boolean strictMode;
    public final boolean hasMetadata;
    public final boolean isMiles;
    public final String unit;
    /**
     * Recycled in then's finally on every path, so it cannot be used after then returns.
     */
    public final Bitmap scratchBitmap;

    public BlockReadingStep(ResultHandler processor, boolean isPrice, TextElement block, HashMap cache, Bitmap bitmap, FrameSource layout, ArrayList lines, int depth, int attempt, boolean strictMode, boolean hasMetadata, Rect unused, boolean isMiles, String unit, Bitmap scratchBitmap) {
        this.processor = processor;
        this.isPrice = isPrice;
        this.block = block;
        this.cache = cache;
        this.bitmap = bitmap;
        this.layout = layout;
        this.lines = lines;
        this.depth = depth;
        this.attempt = attempt;
        this.strictMode = strictMode;
        this.hasMetadata = hasMetadata;
        this.isMiles = isMiles;
        this.unit = unit;
        this.scratchBitmap = scratchBitmap;
    }

    @Override
    public ExposureCheck then(ExposureCheck t) {
        try {
            processor.getClass();
            TextElement source = this.block;
            HashMap cache = this.cache;
            ArrayList lines = this.lines;
            Bitmap scratch = this.scratchBitmap;
            // A price block matches a price. Any other block matches the miles pattern or the
            // duration pattern.
            if (isPrice) {
                if (t.isSuccessful()) {
                    String word = TextLayoutUtil.buildText((FrameSource) t.getResult(), Collections.emptyMap());
                    Matcher matcher = OfferParser.PRICE_PATTERN.matcher(word);
                    if (matcher.find()) {
                        String candidate = matcher.group();
                        // A second price in the same text makes the reading ambiguous, so it is
                        // rejected.
                        boolean hasNext = matcher.find();
                        // Only digits are compared. For example "$12.50" and "12.50" both reduce
                        // to "1250" and match.
                        String sanitizedTarget = source.getText().replaceAll("[^0-9]", "");
                        String sanitizedOCR = candidate.replaceAll("[^0-9]", "");
                        if (!hasNext && sanitizedOCR.equals(sanitizedTarget)) {
                            cache.put(TextLayoutUtil.getBlockKey(source), candidate);
                            return processor.cropAndRecognize(bitmap, layout, lines, cache, depth + 1, 0);
                        }
                    }
                }
                // attempt 0 retries with 1 and 1 retries with 2. At 2 the step moves on to depth +
                // 1 with attempt 0.
                return (attempt < 2) ?
                        processor.cropAndRecognize(bitmap, layout, lines, cache, depth, attempt + 1) :
                        processor.cropAndRecognize(bitmap, layout, lines, cache, depth + 1, 0);
            } else {
                boolean isStrict = this.strictMode;
                boolean hasTripMetadata = this.hasMetadata;
                boolean miles = this.isMiles;
                String tripUnit = this.unit;

                if (t.isSuccessful()) {
                    String text = TextLayoutUtil.buildText((FrameSource) t.getResult(), Collections.emptyMap());
                    DetectionStats status = DetectionStats.shared;
                    Matcher matcher = (miles ? OfferParser.STOPS_PATTERN : OfferParser.DURATION_PATTERN).matcher(text);

                    if (matcher.find()) {
                        boolean valid = true;
                        String candidate = matcher.group();

                        if (!miles) {
                            // For durations the range check gets the long-trip minutes as its
                            // offset only when trip metadata is present, and 0 otherwise.
                            int offset = hasTripMetadata ? OfferParser.parseLongTripMinutes(tripUnit) : 0;
                            valid = ResultHandler.matchesWithinRange(text, matcher, isStrict, offset);
                        }

                        BigDecimal primaryDistance = OfferParser.parseDecimal(matcher.group(miles ? 1 : 4));
                        // Called only after the groups are read, because a second find moves the
                        // matcher and replaces its groups.
                        boolean multipleMatches = matcher.find();

                        // Reads a figure such as "(12.5 mi" from the block's own text. compareTo
                        // treats 12.5 and 12.50 as equal, which equals would not.
                        Pattern milesPattern = Pattern.compile("\\(\\s*(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*mi", Pattern.CASE_INSENSITIVE);
                        Matcher milesMatcher = milesPattern.matcher(source.getText());

                        boolean distanceMatches;
                        if (milesMatcher.find()) {
                            BigDecimal contextDistance = OfferParser.parseDecimal(milesMatcher.group(1));
                            distanceMatches = primaryDistance.compareTo(contextDistance) == 0;
                        } else {
                            // Without a miles figure, only a block that is neither strict nor
                            // carrying trip metadata can pass, and then only if matchesReading
                            // accepts the candidate against the scratch image.
                            boolean contextOmitted = !isStrict && !hasTripMetadata;
                            distanceMatches = contextOmitted && ResultHandler.matchesReading(scratch, source.getText(), candidate);
                        }

                        if (valid && !multipleMatches && distanceMatches) {
                            cache.put(TextLayoutUtil.getBlockKey(source), candidate);
                            return processor.cropAndRecognize(bitmap, layout, lines, cache, depth + 1, 0);
                        }
                    }
                }

                // The fallback runs only for duration blocks, on the last attempt or whenever
                // strict or metadata mode applies.
                if ((attempt == 2 || isStrict || hasTripMetadata) && !miles) {
                    int offset = hasTripMetadata ? OfferParser.parseLongTripMinutes(tripUnit) : 0;
                    String recognized = ResultHandler.extractDistance(OcrHelper.recognize(scratch), source.getText(), isStrict, offset);
                    // The threshold pass is tried only in strict or metadata mode. Its predicate
                    // accepts a threshold's text only when extractDistance finds a value in it.
                    if (recognized == null && (isStrict || hasTripMetadata)) {
                        recognized = ResultHandler.extractDistance(OcrHelper.recognizeWithThresholds(scratch, new TextMatchPredicate(source, isStrict, offset)), source.getText(), isStrict, offset);
                    }

                    if (recognized != null) {
                        cache.put(TextLayoutUtil.getBlockKey(source), recognized);
                        return processor.cropAndRecognize(bitmap, layout, lines, cache, depth + 1, 0);
                    }
                }
                return (attempt < 2) ?
                        processor.cropAndRecognize(bitmap, layout, lines, cache, depth, attempt + 1) :
                        processor.cropAndRecognize(bitmap, layout, lines, cache, depth + 1, 0);
            }
        } finally {
            scratchBitmap.recycle();
        }
    }
}
