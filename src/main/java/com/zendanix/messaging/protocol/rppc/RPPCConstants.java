package com.zendanix.messaging.protocol.rppc;

/**
 * Container class for constants used by RPPC
 *
 */
public class RPPCConstants {

  /** Enumeration of RPPC message types. */
  public static enum RPPCMessageType {REQUEST, REPLY, ERROR, SEND, CONTROL, ASYNC_TIMEOUT, ACK};
  /**
   * Charset name used for every string-to-bytes conversion of header fields.
   */
  public static final String ENCODING = "ISO-8859-1";

  public static final String TPF_PLATFORM = "   ";
  
  /** Default value of the application field. */
  public static final String APPLICATION = "MOM ";
  public static final String OPEN_PLATFORM = "    ";
  public static final String SUBSYSTEM_DESTINATION = "    ";
  /**
   * One character; the constructor keeps only its first encoded byte.
   */
  public static final String CPU_ID = " ";
  public static final String SERVER_HOST_NAME = "    ";
  public static final String CLIENT_HOST_NAME = "MOM ";
  public static final String DEFAULT_CARRIER_CODE = "   ";

}
