/*
 * Reads text from bitmaps with a lazily created Tesseract engine restricted to digits, dot,
 * parentheses, space and the letters of min, s and hour, returning an empty string on any failure
 * or low confidence. recognizeWithThresholds turns a copy of the source into black-and-white at
 * three increasing luminance cutoffs and returns the first recognized text the caller's predicate
 * accepts. toFrame wraps a buffer's backing array in an ImageFrame with a format code mapped from
 * the image descriptor.
 */
package app.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.U1;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.X3;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import vision.ImageFrame;

public abstract class OcrHelper {

    public static Context appContext;

    public static TessBaseAPI tessApi;

    /**
     * Synchronized because the single shared engine is created on first use and reused afterwards;
     * with no appContext the result is always empty.
     */
    public static synchronized String recognize(Bitmap bitmap) {
        if (appContext == null) {
            return "";
        }

        try {
            if (tessApi == null) {
                File parentDir = new File(appContext.getFilesDir(), "numeric-ocr");
                File tessdataDir = new File(parentDir, "tessdata");
                // The tessdata folder must sit inside parentDir, because parentDir is the path
                // handed to the engine below.
                if (!tessdataDir.isDirectory() && !tessdataDir.mkdirs()) {
                    return "";
                }

                // Tesseract reads its trained data from disk, so it is copied out of the assets once.
                File trainedDataFile = new File(tessdataDir, "eng.traineddata");
                if (!trainedDataFile.exists()) {
                    try (InputStream input = appContext.getAssets().open("tessdata/eng.traineddata");
                         FileOutputStream output = new FileOutputStream(trainedDataFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                    } catch (RuntimeException | IOException e) {
                        // A partial copy would pass the exists() check next time and fail every init.
                        trainedDataFile.delete();
                        return "";
                    }
                }

                tessApi = new TessBaseAPI();
                // On a false return the instance is passed to e and cleared, so the next call
                // builds a new engine instead of reusing a broken one.
                if (!tessApi.c(parentDir.getAbsolutePath())) {
                    tessApi.e();
                    tessApi = null;
                    return "";
                }

                tessApi.g();
                tessApi.h("tessedit_char_whitelist", "0123456789.()minshour ");
                // Dictionary loading is switched off, which suits number-and-unit text that is not
                // made of words.
                tessApi.h("load_system_dawg", "0");
                tessApi.h("load_freq_dawg", "0");
            }

            tessApi.f(bitmap);
            String text = tessApi.b();
            int conf = tessApi.d();
            tessApi.a();
            // Results below a mean confidence of 80 are discarded.
            return conf < 80 ? "" : text;
        } catch (RuntimeException | IOException e) {
            return "";
        }
    }

    public static String recognizeWithThresholds(Bitmap source, TextMatchPredicate matcher) {
        // Each pass works on a fresh copy, so the caller's bitmap is not modified. A higher cutoff
        // marks more pixels as text: a pixel with luminance 150 turns white at 140 but black at
        // 190 and 220.
        int[] thresholds = new int[]{140, 190, 220};
        for (int i = 0; i < 3; ++i) {
            int w;
            int threshold = thresholds[i];
            Bitmap binary = source.copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[binary.getWidth() * binary.getHeight()];
            binary.getPixels(pixels, 0, binary.getWidth(), 0, 0, binary.getWidth(), binary.getHeight());
            // Turn the copy into black text on white by thresholding the weighted luminance.
            for (w = 0; w < pixels.length; ++w) {
                int pix = pixels[w];
                int r = pix >> 16 & 255;
                int g = pix >> 8 & 255;
                int b = pix & 255;
                // Integer weights of 0.3, 0.6 and 0.1; pure red (255, 0, 0) gives 76 and becomes
                // black at every cutoff, while white gives 255 and stays white.
                int lum = (r * 3 + g * 6 + b) / 10;
                pixels[w] = lum < threshold ? Color.BLACK : Color.WHITE;
            }
            binary.setPixels(pixels, 0, binary.getWidth(), 0, 0, binary.getWidth(), binary.getHeight());
            String result;
            try {
                result = OcrHelper.recognize(binary);
            } finally {
                // Recycled in a finally block so the copy's pixel memory is released even if
                // recognition throws.
                binary.recycle();
            }
            // An empty result means failure or low confidence, so the next cutoff is tried; if all
            // three fail, an empty string is returned.
            if (!result.isEmpty() && matcher.test(result)) {
                return result;
            }
        }
        return "";
    }

    public static ImageFrame toFrame(ByteBuffer content, X3 image) {
        // A d value of 1, 2 or 3 maps to 4, 3 or 2, and any other value keeps 1; case 3 has no
        // break, but it is the last branch.
        int format = 1;
        switch (image.d) {
            case 1: {
                format = 4;
                break;
            }
            case 2: {
                format = 3;
                break;
            }
            case 3: {
                format = 2;
            }
        }
        // array() needs a heap buffer backed by an accessible, writable array; a direct or
        // read-only buffer throws. The value e is multiplied by 1000 before it is stored.
        return new ImageFrame(content.array(), image.e * 1000L, new U1(image.b, image.c), format);
    }
}
