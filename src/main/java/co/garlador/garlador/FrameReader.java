/*
 * Defines a pull-style frame reader: after start(), each nextFrame call reads input and reports
 * what it decoded to the given Handler through one of its typed callbacks. The Handler methods
 * split frames by kind: data, headers, priority, stream reset, settings and their ack, ping,
 * go-away, window update and push promise. A caller implements Handler once and drives the reader
 * with repeated nextFrame calls. The reader is Closeable, so callers release it with close or
 * try-with-resources.
 */
package co.garlador.garlador;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Reads frames and passes them to a handler.
 */
public interface FrameReader extends Closeable {
  void start() throws IOException;

  boolean nextFrame(Handler handler) throws IOException;

  interface Handler {
    /**
     * onData passes the source itself plus a length rather than a copied buffer, so the handler
     * reads the payload from source. It is the only callback declared to throw IOException.
     */
    void onData(boolean inFinished,
                                           int streamId,
                                           FrameSource source,
                                           int length) throws IOException;
    void onHeaders(boolean inFinished,
                                              boolean hasPriority,
                                              int streamId,
                                              int streamDependency,
                                              List<HeaderField> headerBlock,
                                              HeaderFormat headerFormat);

    void onPriority(int streamId,
                                          int streamDependency,
                                          int weight,
                                          boolean exclusive);

    void onRstStream(int streamId,
                                                 ErrorCode errorCode);

    void onSettings(boolean clearPrevious,
                                              Settings settings);

    void ackSettings();

    void onPing(boolean ack, int payload1, int payload2);

    void onGoAway(int lastGoodStreamId,
                                           ErrorCode errorCode,
                                           ByteData debugData);

    void onWindowUpdate(int streamId,
                                                 long windowSizeIncrement);

    void onPushPromise(int streamId,
                                                int promisedStreamId,
                                                List<HeaderField> requestHeaders);
  }
}
