/*
 * Exercises Logger and NetworkEvent under Robolectric. Garlador is initialized before each test so
 * that the package name is set and reports can be sent. Log output is checked by tag through
 * ShadowLog, and one test starts ErrorReportServer on port 8085 to receive posted reports.
 * Logger.enabled is switched on only inside try and back off in finally, since it is static state
 * that other tests share.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void init() {
        Garlador.init(RuntimeEnvironment.getApplication());
    }

    private static boolean logged(String tag, String text) {
        // Matches the text anywhere in one tag's joined entries, so part of a message is enough.
        return ShadowLog.getLogsForTag(tag).toString().contains(text);
    }

    @Test
    public void logExceptionReportsToTheServer() throws Exception {
        ErrorReportServer server = new ErrorReportServer(8085);
        try {
            // 60 warnings overflow the 50-entry log trace, so the oldest ones drop out.
            for (int i = 0; i < 60; i++) {
                Logger.warn("warning %d", i);
            }
            try {
                throw new RuntimeException("outer failure", new IllegalStateException("inner cause"));
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
            JSONObject report = null;
            // Reports of other tests' exceptions may arrive first.
            for (String body; report == null && (body = server.reports.poll(10, TimeUnit.SECONDS)) != null; ) {
                report = body.contains("outer failure") ? new JSONObject(body) : null;
            }
            assertEquals("Uncaught RuntimeException", report.getString("text"));
            JSONObject data = report.getJSONObject("data");
            assertTrue(data.getString("stacktrace").contains(
                    "Caused by: java.lang.IllegalStateException: inner cause"));
            assertEquals(Thread.currentThread().getName(), data.getString("thread"));
            assertEquals("co.garlador.garlador", data.getString("package"));
            // The last 50 messages, oldest first: warnings 11 to 59, then logException's own.
            JSONArray logTrace = data.getJSONArray("logTrace");
            assertEquals(50, logTrace.length());
            // Entry i must end with warning i + 11; for example, entry 0 ends with warning 11.
            for (int i = 0; i < 49; i++) {
                assertTrue(logTrace.getString(i).endsWith(" warning " + (i + 11)));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void debugAndTimingLogOnlyWhileEnabled() {
        // Both calls come before enabled is set, so neither may reach either tag.
        Logger.logDebug("hidden %d", 1);
        Logger.logTiming("hidden", System.nanoTime());
        Logger.enabled.set(true);
        try {
            Logger.logDebug("shown %d", 2);
            Logger.logTiming("timed", System.nanoTime());
        } finally {
            Logger.enabled.set(false);
        }
        assertFalse(logged("Garlador", "hidden") || logged("GarladorCanonical", "hidden"));
        assertTrue(logged("Garlador", "shown 2"));
        assertTrue(logged("GarladorCanonical", "timed total_time="));
    }

    @Test
    public void badFormatKeepsTheUnformattedMessage() {
        // A %d given a string makes formatting throw, and the raw format string is logged instead.
        Logger.warn("count %d", "not a number");
        assertTrue(logged("Garlador", "count %d"));
    }

    @Test
    public void networkEventCarriesTimeSessionAndDevice() {
        NetworkEvent event = new NetworkEvent("start", "session-1");
        // The pattern is the form Utils.localTime produces; on failure, the actual string is shown
        // as the message.
        assertTrue(event.localTime, event.localTime.matches(
                "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        // EventData is an inner class, so it is built on an event instance.
        NetworkEvent.EventData data = event.new EventData("session-2", null);
        assertEquals(Build.MODEL, data.hardware);
        assertEquals("co.garlador.garlador", data.version);
        assertEquals("2.6.2", data.sdkVersion);
    }
}
