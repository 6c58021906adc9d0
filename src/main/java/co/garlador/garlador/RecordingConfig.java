/*
 * Holds the values a Recording is built from, each with a default, and chooses which ScreenCapture
 * to use. Each config owns its own OverflowStrategy unless another is set, so recordings from
 * different configs keep separate files.
 */
package co.garlador.garlador;

import android.graphics.Rect;

/**
 * The values a Recording is made with. Each setter returns this, so they can be chained.
 */
class RecordingConfig {
    /**
     * Recordings are matched to configs by this identifier, as
     * RecordingTest.matchesConfigByIdentifier checks.
     */
    private String identifier = "default";
    /**
     * Null means the whole view is captured, which is how ScreenCapture.captureFrame treats it.
     */
    private Rect cropRect;
    /**
     * Captures per second; at 10, RecordingTest advances the clock by 100 ms to get the next
     * frame.
     */
    private int frameRate = 10;
    private int lastFrameDelay = 500;
    private int playbackFrameRate = 10;
    /**
     * The tests show setMaxFrames(3) leaving three files after five captures.
     */
    private int maxFrames = 50;
    private double peakLocation = 1.0;
    private OverflowStrategy overflowStrategy = new OverflowStrategy();

    // A UnityScreenCapture when the app is a Unity game, else a ScreenCapture.
    static ScreenCapture createScreenCapture() {
        // The class is looked up only to see whether it is on the classpath; a
        // ClassNotFoundException selects the plain ScreenCapture.
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return new UnityScreenCapture();
        } catch (ClassNotFoundException e) {
            return new ScreenCapture();
        }
    }

    String getIdentifier() {
        return identifier;
    }

    RecordingConfig setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    Rect getCropRect() {
        return cropRect;
    }

    RecordingConfig setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    int getFrameRate() {
        return frameRate;
    }

    RecordingConfig setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    RecordingConfig setLastFrameDelay(int lastFrameDelay) {
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    RecordingConfig setPlaybackFrameRate(int playbackFrameRate) {
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    RecordingConfig setMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    RecordingConfig setPeakLocation(double peakLocation) {
        this.peakLocation = peakLocation;
        return this;
    }

    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    RecordingConfig setOverflowStrategy(OverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }
}
