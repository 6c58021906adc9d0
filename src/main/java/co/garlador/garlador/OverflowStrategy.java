/*
 * Stores captured frames as PNG temp files and keeps only the newest maxFrames of them. onStart
 * must run first: it reads maxFrames from the recording and deletes the files of any earlier
 * recording. The methods that touch the list synchronize on the instance, so capture threads and
 * readers see one consistent list.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the newest maxFrames frames as PNG files in the temporary directory, deleting the oldest
 * past that.
 */
class OverflowStrategy {
    private final List<File> files = new ArrayList<>();
    /**
     * Zero until onStart runs, so a frame added before it is deleted at once.
     */
    private int maxFrames;

    synchronized void onStart(Recording recording) {
        maxFrames = recording.getMaxFrames();
        for (File file : files) {
            file.delete();
        }
        files.clear();
    }

    boolean shouldCapture(Recording recording, boolean force) {
        return !recording.isFinished() || force;
    }

    synchronized void addFrame(Frame frame, String identifier) {
        try {
            File file = File.createTempFile(identifier + "-", ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            files.add(file);
            // With maxFrames 3, adding the fourth file deletes the first.
            while (files.size() > maxFrames) {
                files.remove(0).delete();
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    synchronized List<File> getFiles() {
        return new ArrayList<>(files);
    }

    String getName() {
        return "rolling";
    }
}
