/*
 * Lists the error codes and base messages that XCatException uses to build its message text. Each
 * constant pairs a number with a short message and a flag that says whether the message should
 * also include the cause.
 */
package oracle.hadoop.sql.xcat.common;

public enum ErrorType
{
  /*
   * range of errors 
   * getinfo 300-399
   * getsplits 1000-1999
   * ddl >2000
  */

// 300 errors  - getInfo
  ERROR_GET_HIVE_INFO(321,"Error getting hive metadata"),
  /**
   * Codes in each range are not contiguous; this group uses 321 to 326 and then jumps to 388.
   */
  ERROR_GET_HDFS_INFO(322,"Error getting hdfs metadata"),
  ERROR_INIT(323,"Error null metadata"),
  ERROR_SERDE_CLASS_NOT_FOUND(324,"SERDE class not found"),
  ERROR_INFM_CLASS_NOT_FOUND(325,"INPUTFORMAT class not found"),
  ERROR_OUTFM_CLASS_NOT_FOUND(326,"OUTPUTFORMAT class not found"),
  ERROR_NO_CONF(388,"internal error - not Configured"),
  ERROR_NULL_CLIENT(389,"hive metastore client null"),
  ERROR_NO_ACCESSPARAMS(390,"internal error - null access parms"),

  // 1000 errors - getSplits
  ERROR_GET_SPLITS(1000, "Error getting splits"),
  /**
   * Codes 1001 to 1003 are the ones XCatInfo uses when it wraps failures while building the
   * splits, size and storage-object documents.
   */
  ERROR_GET_SPLITS_DOC(1001, "Error getting splits document"),
  ERROR_GET_SIZE_DOC(1002, "Error getting splits size document"),
  ERROR_GET_STG_DOC(1003, "Error getting storage object document"),
  ERROR_GET_XADDOC(1004, "Error getting new xaddoc"),
  ERROR_VALIDATE_SPLITS_DOC(1005, "Error validating splits document"),
  ERROR_VALIDATE_STGOBJ_DOC(1006, "Error validating storage object document"),
  ERROR_VALIDATE_SIZE_DOC(1007, "Error validating size document"),


// 2000 errors - DDL - syntax - user set
  ERROR_SYNTAX(2000,"unsupported syntax"),
  /**
   * The DDL group also includes codes 3000 and 3001 near its end; the only code above them is the
   * general 5000.
   */
  ERROR_FIELD_NAME_LEN(2001,"field name length exceeded"),
  ERROR_NO_TABLE_NAME(2002,"missing table name"),
  ERROR_SYNTAX_FIELDS(2003,"Error parsing fields"),
  ERROR_SYNTAX_ROWFORMAT(2004,"Error parsing rowformat"),
  ERROR_SYNTAX_FILEFORMAT(2005,"Error parsing fileformat"),
  ERROR_SYNTAX_TBLPROPERTIES(2006,"Error parsing tblpropertie"),
// 2020 errors - inlined syntax
  ERROR_INLINED_FIELDS(2020,"Cannot inline fields syntax"),
  ERROR_INLINED_ROWFORMAT(2021,"Cannot inline rowformat syntax"),
  ERROR_INLINED_FILEFORMAT(2022,"Cannot inline fileformat syntax"),
  ERROR_INLINED_TBLPROPERTIES(2023,"Cannot inline tblproperties syntax"),
// 2050 errors - bad values input
  ERROR_EMPTY_LOCATION(2050,"location null or empty"),
  ERROR_EMPTY_FIELDS(2051, "fields empty"),
  ERROR_EMPTY_ROWFORMAT(2052,"rowformat empty"),
  ERROR_EMPTY_FILEFORMAT(2053,"fileformat empty"),
  ERROR_EMPTY_TBLPROPERTIES(2054, "tblproperties empty"),
  ERROR_FIELD_SEMANTIC(2055, "fields error"),
  ERROR_BAD_FILEFORMAT(2056, "unsupported fileformat"),
  ERROR_TABLE_NAME(2057, "Error getting tablename"),
  ERROR_LINE_DELIM_NON_NEWLINE(2058, "line terminated by non-newline"),
  ERROR_BAD_PARTNUM(2059,"bad external partition number"),
  ERROR_FIELD_TYPE(3000, "Error illegal field type"),
  HIVE_DEFAULT_PART_VAL_ENCOUNTERED(3001, "hive default partition value detected"),
  
  // 5000 errors - general internal error
  ERROR_INTERNAL_EXCEPTION(5000,"General Metadata Exception ");


  /**
   * The code is the number that XCatException.getErrorCode returns and places second in its
   * message.
   */
  private int errorCode;
  private String errorMessage;
  /**
   * Defaults to true; every constant shown uses the two-argument constructor, so each one appends
   * its cause.
   */
  private boolean appendCauseMessage = true;

  ErrorType(int errorCode, String errorMessage)
  {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
  
  /**
   * Lets a constant leave the cause out of the built message; no constant shown uses it.
   */
  ErrorType(int errorCode, String errorMessage, boolean appendCauseMessage)
  {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.appendCauseMessage = appendCauseMessage;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
  
  /**
   * Read by XCatException.buildErrorMessage to decide whether to add ". Cause : " and the cause
   * text.
   */
  public boolean appendCauseMessage()
  {
    return appendCauseMessage;
  }
  
}
