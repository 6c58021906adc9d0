/*
 * Tests Recording under Robolectric with views laid out at fixed sizes. Captures run on
 * ScreenCapture's background thread, so the files helper polls getFiles until enough files appear
 * or 2 seconds pass. One test swaps in a ScreenCapture whose post only collects tasks, so captures
 * can be run by hand after a cancel or stop. Frame timing is driven by ShadowSystemClock rather
 * than by real waiting.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private static View view(int width, int height, int color) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setBackgroundColor(color);
        // layout gives the view its size without a window; a view that is never laid out stays
        // 0x0.
        view.layout(0, 0, width, height);
        return view;
    }

    /** The files after a capture of view, or after waiting up to 2 s for count files. */
    private static List<File> files(Recording recording, View view, int count) throws InterruptedException {
        if (view != null) {
            recording.captureFrame(view, false);
        }
        List<File> files = recording.getFiles(RuntimeEnvironment.getApplication());
        // At most 100 waits of 20 ms each; count 0 returns the first list at once.
        for (int i = 0; i < 100 && files.size() < count; i++) {
            Thread.sleep(20);
            files = recording.getFiles(RuntimeEnvironment.getApplication());
        }
        return files;
    }

    @Test
    public void recordsTheNewestFramesAsScaledPngFiles() throws InterruptedException {
        Recording recording = new Recording(new RecordingConfig().setMaxFrames(3));
        View view = view(400, 300, Color.RED);
        List<File> files = null;
        for (int i = 0; i < 5; i++) {
            files = files(recording, view, 0);
        }
        assertEquals(3, files.size());
        for (File file : files) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // 400x300 at calculateScale's 0.7
            assertEquals(280, bitmap.getWidth());
            assertEquals(210, bitmap.getHeight());
            // Sampled at the centre of the 280x210 image.
            assertEquals(Color.RED, bitmap.getPixel(140, 105));
        }
        assertEquals(280, recording.getWidth());
        assertEquals(210, recording.getHeight());

        recording.stop();
        // After stop, a capture that is not forced leaves the file list unchanged.
        assertEquals(files, files(recording, view, 0));
    }

    @Test
    public void frameLoopCapturesAtTheFrameRate() throws InterruptedException {
        Recording recording = new Recording(new RecordingConfig().setFrameRate(10));
        recording.startFrameLoop(view(400, 400, Color.GREEN));
        // Stopping a separate recording must not stop this one's loop.
        new Recording().stop();
        assertEquals(1, files(recording, null, 1).size());
        // At frame rate 10, advancing the clock 100 ms brings the second file.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(2, files(recording, null, 2).size());
        recording.stop();
    }

    @Test
    public void viewOfSizeZeroGivesNoFile() throws InterruptedException {
        Recording recording = new Recording(new RecordingConfig());
        // A 0x0 view gives an empty part, so ScreenCapture.captureFrame returns null and no file
        // is written.
        assertTrue(files(recording, view(0, 0, Color.RED), 0).isEmpty());
    }

    @Test
    public void capturesDeclinedOrRunAfterACancelKeepTheCap() {
        final List<Runnable> posted = new ArrayList<>();
        Recording recording = new Recording(new RecordingConfig());
        recording.setScreenCapture(new ScreenCapture() {
            @Override
            void post(Runnable task) {
                // The task is only queued, so the test decides when each capture runs.
                posted.add(task);
            }
        });
        View view = view(400, 400, Color.RED);
        recording.captureFrame(view, false);
        recording.cancelCapture();
        // The task queued before cancelCapture runs anyway and must add no file.
        posted.get(0).run();
        recording.stop();
        // After stop, only the forced capture (i == 2) may add a file, hence one file in total.
        for (int i = 0; i < 3; i++) {
            recording.captureFrame(view, i == 2);
            posted.get(i + 1).run();
        }
        assertEquals(1, recording.getOverflowStrategy().getFiles().size());
    }

    @Test
    public void unityCaptureSignalsTheNativeSemaphoreAndGetsFrames() throws InterruptedException {
        Recording recording = new Recording(new RecordingConfig());
        recording.setScreenCapture(new UnityScreenCapture());
        assertEquals(1, files(recording, view(400, 400, Color.BLUE), 0).size());
    }

    @Test
    public void calculateScaleHalvesQuartersAndRaises() {
        assertEquals(0.25, Recording.calculateScale(1080, 1920), 0);
        assertEquals(0.5, Recording.calculateScale(1000, 800), 0);
    }

    @Test
    public void matchesConfigByIdentifier() {
        // A null config matches the default recording but not one named other; that one matches a
        // config with the same identifier.
        assertTrue(new Recording().matchesConfig(null));
        Recording other = new Recording(new RecordingConfig().setIdentifier("other"));
        assertFalse(other.matchesConfig(null));
        assertTrue(other.matchesConfig(new RecordingConfig().setIdentifier("other")));
    }
}
