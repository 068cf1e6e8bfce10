// Stand-in for the outside on-device text recogniser: hands each bitmap to Debian's tesseract command.
package recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import app.options.RecognizerOptions;
import app.text.FrameSource;
import app.text.TextBlock;
import app.text.TextElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RecognizerEngine {

    /**
     * The context and options are ignored, so every call runs the same tesseract command whatever
     * recogniser options the caller passes.
     */
    public RecognizerEngine(Context context, RecognizerOptions options) {}

    /** Boxes are in pixels of this very bitmap, as callers map and crop with them. */
    public FrameSource recognize(Bitmap bitmap) throws IOException {
        File png = TesseractRunner.writePng(bitmap);
        try {
            return parse(TesseractRunner.run(List.of(png.getPath(), "-", "tsv")));
        } finally {
            png.delete();
        }
    }

    /** TSV levels: 2 block, 3 paragraph, 4 line, 5 word; a higher level ends the open line or block. */
    static FrameSource parse(String tsv) {
        List<TextBlock> blocks = new ArrayList<>();
        List<TextElement> lines = new ArrayList<>();
        List<Line> words = new ArrayList<>();
        Rect blockBounds = null;
        Rect lineBounds = null;
        for (String[] row : TesseractRunner.rows(tsv)) {
            int level = Integer.parseInt(row[0]);
            int left = Integer.parseInt(row[6]);
            int top = Integer.parseInt(row[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(row[8]), top + Integer.parseInt(row[9]));
            if (level <= 4) {
                addLine(lines, words, lineBounds);
                words = new ArrayList<>();
                lineBounds = box;
            }
            if (level <= 2) {
                addBlock(blocks, lines, blockBounds);
                lines = new ArrayList<>();
                blockBounds = box;
            }
            if (level == 5 && !row[11].isBlank()) words.add(new Line(row[11].trim(), box));
        }
        addLine(lines, words, lineBounds);
        addBlock(blocks, lines, blockBounds);
        return new FrameSource(blocks);
    }

    private static void addLine(List<TextElement> lines, List<Line> words, Rect b) {
        if (words.isEmpty()) return;
        List<String> texts = new ArrayList<>();
        for (Line word : words) texts.add(word.text());
        Point[] corners = {new Point(b.left, b.top), new Point(b.right, b.top),
                new Point(b.right, b.bottom), new Point(b.left, b.bottom)};
        lines.add(new TextElement(String.join(" ", texts), b, corners, words));
    }

    private static void addBlock(List<TextBlock> blocks, List<TextElement> lines, Rect b) {
        if (lines.isEmpty()) return;
        List<String> texts = new ArrayList<>();
        for (TextElement line : lines) texts.add(line.getText());
        blocks.add(new TextBlock(String.join("\n", texts), b, lines));
    }
}
