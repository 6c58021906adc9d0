/*
 * Runs a screen recording session: it schedules repeated frame captures on a shared background
 * handler, runs each capture on the ScreenCapture's own queue, and passes accepted frames to an
 * OverflowStrategy. The strategy decides whether each capture happens and stores the frames and
 * files. An AtomicInteger limits how many captures can be queued and lets cancelCapture invalidate
 * captures that are still running. The JsonField fields describe the recording settings and its
 * created and finished times. getFiles waits briefly for queued captures before asking the
 * strategy for files.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Recording implements ScreenCapture.FrameListener {

    /**
     * Shared by every Recording instance; tasks are posted with the owning Recording as the token.
     */
    private transient static final Handler scheduler = Utils.createHandler("CaptureScheduler");

    private transient ScreenCapture screenCapture;

    @JsonField(name = "width")
    private int width;
    @JsonField(name = "height")
    private int height;
    @JsonField(name = "overflowStrategy")
    private final OverflowStrategy overflowStrategy;
    @JsonField(name = "identifier")
    private final String identifier;
    @JsonField(name = "cropRect")
    private final Rect cropRect;
    @JsonField(name = "frameRate")
    private final int frameRate;
    @JsonField(name = "lastFrameDelay")
    private final int lastFrameDelay;
    @JsonField(name = "playbackFrameRate")
    private final int playbackFrameRate;
    @JsonField(name = "maxFrames")
    private final int maxFrames;
    @JsonField(name = "peakLocation")
    private double peakLocation;
    @JsonField(name = "dateCreated")
    private Date dateCreated;
    @JsonField(name = "dateFinished")
    private Date dateFinished;

    /**
     * Counts captures requested but not yet completed. captureFrame refuses new ones at 2, and
     * cancelCapture resets it to 0.
     */
    private AtomicInteger pendingFrames = new AtomicInteger();

    /**
     * screenCapture must be set before onSizeChanged reads its size. start runs last, so
     * overflowStrategy.onStart sees a fully built recording.
     */
    private Recording(RecordingConfig config, boolean start) {
        identifier = config.getIdentifier();
        cropRect = config.getCropRect();
        frameRate = config.getFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        playbackFrameRate = config.getPlaybackFrameRate();
        maxFrames = config.getMaxFrames();
        peakLocation = config.getPeakLocation();
        overflowStrategy = config.getOverflowStrategy();
        setScreenCapture(RecordingConfig.createScreenCapture());
        onSizeChanged(screenCapture.getWidth(), screenCapture.getHeight());

        if (start) {
            start();
        }
    }

    /**
     * Built from a default RecordingConfig and not started, so dateCreated stays null and the
     * strategy's onStart is not called.
     */
    Recording() {
        this(new RecordingConfig(), false);
    }

    static {
        System.loadLibrary("recording");
    }

    private native void native_signalCaptureSemaphore();

    Recording(RecordingConfig config) {
        this(config, true);
    }

    private void start() {
        dateCreated = new Date();
        dateFinished = null;
        overflowStrategy.onStart(this);
    }

    private class RepeatingCapture implements Runnable {
        private final View view;

        @SuppressWarnings("WeakerAccess")
        public RepeatingCapture(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            try {
                captureFrame(view, false);
                // Reschedules itself only after a capture returns normally. The delay is integer
                // milliseconds: frameRate 10 gives 100 ms and frameRate 30 gives 33 ms. Any
                // RuntimeException, including division by zero when frameRate is 0, is logged and
                // ends the loop.
                scheduler.postDelayed(this, Recording.this, 1000 / frameRate);
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
        }
    }

    public void captureFrame(final View view, final boolean force) {
        // Drops the request when two captures are already queued, so a slow capture cannot build
        // an unbounded backlog.
        if (pendingFrames.get() >= 2) {
            Logger.logDebug("Capture queue full, discarding frame");
            return;
        }
        pendingFrames.getAndIncrement();
        screenCapture.post(
            new Runnable() {
                @Override
                public void run() {
                    long startTime = System.nanoTime();
                    if (overflowStrategy.shouldCapture(Recording.this, force)) {
                        if (screenCapture instanceof UnityScreenCapture) {
                            native_signalCaptureSemaphore();
                        }
                        Frame frame = screenCapture.captureFrame(view, cropRect);
                        // getAndDecrement returns the value before the decrement. Zero or less (a
                        // capture that outlived cancelCapture) drops this frame and undoes it.
                        if (pendingFrames.getAndDecrement() <= 0) {
                            Logger.logDebug("Ignoring an unexpected frame, probably one that was scheduled but arrived after a call to pause() or stop()");
                            pendingFrames.getAndIncrement();
                            return;
                        } else if (frame != null) {
                            overflowStrategy.addFrame(frame, getIdentifier());
                        }
                    } else if (pendingFrames.getAndDecrement() <= 0) {
                        pendingFrames.getAndIncrement();
                    }
                    Logger.logTiming("Recording.captureFrame", startTime);
                }
            }
        );
    }

    /**
     * Starts at half size, drops to a quarter when the longer side exceeds 1500, then raises the
     * scale so the shorter side reaches at least 200, rounded up to a tenth. For example,
     * 1080x1920 gives 0.25 (270x480). For 300x400, 0.5 gives a 150 side, so the scale becomes
     * ceil(6.67)/10 = 0.7.
     */
    static double calculateScale(int width, int height) {
        double scale = 0.5;
        if (Math.max(width, height) > 1500) {
            scale = scale / 2.0;
        }
        if ((width * scale < 200) || (height * scale< 200)) {
            scale = Math.ceil((width > height ? 200.0 / height : 200.0 / width) * 10) / 10;
        }
        return scale;
    }

    public List<File> getFiles(@NonNull Context ctx) {
        waitForPendingCaptures();
        return overflowStrategy.getFiles();
    }

    /**
     * Posts a marker task to screenCapture and blocks the caller for up to 200 ms until it runs. A
     * timeout is only logged, and an interrupt returns at once.
     */
    void waitForPendingCaptures() {
        final CountDownLatch latch = new CountDownLatch(1);
        screenCapture.post(
            new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
        try {
            if (!latch.await(200, TimeUnit.MILLISECONDS)) {
                Logger.logDebug("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    /**
     * Registers this recording as the capture's frame listener, which is how onSizeChanged
     * receives size updates.
     */
    public void setScreenCapture(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
        this.screenCapture.setFrameListener(this);
    }

    /**
     * Set only by stop through markFinished; start clears it again.
     */
    public boolean isFinished() {
        return dateFinished != null;
    }

    private void markFinished() {
        dateFinished = new Date();
    }

    /**
     * Starts the loop immediately; each RepeatingCapture reposts itself with this recording as its
     * token.
     */
    public void startFrameLoop(View view) {
        scheduler.postDelayed(new RepeatingCapture(view), this, 0);
    }

    public void stop() {
        cancelCapture();
        markFinished();
    }

    public void cancelCapture() {
        // Resetting to 0 makes any capture still running see a count of 0 or less when it
        // finishes, so it drops its frame.
        pendingFrames.set(0);
        // Clears only this recording's loop from the shared static scheduler.
        scheduler.removeCallbacksAndMessages(this);
        screenCapture.cancel();
    }

    /**
     * Recordings are equal when their identifiers match, whatever their other settings; hashCode
     * uses the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Recording recording = (Recording) o;
        return identifier.equals(recording.identifier);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean matchesConfig(@Nullable RecordingConfig config) {
        return (config == null) ?
            getIdentifier().equals("default") :
            getIdentifier().equals(config.getIdentifier());
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "Recording{" +
                "screenCapture=" + screenCapture.getClass().getName() +
                ", overflowStrategy=" + overflowStrategy.getName() +
                ", identifier='" + identifier + '\'' +
                ", cropRect=" + cropRect +
                ", frameRate=" + frameRate +
                ", lastFrameDelay=" + lastFrameDelay +
                ", playbackFrameRate=" + playbackFrameRate +
                ", maxFrames=" + maxFrames +
                ", peakLocation=" + peakLocation +
                ", dateFinished=" + dateFinished +
                ", dateCreated=" + dateCreated +
                '}';
    }

    /**
     * Called from the constructor with the capture's initial size, and afterwards by the
     * ScreenCapture as its FrameListener.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
