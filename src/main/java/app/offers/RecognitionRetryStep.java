/*
 * Handles the result of one scaled recognition attempt. Text that parses to exactly one offer is
 * rewrapped with pageInfo as a completed result. Otherwise the scaled recognition is retried, or
 * the whole fallback image is processed once retryCount reaches 3.
 */
package app.offers;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.ocr.ResultHandler;
import common.Results;
import app.text.FrameSource;
import tasks.ExposureCheck;
import tasks.TaskStep;

public final class RecognitionRetryStep implements TaskStep {
    public final ResultHandler processor;
    public final Bitmap bitmap;
    public final FrameSource pageInfo;
    public final int retryCount;
    public final Bitmap fallbackBitmap;
    public final Rect cropRect;

    public RecognitionRetryStep(ResultHandler processor, Bitmap bitmap, FrameSource pageInfo, int retryCount, Bitmap fallbackBitmap, Rect cropRect) {
        this.processor = processor;
        this.bitmap = bitmap;
        this.pageInfo = pageInfo;
        this.retryCount = retryCount;
        this.fallbackBitmap = fallbackBitmap;
        this.cropRect = cropRect;
    }

    @Override
    public ExposureCheck then(ExposureCheck t) {
        processor.getClass();
        // Released before the result is checked, so it is freed on both the success path and the
        // retry path.
        bitmap.recycle();
        // Zero offers or several offers both count as failure and lead to a retry.
        if (t.isSuccessful() && OfferParser.parseOffer(((RecognizedOffer) t.getResult()).offerText).size == 1) {
            return Results.completed(new RecognizedOffer(pageInfo, ((RecognizedOffer) t.getResult()).offerText));
        }
        // Retries the scaled recognition up to three times, then recognizes the whole image.
        return (retryCount < 3) ?
                processor.scaleAndRecognize(fallbackBitmap, pageInfo, cropRect, retryCount + 1) :
                processor.processImage(fallbackBitmap, pageInfo);
    }
}
