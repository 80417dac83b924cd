/*
 * Stand-in for ML Kit's text recognizer (its native models cannot run on this JVM). It really reads
 * the image: the bitmap's pixels go, as a PPM file, to Debian's Tesseract OCR (`tesseract`, English
 * data) on a background thread, and the task completes with its text, or fails, so that the
 * listeners run on the main thread as ML Kit's do.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        new Thread(() -> {
            try {
                result.setResult(new Text(recognise(pixels, width, height)));
            } catch (Exception e) {
                result.setException(e);
            }
        }, "text-recognition").start();
        return result.getTask();
    }

    /** Each image runs its own Tesseract process, so this client holds nothing to release. */
    public void close() {
    }

    private static String recognise(int[] pixels, int width, int height) throws IOException, InterruptedException {
        File ppm = File.createTempFile("ocr", ".ppm");
        try {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(ppm.toPath()))) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                for (int argb : pixels) {
                    // Transparent pixels read as white paper.
                    int alpha = argb >>> 24;
                    for (int shift = 16; shift >= 0; shift -= 8) {
                        int channel = (argb >> shift) & 0xFF;
                        out.write((channel * alpha + 255 * (255 - alpha)) / 255);
                    }
                }
            }
            Process tesseract = new ProcessBuilder("tesseract", ppm.getPath(), "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract exited with " + tesseract.exitValue());
            return text.strip();
        } finally {
            ppm.delete();
        }
    }
}
