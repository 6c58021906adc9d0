/*
 * Builds HTTP/2 frames by hand and checks what Http2FrameReader passes to a handler. The handler
 * is a dynamic proxy that records each call as its method name plus arguments. It reads
 * FrameSource data and ByteData as text, so a whole run compares as one list of strings. One HPACK
 * encoder builds every header block, so later blocks refer to entries that earlier ones added, and
 * the reader's decoder must follow them. The reader runs as the server, so each stream must start
 * with the preface.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import com.twitter.hpack.Encoder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class Http2FrameReaderTest {

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final Encoder encoder = new Encoder(4096);

  private static byte[] hex(String digits) {
    return HexFormat.of().parseHex(digits.replace(" ", ""));
  }

  private void frame(int type, int flags, int streamId, byte[]... parts) throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      payload.write(part);
    }
    // Writes the 9-byte frame header as hex: length, type, flags and stream id. For example, the
    // empty SETTINGS ACK gives 000000 04 01 00000000.
    bytes.write(hex(String.format("%06x %02x %02x %08x", payload.size(), type, flags, streamId)));
    payload.writeTo(bytes);
  }

  private byte[] headerBlock(String... namesAndValues) throws IOException {
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      // Marked not sensitive, so the encoder may index the header in its dynamic table.
      encoder.encodeHeader(block, namesAndValues[i].getBytes(StandardCharsets.UTF_8),
          namesAndValues[i + 1].getBytes(StandardCharsets.UTF_8), false);
    }
    return block.toByteArray();
  }

  /** Each call a handler gets, then the number of frames read. */
  private List<String> read() throws IOException {
    final List<String> calls = new ArrayList<>();
    FrameReader.Handler handler = (FrameReader.Handler) Proxy.newProxyInstance(
        FrameReader.class.getClassLoader(), new Class<?>[] {FrameReader.Handler.class},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object[] shown = args == null ? new Object[0] : args;
            for (int i = 0; i < shown.length; i++) {
              // onData passes the source followed by its length, so exactly that many bytes are
              // read; otherwise the next frame would be misread.
              if (shown[i] instanceof FrameSource) {
                byte[] data = new byte[(Integer) args[i + 1]];
                ((FrameSource) shown[i]).readFully(data);
                shown[i] = new String(data, StandardCharsets.UTF_8);
              } else if (shown[i] instanceof ByteData) {
                shown[i] = ((ByteData) shown[i]).utf8();
              }
            }
            calls.add(method.getName() + Arrays.toString(shown));
            return null;
          }
        });
    try (Http2FrameReader reader = new Http2FrameReader(
        new FrameSource(new ByteArrayInputStream(bytes.toByteArray())), false)) {
      reader.start();
      int frames = 0;
      while (reader.nextFrame(handler)) {
        frames++;
      }
      calls.add(frames + " frames");
    }
    return calls;
  }

  @Test
  public void readsEachFrameTypeFromTheServerSide() throws IOException {
    bytes.write(Http2FrameReader.CONNECTION_PREFACE);
    frame(0x4, 0, 0, hex("0001 00001000 0003 00000064"));
    frame(0x4, 0x1, 0);
    byte[] block = headerBlock(":method", "GET", ":path", "/index.html", "x-session", "abc");
    // END_STREAM, PADDED (2) and PRIORITY (exclusive on 1), continued up to END_HEADERS
    frame(0x1, 0x29, 3, hex("02 80000001 0f"), Arrays.copyOf(block, 5), hex("0000"));
    frame(0x9, 0x4, 3, Arrays.copyOfRange(block, 5, block.length));
    // Flags 0x9 are END_STREAM and PADDED; pad length 3 is followed by hello and then three pad
    // bytes.
    frame(0x0, 0x9, 3, hex("03"), "hello".getBytes(StandardCharsets.UTF_8), hex("000000"));
    frame(0x2, 0, 5, hex("80000003 ff"));
    // 0x99 lies past the last error code, so INTERNAL_ERROR is expected.
    frame(0x3, 0, 3, hex("00000099"));
    frame(0x6, 0x1, 0, hex("00000001 00000002"));
    frame(0x7, 0, 0, hex("00000007 0000000b"), "calm down".getBytes(StandardCharsets.UTF_8));
    frame(0x8, 0, 3, hex("7fffffff"));
    // This block refers to x-session in the decoder's dynamic table.
    frame(0x5, 0x4, 3, hex("00000002"), headerBlock(":path", "/style.css", "x-session", "abc"));
    // Unknown type 0x20 with a one-byte payload produces no handler call but still counts toward
    // the 11 frames.
    frame(0x20, 0, 0, hex("2a"));
    assertEquals(Arrays.asList(
        "onSettings[false, Settings{1=4096, 3=100}]", "ackSettings[]",
        "onHeaders[true, true, 3, 1, [:method: GET, :path: /index.html, x-session: abc], HTTP_20_HEADERS]",
        "onData[true, 3, hello, 5]", "onPriority[5, 3, 256, true]",
        "onRstStream[3, INTERNAL_ERROR]", "onPing[true, 1, 2]",
        "onGoAway[7, ENHANCE_YOUR_CALM, calm down]", "onWindowUpdate[3, 2147483647]",
        "onPushPromise[3, 2, [:path: /style.css, x-session: abc]]", "11 frames"), read());
  }

  @Test(expected = IOException.class)
  public void wrongPrefaceThrows() throws IOException {
    // An HTTP/1.1 request in place of the preface makes start throw.
    bytes.write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    read();
  }
}
