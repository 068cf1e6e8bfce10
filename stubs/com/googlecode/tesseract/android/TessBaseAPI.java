// Stand-in for the outside Tesseract wrapper (letter-named methods): runs Debian's tesseract command.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import recognition.TesseractRunner;

public class TessBaseAPI {
    private String dataPath;
    private String pageSegMode;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private File png;
    private int confidence;

    public TessBaseAPI() {}

    /** Init: the trained data must be in place and the command must run. */
    public boolean c(String datapath) {
        if (!new File(datapath, "tessdata/eng.traineddata").isFile()) return false;
        try {
            TesseractRunner.run(List.of("--version"));
        } catch (IOException e) {
            return false;
        }
        dataPath = datapath;
        return true;
    }

    /** End. */
    public void e() {
        a();
        dataPath = null;
        pageSegMode = null;
        variables.clear();
    }

    /** Every input is a one-line crop. */
    public void g() { pageSegMode = "7"; }

    public void h(String var, String value) { variables.put(var, value); }

    public void f(Bitmap bitmap) throws IOException {
        if (png != null) png.delete();
        png = TesseractRunner.writePng(bitmap);
    }

    /** Words of a line joined by spaces, lines by newlines; also sets the confidence d() returns. */
    public String b() throws IOException {
        List<String> args = new ArrayList<>(List.of(png.getPath(), "-",
                "--tessdata-dir", new File(dataPath, "tessdata").getPath(), "-l", "eng"));
        if (pageSegMode != null) {
            args.add("--psm");
            args.add(pageSegMode);
        }
        for (Map.Entry<String, String> v : variables.entrySet()) {
            args.add("-c");
            args.add(v.getKey() + "=" + v.getValue());
        }
        // The "tsv" config file sits in the system tessdata, not in --tessdata-dir, so set its variable.
        args.add("-c");
        args.add("tessedit_create_tsv=1");
        StringBuilder text = new StringBuilder();
        StringBuilder line = new StringBuilder();
        double confSum = 0;
        int words = 0;
        for (String[] row : TesseractRunner.rows(TesseractRunner.run(args))) {
            int level = Integer.parseInt(row[0]);
            if (level <= 4 && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
                line.setLength(0);
            }
            if (level == 5 && !row[11].isBlank()) {
                line.append(line.length() > 0 ? " " : "").append(row[11].trim());
                confSum += Double.parseDouble(row[10]);
                words++;
            }
        }
        if (line.length() > 0) text.append(text.length() > 0 ? "\n" : "").append(line);
        confidence = words == 0 ? 0 : (int) Math.round(confSum / words);
        return text.toString();
    }

    public int d() { return confidence; }

    /** Clear. */
    public void a() {
        if (png != null) png.delete();
        png = null;
        confidence = 0;
    }
}
