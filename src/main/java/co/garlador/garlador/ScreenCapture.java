package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

/**
 * Draws a View into a Frame on the capture thread that all captures share.
 */
class ScreenCapture {

    interface FrameListener {
        void onSizeChanged(int width, int height);
    }

    private static final Handler captureThread = Utils.createHandler("ScreenCapture");

    private FrameListener frameListener;
    private int width;
    private int height;

    void post(Runnable task) {
        captureThread.postDelayed(task, this, 0);
    }

    void cancel() {
        captureThread.removeCallbacksAndMessages(this);
    }

    void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    // The part of the view inside cropRect (all of it when null) at calculateScale's scale, or
    // null when that part is empty.
    Frame captureFrame(View view, Rect cropRect) {
        Rect part = new Rect(0, 0, view.getWidth(), view.getHeight());
        if (cropRect != null && !part.intersect(cropRect) || part.isEmpty()) {
            return null;
        }
        float scale = (float) Recording.calculateScale(part.width(), part.height());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(part.width() * scale)),
                Math.max(1, Math.round(part.height() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.translate(-part.left, -part.top);
        view.draw(canvas);
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            frameListener.onSizeChanged(width, height);
        }
        return new Frame(bitmap);
    }
}
