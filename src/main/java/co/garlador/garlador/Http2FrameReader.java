/*
 * Parses HTTP/2 frames from a FrameSource and passes each to a FrameReader.Handler method chosen
 * by frame type. start must come first, because on the server side it consumes the connection
 * preface, which would otherwise be parsed as a frame. HEADERS and PUSH_PROMISE join their
 * CONTINUATION frames and decode the result with one HPACK decoder kept for the reader's life.
 * Header blocks must therefore be read in arrival order.
 */
package co.garlador.garlador;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.HeaderListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads HTTP/2 frames (RFC 7540) from a FrameSource and passes each to a Handler.
 */
public final class Http2FrameReader implements FrameReader {
  static final byte[] CONNECTION_PREFACE =
      "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

  private static final int FLAG_END_STREAM = 0x1; // ACK on SETTINGS and PING
  private static final int FLAG_END_HEADERS = 0x4;
  private static final int FLAG_PADDED = 0x8;
  private static final int FLAG_PRIORITY = 0x20;

  private final FrameSource source;
  private final boolean client;
  // One decoder per reader, so its dynamic table lives across header blocks.
  private final Decoder decoder = new Decoder(Integer.MAX_VALUE, 4096);

  // client: this side is the client, reading the server's frames.
  public Http2FrameReader(FrameSource source, boolean client) {
    this.source = source;
    this.client = client;
  }

  @Override
  public void start() throws IOException {
    // Only the server side reads the client's connection preface.
    if (!client && !Arrays.equals(readBytes(CONNECTION_PREFACE.length), CONNECTION_PREFACE)) {
      throw new IOException("Expected the connection preface");
    }
  }

  @Override
  public boolean nextFrame(Handler handler) throws IOException {
    // One byte is read first so that a clean end of stream reads as -1; a stream ending later in
    // the header throws EOFException.
    int first = source.read();
    if (first == -1) {
      return false;
    }
    int length = (first << 16) | source.readUnsignedShort();
    int type = source.readUnsignedByte();
    int flags = source.readUnsignedByte();
    int streamId = source.readInt() & 0x7fffffff;
    boolean flagged = (flags & FLAG_END_STREAM) != 0;
    // Only DATA, HEADERS and PUSH_PROMISE carry a pad length byte.
    boolean padded = (flags & FLAG_PADDED) != 0 && (type == 0x0 || type == 0x1 || type == 0x5);
    int padding = padded ? source.readUnsignedByte() : 0;
    // For example, a DATA frame of length 9 with pad length 3 leaves 9 - 3 - 1 = 5 bytes.
    length -= padded ? padding + 1 : 0; // what the padding leaves

    switch (type) {
      case 0x0: // DATA
        // The handler must read exactly length bytes from source, since the padding skip and the
        // next frame header follow at once.
        handler.onData(flagged, streamId, source, length);
        break;
      case 0x1: { // HEADERS
        boolean hasPriority = (flags & FLAG_PRIORITY) != 0;
        int dependency = 0;
        if (hasPriority) {
          dependency = source.readInt() & 0x7fffffff;
          source.readUnsignedByte();
          length -= 5;
        }
        handler.onHeaders(flagged, hasPriority, streamId, dependency,
            readHeaderBlock(length, padding, flags, streamId), HeaderFormat.HTTP_20_HEADERS);
        // Returns early because readHeaderBlock has already skipped this frame's padding.
        return true;
      }
      case 0x2: { // PRIORITY
        int word = source.readInt();
        // Arguments evaluate left to right, so the weight byte is read after the word; weights 0
        // to 255 are reported as 1 to 256, and the sign bit becomes the exclusive flag.
        handler.onPriority(streamId, word & 0x7fffffff, source.readUnsignedByte() + 1, word < 0);
        break;
      }
      case 0x3: // RST_STREAM
        handler.onRstStream(streamId, ErrorCode.fromHttp2(source.readInt()));
        break;
      case 0x4: // SETTINGS
        if (flagged) {
          handler.ackSettings();
          break;
        }
        Settings settings = new Settings();
        // Each setting takes 6 bytes, a 2-byte identifier then a 4-byte value, so length 12 gives
        // two settings.
        for (int i = 0; i < length / 6; i++) {
          settings.set(source.readUnsignedShort(), source.readInt());
        }
        handler.onSettings(false, settings);
        break;
      case 0x5: // PUSH_PROMISE
        handler.onPushPromise(streamId, source.readInt() & 0x7fffffff,
            readHeaderBlock(length - 4, padding, flags, streamId));
        return true;
      case 0x6: // PING
        handler.onPing(flagged, source.readInt(), source.readInt());
        break;
      case 0x7: // GOAWAY
        handler.onGoAway(source.readInt() & 0x7fffffff, ErrorCode.fromHttp2(source.readInt()),
            new ByteData(readBytes(length - 8)));
        break;
      case 0x8: // WINDOW_UPDATE
        handler.onWindowUpdate(streamId, source.readInt() & 0x7fffffffL);
        break;
      default:
        // A frame of an unknown type is skipped (RFC 7540 section 4.1).
        readBytes(length);
    }
    // Skips the trailing padding for each case that breaks out of the switch; reads nothing when
    // the frame is unpadded.
    readBytes(padding);
    return true;
  }

  // Reads a header block fragment, its padding and the CONTINUATIONs up to END_HEADERS.
  private List<HeaderField> readHeaderBlock(int length, int padding, int flags, int streamId)
      throws IOException {
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    block.write(readBytes(length));
    readBytes(padding);
    // Each pass reads one CONTINUATION frame header by hand, and another frame type or stream in
    // between throws. The frame's whole length is block data, as CONTINUATION has no padding.
    while ((flags & FLAG_END_HEADERS) == 0) {
      length = (source.readUnsignedByte() << 16) | source.readUnsignedShort();
      int type = source.readUnsignedByte();
      flags = source.readUnsignedByte();
      if (type != 0x9 || (source.readInt() & 0x7fffffff) != streamId) {
        throw new IOException("Expected a CONTINUATION of stream " + streamId);
      }
      block.write(readBytes(length));
    }
    final List<HeaderField> headers = new ArrayList<>();
    decoder.decode(new ByteArrayInputStream(block.toByteArray()), new HeaderListener() {
      @Override
      public void addHeader(byte[] name, byte[] value, boolean sensitive) {
        headers.add(new HeaderField(new String(name, StandardCharsets.UTF_8),
            new String(value, StandardCharsets.UTF_8)));
      }
    });
    // Closes this block in the decoder before the next one is decoded; the dynamic table is kept
    // for later blocks.
    decoder.endHeaderBlock();
    return headers;
  }

  private byte[] readBytes(int length) throws IOException {
    // Length 0, as for an unpadded frame, reads nothing; readFully throws EOFException if the
    // stream ends first.
    byte[] bytes = new byte[length];
    source.readFully(bytes);
    return bytes;
  }

  @Override
  public void close() throws IOException {
    source.close();
  }
}
