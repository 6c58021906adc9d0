/*
 * Runs the library end to end under Robolectric. A 400x300 view is recoloured three times and
 * captured each time. The recording is then stopped and its PNG files are fed to GifGenerator.
 * Each file's ARGB pixels are first repacked as RGBA bytes. Sizes are printed rather than
 * asserted, and the GIF goes to target/example.gif.
 */
package co.garlador.garlador;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/** The README's example: records a view, then makes a GIF of its frames as a game would. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Garlador.init(app);
        View view = new View(app);
        view.layout(0, 0, 400, 300);
        Recording recording = new Recording(new RecordingConfig());
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            view.setBackgroundColor(color);
            recording.captureFrame(view, false);
            recording.waitForPendingCaptures();
        }
        recording.stop();
        List<File> files = recording.getFiles(app);

        GifGenerator gif = new GifGenerator();
        // The first argument matches the number of files about to be added.
        gif.startRecording(files.size(), 200, 150, 0, 0);
        for (File file : files) {
            System.out.println(file + " " + file.length() + " bytes");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // RGBA bytes, as a game's frame buffer gives them.
            ByteBuffer pixels = ByteBuffer.allocate(colors.length * 4);
            for (int color : colors) {
                // Converts ARGB to RGBA: the left shift moves RGB up a byte and the unsigned shift
                // brings alpha down. For example, red 0xFFFF0000 becomes 0xFF0000FF, written as
                // the bytes ff 00 00 ff.
                pixels.putInt(color << 8 | color >>> 24);
            }
            gif.captureFrame(pixels.array(), bitmap.getWidth(), bitmap.getHeight());
        }
        File out = new File("target/example.gif").getAbsoluteFile();
        System.out.println(out + " " + gif.persistGif(out.getPath()) + " " + out.length() + " bytes");
    }
}
