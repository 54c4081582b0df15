/*
 * Extends IOException and ties each failure to an ErrorType. Each constructor passes through one
 * main constructor, which builds the message from the type's code, its text, an optional detail
 * and, optionally, the cause.
 */
package oracle.hadoop.sql.xcat.common;

import java.io.IOException;

public class XCatException extends IOException
{
  private static final long serialVersionUID = 1L;
  
  private final ErrorType errorType;
  
  public XCatException(ErrorType errorType)
  {
    this(errorType, null, null);
  }

  public XCatException(ErrorType errorType, Throwable cause)
  {
    this(errorType, null, cause);
  }

  public XCatException(ErrorType errorType, String errorMessage)
  {
    this(errorType, errorMessage, null);
  }

  public XCatException(ErrorType errorType, String errorMessage, Throwable cause)
  {
    super(buildErrorMessage(errorType, errorMessage, cause), cause);
    this.errorType = errorType;
  }
  
  /**
   * Constructors that take only text use the general code 5000.
   */
  public XCatException(String message)
  {
    this(ErrorType.ERROR_INTERNAL_EXCEPTION, message, null);
  }

  public XCatException(String message, Throwable cause)
  {
    this(ErrorType.ERROR_INTERNAL_EXCEPTION, message, cause);
  }

  public static String buildErrorMessage(ErrorType errorType, String errorMessage, Throwable cause)
  {
    // For code 1001 with cause e, this gives "oracle.hadoop.sql.xcat.common.XCatException : 1001 :
    // Error getting splits document. Cause : " followed by e.toString().
    StringBuffer sb = new StringBuffer(XCatException.class.getName());
    sb.append(" : " + errorType.getErrorCode());
    sb.append(" : " + errorType.getErrorMessage());
    
    if(errorMessage != null)
      sb.append(" : " + errorMessage);
    
    if(errorType.appendCauseMessage())
      if(cause != null) sb.append(". Cause : " + cause.toString());
    
    return sb.toString();
  }
  
  public ErrorType getErrorType()
  {
    return this.errorType;
  }
  
  public int getErrorCode()
  {
    return this.errorType.getErrorCode();
  }
  
  /**
   * Returns the message alone, which already starts with this class's name.
   */
  @Override
  public String toString()
  {
    return getMessage();
  }
}
