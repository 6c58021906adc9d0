package co.garlador.garlador;

/**
 * The HTTP/2 error codes (RFC 7540 section 7), in the order of their codes, 0x0 to 0xd.
 */
public enum ErrorCode {
  NO_ERROR,
  PROTOCOL_ERROR,
  INTERNAL_ERROR,
  FLOW_CONTROL_ERROR,
  SETTINGS_TIMEOUT,
  STREAM_CLOSED,
  FRAME_SIZE_ERROR,
  REFUSED_STREAM,
  CANCEL,
  COMPRESSION_ERROR,
  CONNECT_ERROR,
  ENHANCE_YOUR_CALM,
  INADEQUATE_SECURITY,
  HTTP_1_1_REQUIRED;

  /**
   * An unknown code reads as INTERNAL_ERROR, as RFC 7540 section 7 allows.
   */
  public static ErrorCode fromHttp2(int code) {
    return code >= 0 && code < values().length ? values()[code] : INTERNAL_ERROR;
  }
}
