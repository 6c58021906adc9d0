/*
 * Static logging and crash-reporting helper. Messages go to logcat and are also timestamped into
 * two in-memory traces, one for general logs and one for timing lines. collectDiagnostics
 * snapshots both traces into a report map together with device, disk and heap details.
 * reportException builds that report around a stack trace and hands it to Garlador.reportError.
 * Debug and timing output is gated by the enabled flag, while warnings are always written.
 */
package co.garlador.garlador;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class Logger {

    /**
     * Shared switch read on every logDebug and logTiming call; AtomicBoolean lets any thread flip
     * it without locking.
     */
    static final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Both traces are created with capacity 50 and are guarded by synchronizing on the buffer
     * itself at every push and copy.
     */
    private static final RingBuffer<String> logTrace = new RingBuffer<>(50);
    private static final RingBuffer<String> callTrace = new RingBuffer<>(50);

    private static String packageName;

    /**
     * Not gated by enabled, so warnings, including the one written by reportException, always
     * reach logcat and the log trace.
     */
    public static void warn(String message, Object... args) {
        message = formatMessage(message, args);
        Log.w("Garlador", message);
        synchronized (logTrace) {
            logTrace.push(addTimestamp(message));
        }
    }

    static void setPackageName(String packageName) {
        Logger.packageName = packageName;
    }

    public static void logDebug(String message, Object... args) {
        if (enabled.get()) {
            message = formatMessage(message, args);
            message = String.format("Thread %s: %s", currentThreadName(), message);

            logToLogcat("Garlador", message);
            synchronized (logTrace) {
                logTrace.push(addTimestamp(message));
            }
        }
    }

    /**
     * Formats only when arguments are given, so a message containing a literal percent sign and no
     * args passes through untouched. A bad pattern is reported through logException and the
     * unformatted message is returned.
     */
    private static String formatMessage(String message, Object... args) {
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                logException(e);
            }
        }
        return message;
    }

    public static void logTiming(String message, long nanoTime) {
        if (enabled.get()) {
            // Elapsed time from a System.nanoTime start stamp; for example, a difference of
            // 2,500,000 ns gives 2.50ms.
            double elapsedMillis = (System.nanoTime() - nanoTime) / 1000000.0;
            message = String.format(Locale.ENGLISH,
                    "Thread %s: %s total_time=%.2fms",
                    currentThreadName(),
                    message,
                    elapsedMillis);
            logToLogcat("GarladorCanonical", message);
            synchronized (callTrace) {
                callTrace.push(addTimestamp(message));
            }
        }
    }

    private static void logToLogcat(String tag, String message) {
        // Falls back to stdout if Log.d throws
        try {
            Log.d(tag, message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }
    }

    /**
     * Renders the throwable and then each cause in turn, each frame prefixed by a tab and "at",
     * until getCause returns null.
     */
    static String stackTraceToString(Throwable t) {
        StringBuilder builder = new StringBuilder(t.toString() + "\n");
        for (StackTraceElement element : t.getStackTrace()) {
            builder.append("\t at ");
            builder.append(element.toString());
            builder.append("\n");
        }
        while (t.getCause() != null) {
            t = t.getCause();
            builder.append("Caused by: ");
            builder.append(t.toString());
            builder.append("\n");
            for (StackTraceElement element : t.getStackTrace()) {
                builder.append("\t at ");
                builder.append(element.toString());
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    static void logException(Throwable t) {
        reportException(t, Thread.currentThread());
    }

    @SuppressWarnings("WeakerAccess")
    static void reportException(Throwable t, Thread thread) {
        // Logged as a warning first, so the stack trace is also present in the logTrace that
        // collectDiagnostics copies just below.
        warn("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(t));
        Map<String, Object> payload = new HashMap<>();
        payload.put("text", "Uncaught RuntimeException");
        Map<String, Object> data = collectDiagnostics();
        data.put("stacktrace", stackTraceToString(t));
        data.put("thread", thread.getName());
        payload.put("data", data);
        Garlador.reportError(payload);
    }

    /**
     * Returns a new mutable map on each call, so reportException can add its own keys. The package
     * key is present only once setPackageName has set a value.
     */
    static Map<String, Object> collectDiagnostics() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("hardware", Build.MODEL);
        payload.put("os", Build.VERSION.RELEASE);
        payload.put("platform", "android");
        payload.put("SDKVersion", "2.6.2");
        synchronized (callTrace) {
            // Copies, so that pushes from other threads don't reach the report.
            payload.put("callTrace", callTrace.toArray());
        }
        synchronized (logTrace) {
            payload.put("logTrace", logTrace.toArray());
        }
        if (Logger.packageName != null) {
            payload.put("package", Logger.packageName);
        }
        payload.put("diskProperties", getDiskStats());
        payload.put("availableHeapSpace", getAvailableHeap());
        return payload;
    }

    private static Map<String, Long> getDiskStats() {
        StatFs rootStat = new StatFs(Environment.getRootDirectory().getPath());
        Map<String, Long> diskProperties = new HashMap<>();
        diskProperties.put("free", rootStat.getAvailableBytes());
        diskProperties.put("capacity", rootStat.getTotalBytes());
        return diskProperties;
    }

    private static long getAvailableHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable is max minus what is in use now. For example, max 256 MB, total 64
        // MB and free 16 MB give 48 MB used and 208 MB available.
        long used = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - used;
    }

    private static String addTimestamp(String s) {
        // Prefixes the message with the current time in seconds
        double seconds = System.currentTimeMillis() / 1000.0;
        return String.format(Locale.ENGLISH, "%.3f %s", seconds, s);
    }
}
