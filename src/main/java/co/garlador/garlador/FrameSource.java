package co.garlador.garlador;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The stream HTTP/2 frames are read from.
 */
public class FrameSource extends DataInputStream {
  public FrameSource(InputStream in) {
    super(in);
  }
}
