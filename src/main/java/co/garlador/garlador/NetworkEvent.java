/*
 * Event record whose JsonField-annotated fields name the keys of a serialized event: the event
 * name, a local timestamp from Utils.localTime, and a nested EventData with session and device
 * details. The package name is stored once in a static field and copied into each EventData built
 * with the two-argument constructor.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;

class NetworkEvent {
    @JsonField(name = "event")
    public String event;
    @JsonField(name = "localTime")
    public String localTime;
    @JsonField(name = "eventData")
    public EventData eventData;
    /**
     * Shared by all events. setPackageName must run before an EventData is built for that
     * EventData's version field to be non-null.
     */
    private static String packageName;

    public NetworkEvent(String event, String sessionId) {
        this.event = event;
        this.localTime = Utils.localTime();
        // Uses the one-argument EventData constructor, so only sessionId is set; hardware,
        // version, os, sdkVersion, fromUrl and isFirstSession stay null.
        this.eventData = new EventData(sessionId);
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing NetworkEvent.
     */
    public class EventData {
        @JsonField(name = "hardware")
        public String hardware;
        @JsonField(name = "version")
        public String version;
        @JsonField(name = "os")
        public String os;
        @JsonField(name = "sessionId")
        public String sessionId;
        @JsonField(name = "SDKVersion")
        public String sdkVersion;
        @JsonField(name = "fromUrl")
        public String fromUrl;

        @JsonField(name = "sharingId")
        public String sharingId;
        @JsonField(name = "isFirstSession")
        public Boolean isFirstSession;

        /**
         * Delegates to the one-argument constructor for sessionId, then fills the device fields
         * and sets isFirstSession to false; sharingId is left null.
         */
        public EventData(String sessionId, @Nullable String fromUrl) {
            this(sessionId);
            this.fromUrl = fromUrl;
            this.isFirstSession = false;
            this.hardware = Build.MODEL;
            this.version = NetworkEvent.packageName;
            this.os = Build.VERSION.RELEASE;
            this.sdkVersion = "2.6.2";
        }

        public EventData(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            // sharingId and isFirstSession are not included in this text.
            return "EventData{" +
                    "hardware='" + hardware + '\'' +
                    ", version='" + version + '\'' +
                    ", os='" + os + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", fromUrl='" + fromUrl + '\'' +
                    '}';
        }
    }
    public static void setPackageName(String packageName) {
        NetworkEvent.packageName = packageName;
    }

    @Override
    public String toString() {
        return "NetworkEvent{" +
                "event='" + event + '\'' +
                ", localTime='" + localTime + '\'' +
                ", eventData=" + eventData +
                '}';
    }
}
