package co.garlador.garlador;

/**
 * The format of a header block: HTTP/2's, the one Http2FrameReader gives.
 */
public enum HeaderFormat {
  HTTP_20_HEADERS
}
