/*
 * Stand-in for ML Kit's InputImage (the real library's recognizer is native Android code that
 * cannot run on this JVM): holds the bitmap that TextRecognizer reads. The app passes its bitmaps
 * upright (rotation 0), so that is how they are read.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
