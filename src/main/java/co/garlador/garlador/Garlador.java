/*
 * Keeps the application context that init stores. reportError needs that context and drops every
 * report until init has run. init also passes the package name to Logger and NetworkEvent.
 * reportError builds the URL and JSON body on the caller's thread, then posts the HTTP POST to one
 * background handler thread. Callers therefore never wait on the network, and reports go out one
 * at a time in posting order.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The library's entry: init it once with the application's context.
 */
public final class Garlador {

    /**
     * Started when the class loads, so the reporting thread exists before init is called.
     */
    private static final Handler reporter = Utils.createHandler("ErrorReporter");
    private static Context context;

    public static void init(Context context) {
        // The application context is stored so the static field never holds a shorter-lived
        // context that was passed in.
        Garlador.context = context.getApplicationContext();
        Logger.setPackageName(context.getPackageName());
        NetworkEvent.setPackageName(context.getPackageName());
    }

    // POSTs the payload as JSON to http://HOST/error (HOST: R.string.garlador_host) once init is
    // called. A failure goes to logcat alone: Logger.logException would report it again.
    static void reportError(Map<String, Object> payload) {
        if (context == null) {
            return;
        }
        final String url = "http://" + context.getString(R.string.garlador_host) + "/error";
        // Serialized now, so later changes to the caller's map don't reach the posted report.
        final byte[] body = new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8);
        reporter.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    // A status other than 200 is only logged; the report is not retried.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w("Garlador", "Error report refused: " + connection.getResponseMessage());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w("Garlador", "Error report not sent", e);
                }
            }
        });
    }
}
