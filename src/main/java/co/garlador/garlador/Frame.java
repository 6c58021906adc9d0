/*
 * Holds the Bitmap that ScreenCapture.captureFrame draws and that OverflowStrategy.addFrame writes
 * out as a PNG file.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;

/**
 * One captured picture.
 */
class Frame {
    private final Bitmap bitmap;

    Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
