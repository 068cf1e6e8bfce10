package app.offers;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import tasks.ExposureCheck;
import tasks.TaskStep;
import app.immutable.TextLayoutUtil;
import app.text.FrameSource;
import app.text.TextBlock;
import app.text.TextElement;
import app.ocr.ResultHandler;
import common.Results;

/**
 * Checks the first OCR pass over a frame and either passes its text on as is,
 * retries recognition on a cropped region, or hands the frame back to the handler.
 */
public final class OcrResultFilter implements TaskStep
{
    public final ResultHandler handler;
    public final boolean useCrop;
    public final Bitmap bitmap;

    public OcrResultFilter(ResultHandler handler, boolean useCrop, Bitmap bitmap)
    {
        this.handler = handler;
        this.useCrop = useCrop;
        this.bitmap = bitmap;
    }

    @Override
    public ExposureCheck then(ExposureCheck ocrResult) throws Exception
    {
        ResultHandler resultHandler = handler;
        if (!ocrResult.isSuccessful()) {
            // The original OCR error is rethrown when there is one.
            throw ocrResult.error() != null ? ocrResult.error() : new IllegalStateException("OCR failed");
        }
        FrameSource visionText = (FrameSource) ocrResult.getResult();
        String rawText = TextLayoutUtil.buildText(visionText, Collections.emptyMap());
        RecordBuffer fullParsed = OfferParser.parseOffer(rawText);
        // Text with a fare, a trip duration and an accept button but no product
        // or delivery markers is passed on without another recognition pass.
        boolean hasUberIndicator = Pattern.compile(
                "\\bUber\\s*(?:XL|X|Comfort|Black|Green|Pet)\\b", Pattern.CASE_INSENSITIVE).matcher(rawText).find();
        boolean hasDeliveryIndicator = Pattern.compile(
                "\\bstops?\\b|delivery|dropoff|incl\\.?\\s*tips", Pattern.CASE_INSENSITIVE).matcher(rawText).find();
        if (fullParsed.size == 2 && !hasUberIndicator && !hasDeliveryIndicator) {
            boolean hasTripPrice = OfferParser.PRICE_PATTERN.matcher(rawText).find();
            boolean hasTripDuration = OfferParser.DURATION_PATTERN.matcher(rawText).find();
            boolean hasActionWord = Pattern.compile("\\b(?:accept|match)\\b", Pattern.CASE_INSENSITIVE).matcher(rawText).find();
            if (hasTripPrice && hasTripDuration && hasActionWord) {
                return Results.completed(new RecognizedOffer(visionText, rawText));
            }
        }
        if (useCrop && fullParsed.size == 2) {
            // Recognize again on the region around the kept lines when some lines were left out.
            List<TextElement> candidates = TextLayoutUtil.filterBlocks(visionText);
            int total = 0;
            for (TextBlock textBlock : visionText.blocks) {
                // Each block is locked while its item count is read.
                synchronized (textBlock) { total += textBlock.lines.size(); }
            }
            Rect focusedRegion = null;
            for (TextElement element : candidates) {
                if (element.bounds == null) continue;
                if (focusedRegion == null) {
                    focusedRegion = new Rect(element.bounds);
                } else {
                    focusedRegion.union(element.bounds);
                }
            }
            // A second pass runs only if some blocks were left out and the kept region is larger
            // than 80 by 100 pixels.
            if (focusedRegion != null && candidates.size() < total && focusedRegion.width() > 80 && focusedRegion.height() > 100) {
                // Pads 16 pixels on each side, then clips to the bitmap so the crop stays inside
                // the frame.
                focusedRegion.inset(-16, -16);
                focusedRegion.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                return resultHandler.scaleAndRecognize(bitmap, visionText, focusedRegion, 0);
            }
        }
        // Otherwise the full frame goes back to the handler.
        return resultHandler.processImage(bitmap, visionText);
    }

}
