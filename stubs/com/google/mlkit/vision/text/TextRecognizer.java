// Stand-in for ML Kit's text recognizer, which no registry reached here serves. The reading is handed
// to Debian's tesseract (tesseract-ocr, tesseract-ocr-kor): the bitmap's pixels go to it as a PNG, each
// line it prints is a Line, and lines parted by a blank line form a TextBlock.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class TextRecognizer {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    TextRecognizer() {
    }

    /** The task's listeners run on the main thread, as ML Kit's do. */
    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return Tasks.call(EXECUTOR, () -> read(pixels, width, height));
    }

    private static Text read(int[] pixels, int width, int height) throws IOException, InterruptedException {
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, width, height, pixels, 0, width);
        // Unlike ML Kit, reading needs a tesseract program with Korean data on the PATH. --psm 6
        // takes the whole image as one uniform block of text, so there is no layout analysis.
        ProcessBuilder builder = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "kor", "--psm", "6");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            ImageIO.write(png, "png", in);
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("tesseract: " + err.trim());

        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        // Blocks are split only at blank lines in tesseract's output. The two newlines added at
        // the end close the last block.
        for (String line : (out + "\n\n").split("\n", -1)) {
            if (!line.isBlank()) {
                lines.add(new Text.Line(line.strip()));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        return new Text(blocks);
    }
}
