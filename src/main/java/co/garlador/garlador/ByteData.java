package co.garlador.garlador;

import java.nio.charset.StandardCharsets;

/**
 * Immutable bytes, such as a GOAWAY frame's debug data.
 */
public final class ByteData {
  private final byte[] bytes;

  public ByteData(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public byte[] toByteArray() {
    return bytes.clone();
  }

  public String utf8() {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
