// Stand-in helper for the outside OCR engines (RecognizerEngine, TessBaseAPI): runs Debian's tesseract command.
package recognition;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class TesseractRunner {

    /** Tesseract has no alpha, so transparent pixels are composited onto white first. */
    public static File writePng(Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            int r = ((p >> 16 & 255) * a + 255 * (255 - a)) / 255;
            int g = ((p >> 8 & 255) * a + 255 * (255 - a)) / 255;
            int b = ((p & 255) * a + 255 * (255 - a)) / 255;
            pixels[i] = r << 16 | g << 8 | b;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        File png = File.createTempFile("ocr", ".png");
        try {
            if (!ImageIO.write(image, "png", png)) throw new IOException("No PNG writer");
        } catch (IOException e) {
            png.delete();
            throw e;
        }
        return png;
    }

    /**
     * Runs tesseract with the given arguments and returns its standard output. Output goes to a
     * file, so a full pipe can never stall the process past the timeout.
     */
    public static String run(List<String> args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.addAll(args);
        File out = File.createTempFile("ocr", ".out");
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(out)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (process.exitValue() != 0) throw new IOException("tesseract exited with " + process.exitValue());
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("tesseract interrupted", e);
        } finally {
            out.delete();
        }
    }

    /** The rows of tesseract's TSV output, header dropped; each row has all 12 columns. */
    public static List<String[]> rows(String tsv) {
        List<String[]> rows = new ArrayList<>();
        String[] lines = tsv.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String[] cols = lines[i].split("\t", -1);
            if (cols.length < 11) continue;
            String[] row = new String[12];
            System.arraycopy(cols, 0, row, 0, Math.min(12, cols.length));
            if (row[11] == null) row[11] = "";
            rows.add(row);
        }
        return rows;
    }
}
