package oracle.hadoop.sql;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;

/**
 * JXAD exception class
 *
 */
public final class JXADException extends Exception {

  // Error codes
  public static enum CODE {

    /** Missing or invalid properties */
    CONFIG,

    /** Missing, invalid, or data inconsistent with hive storage location */
    XADDOC,

    /** IO exception */
    IO_ERROR,

    /**
     * Internal errors - should never happen in production. 
     */
    INTERNAL,
    
    /**
     * Exception occurred when running JNI child thread
     */
    WRAPPED,
    
    /**
     * Exception related to privilege checks.
     */
    PRIVILEGE
  };

  // ------------------------ private vars ------------------
  private final CODE code;

  // ------------------------------- constructors -------------------------
  public JXADException(CODE errorCode, MSG msg, Object... args) {
    // The message text is resolved once from the message key and its arguments; the code is kept
    // separately for callers.
    super(HSqlMessage.getString(msg, args));
    code = errorCode;
  }

  public JXADException(CODE errorCode, Throwable cause, MSG msg, Object... args) {
    super(HSqlMessage.getString(msg, args), cause);
    code = errorCode;
  }

  // ---------------------- methods ------------------
  public CODE getCode() {
    return code;
  }
}
