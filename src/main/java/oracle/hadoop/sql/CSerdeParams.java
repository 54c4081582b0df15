/*
 * Builds the delimiter settings for a Hive table's text serde and turns them into an XaddelimType
 * descriptor, for LazySimpleSerDe and OpenCSVSerde only. newCSerdeEnv first picks an environment
 * from the serde class name. For LazySimpleSerDe, that environment holds reflective handles into
 * whichever Hive parameter API exists at runtime. newCSerdeParams then reads the table properties
 * through that environment into a subclass instance, or returns null when the serde, its
 * separators or its encoding cannot be handled. Callers use getXaddelimType to produce the
 * descriptor and isCompatibleWith to check whether two tables share identical settings.
 */
package oracle.hadoop.sql;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import oracle.hadoop.sql.xadxml.XaddelimType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazyUtils;
import org.apache.hadoop.io.Text;

abstract class CSerdeParams {

  private static final Log LOG = LogFactory.getLog(CSerdeParams.class);

  private static final int ORACLE_CHARSET_AL32UTF8 = 873; // Oracle's AL32UTF8 character set id
  private static final int UNKNOWN_ORACLE_CHARSET = -1; // unknown charset id
  private static final String SERDE_UTF8_CHARSET = "UTF-8"; // default serde encoding

  protected final CSerdeEnv serdeEnv;
  /**
   * Upper-cased so the switch in getOracleCharsetID matches regardless of case, e.g. "utf-8"
   * becomes "UTF-8".
   */
  protected final String serdeCharsetName;
  /**
   * Derived once from serdeCharsetName; either ORACLE_CHARSET_AL32UTF8 or UNKNOWN_ORACLE_CHARSET.
   */
  protected final int oracleCharsetID;

  /**
   * Subclass constructors call this first, so the charset fields are set before any serde-specific
   * property is read.
   */
  CSerdeParams(CSerdeEnv serdeEnv,
               Properties tbl) {

    this.serdeEnv = serdeEnv;

    // The default encoding is UTF8 unless specified in the table properties
    this.serdeCharsetName = tbl.getProperty("serialization.encoding", SERDE_UTF8_CHARSET).toUpperCase();
    this.oracleCharsetID = getOracleCharsetID(serdeCharsetName);
  }

  /**
   * Implementations return false when other is a different subclass, so a lazy table never matches
   * an OpenCSV one.
   */
  public abstract boolean isCompatibleWith(CSerdeParams other);

  /**
   * Implementations return null if the serde charset name cannot encode the configured characters.
   */
  public abstract XaddelimType getXaddelimType();

  /**
   * Subclasses call this before setting their own fields, so every descriptor carries the charset
   * id.
   */
  void initXaddelimType(XaddelimType xml) {
    xml.setOracleCharsetID(oracleCharsetID);
  }

  public int getOracleCharsetID() {
    return oracleCharsetID;
  }

  public String getSerdeCharsetName() {
    return serdeCharsetName;
  }

  public boolean isOracleCharsetAL32UTF8() {
    return oracleCharsetID == ORACLE_CHARSET_AL32UTF8;
  }

  public boolean isUnknownOracleCharset() {
    return oracleCharsetID == UNKNOWN_ORACLE_CHARSET;
  }

  /**
   * Only the exact name "UTF-8" maps to 873; any other name, e.g. "UTF8" without the hyphen or
   * "ISO-8859-1", yields -1 and is later rejected by newCSerdeParams.
   */
  private static int getOracleCharsetID(String serdeCharsetName) {

    switch (serdeCharsetName) {
      case SERDE_UTF8_CHARSET:
        return ORACLE_CHARSET_AL32UTF8;
      default:
        break;
    }

    return UNKNOWN_ORACLE_CHARSET;
  }

  /**
   * Returns null in four cases: an environment that is neither subtype (including null), a
   * reflective failure while reading lazy parameters, null separators, or any charset other than
   * UTF-8.
   */
  static CSerdeParams newCSerdeParams(CSerdeEnv serdeEnv,
                                      Properties tbl,
                                      Configuration conf) {

    CSerdeParams params;

    if (serdeEnv instanceof OpenCSVSerdeEnv) {
      params = new OpenCSVSerdeParams((OpenCSVSerdeEnv) serdeEnv, conf, tbl);
    } else if (serdeEnv instanceof CSerdeReflectionEnv) {
      // LazySimpleSerde
      try {
        // IOException here wraps a failed reflective call made inside the LazySerdeParams
        // constructor.
        params = new LazySerdeParams((CSerdeReflectionEnv) serdeEnv, conf, tbl);

      } catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("error getting CSerdeParams " + e.getMessage());
        }
        return null;
      }

      // The delimiter getters index separators[0] through [2], so a null array is rejected here
      // rather than failing later.
      if (null == ((LazySerdeParams) params).getSeparators()) {
        return null;
      }
    } else {
      params = null;
    }

    // The charset check happens after construction, so the reflective reads have already run even
    // for a table that is rejected here.
    if (params != null && !params.isOracleCharsetAL32UTF8()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("cmode unsupported charset=" + params.getSerdeCharsetName());
      }
      return null;
    }

    return params;
  }

  /**
   * Get org.apache.hadoop.hive.serde2.lazy.LazySerDeParameters members using Java reflection.
   * Falls back to LazySimpleSerDe$SerDeParameters when LazySerDeParameters is not available.
   */
  static CSerdeReflectionEnv newCSerdeReflectionEnv(Configuration conf) {
    // getClassByNameOrNull returns null instead of throwing, and that null selects the older-Hive
    // branch below.
    Class<?> lazySerDeParametersClass = conf.getClassByNameOrNull("org.apache"
            + ".hadoop.hive.serde2.lazy.LazySerDeParameters");

    if (null != lazySerDeParametersClass) {
      Constructor<?> lazyParamsConstructor;
      Method getSeparatorsMethod;
      Method isLastColumnTakesRestMethod;
      Method getNullStringMethod;
      Method getNullSequenceMethod;
      Method isEscapedMethod;
      Method getEscapeCharMethod;
      Method getByteMethod;

      try {
        // Resolved for the (Configuration, Properties, String) signature that getCSerdeParamsObj
        // invokes with the serde class name as the third argument.
        lazyParamsConstructor = lazySerDeParametersClass.getConstructor(Configuration.class, Properties.class,
                String.class);
        getSeparatorsMethod = lazySerDeParametersClass.getDeclaredMethod("getSeparators");
        isLastColumnTakesRestMethod = lazySerDeParametersClass.getDeclaredMethod("isLastColumnTakesRest");
        getNullStringMethod = lazySerDeParametersClass.getDeclaredMethod("getNullString");
        getNullSequenceMethod = lazySerDeParametersClass.getDeclaredMethod("getNullSequence");
        isEscapedMethod = lazySerDeParametersClass.getDeclaredMethod("isEscaped");
        getEscapeCharMethod = lazySerDeParametersClass.getDeclaredMethod("getEscapeChar");
        // In this branch getByte is looked up on LazyUtils, unlike the older branch, which finds
        // it on LazySimpleSerDe.
        getByteMethod = LazyUtils.class.getDeclaredMethod("getByte", String.class, byte.class);
      } catch (NoSuchMethodException e) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("methods: " + e.getMessage());
        }
        return null;
      }

      // A non-null constructor with a null initSerdeParamsMethod makes getCSerdeParamsObj
      // instantiate the parameters class.
      return new CSerdeReflectionEnv(lazyParamsConstructor,
                                     null,
                                     getSeparatorsMethod,
                                     isLastColumnTakesRestMethod,
                                     getNullStringMethod,
                                     getNullSequenceMethod,
                                     isEscapedMethod,
                                     getEscapeCharMethod,
                                     getByteMethod);
    } else {
      // older Hive: LazySimpleSerDe.initSerdeParams and LazySimpleSerDe$SerDeParameters
      Method initSerdeParamsMethod;
      Method getSeparatorsMethod;
      Method isLastColumnTakesRestMethod;
      Method getNullStringMethod;
      Method getNullSequenceMethod;
      Method isEscapedMethod;
      Method getEscapeCharMethod;
      Method getByteMethod;

      try {
        // A static method in this branch, so getCSerdeParamsObj invokes it with a null receiver.
        initSerdeParamsMethod = LazySimpleSerDe.class.getDeclaredMethod("initSerdeParams",
                                                                        Configuration.class,
                                                                        Properties.class,
                                                                        String.class);
        // The '$' form is the binary name of the nested class, which is the form class lookup by
        // name requires.
        Class<?> serdeParamsClass = conf.getClassByNameOrNull("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe$SerDeParameters");
        if (null == serdeParamsClass) {
          if (LOG.isWarnEnabled()) {
            LOG.warn("error getting old serde methods LazySimpleSerDe$SerDeParameters not found");
          }
          return null;
        }
        getSeparatorsMethod = serdeParamsClass.getDeclaredMethod("getSeparators");
        isLastColumnTakesRestMethod = serdeParamsClass.getDeclaredMethod("isLastColumnTakesRest");
        getNullStringMethod = serdeParamsClass.getDeclaredMethod("getNullString");
        getNullSequenceMethod = serdeParamsClass.getDeclaredMethod("getNullSequence");
        isEscapedMethod = serdeParamsClass.getDeclaredMethod("isEscaped");
        getEscapeCharMethod = serdeParamsClass.getDeclaredMethod("getEscapeChar");
        getByteMethod = LazySimpleSerDe.class.getDeclaredMethod("getByte", String.class, byte.class);
      } catch (NoSuchMethodException e) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("methods: " + e.getMessage());
        }
        return null;
      }

      // Here the constructor is null and initSerdeParamsMethod is set, the reverse of the newer
      // branch.
      return new CSerdeReflectionEnv(null,
                                     initSerdeParamsMethod,
                                     getSeparatorsMethod,
                                     isLastColumnTakesRestMethod,
                                     getNullStringMethod,
                                     getNullSequenceMethod,
                                     isEscapedMethod,
                                     getEscapeCharMethod,
                                     getByteMethod);
    }
  }

  /**
   * Returns the serde environment for the given serde class name, or null if the serde is not supported.
   */
  static CSerdeEnv newCSerdeEnv(
      Configuration conf, String serdeClassName) {

    // Class names are compared exactly, so a subclass or any other serde yields null. The
    // LazySimpleSerDe path can also yield null if its reflective lookups fail.
    CSerdeEnv ev;

    if ("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe".equals(serdeClassName)) {
      ev = newCSerdeReflectionEnv(conf);
    } else if ("org.apache.hadoop.hive.serde2.OpenCSVSerde".equals(serdeClassName)) {
      ev = new OpenCSVSerdeEnv();
    } else {
      ev = null;
    }

    return ev;
  }

  /**
   * The type constants are written into XaddelimType as the serde type so the descriptor records
   * which format it describes.
   */
  static class CSerdeEnv {
    static final int LAZY_SERDE_TYPE = 0;
    static final int OPENCSV_SERDE_TYPE = 1;
  }

  /**
   * Holds Method and Constructor handles resolved once. As built by newCSerdeReflectionEnv,
   * exactly one of lazyParamsConstructor and initSerdeParamsMethod is non-null, and every other
   * handle is set.
   */
  static class CSerdeReflectionEnv extends CSerdeEnv {

    private final Constructor<?> lazyParamsConstructor;
    private final Method initSerdeParamsMethod;
    private final Method getSeparatorsMethod;
    private final Method isLastColumnTakesRestMethod;
    private final Method getNullStringMethod;
    private final Method getNullSequenceMethod;
    private final Method isEscapedMethod;
    private final Method getEscapeCharMethod;
    private final Method getByteMethod;

    private CSerdeReflectionEnv(Constructor<?> lazyParams,
                                    Method initSerdeParamsMethod,
                                    Method getSeparatorsMethod,
                                    Method isLastColumnTakesRestMethod,
                                    Method getNullStringMethod,
                                    Method getNullSequenceMethod,
                                    Method isEscapedMethod,
                                    Method getEscapeCharMethod,
                                    Method getByteMethod) {
      this.lazyParamsConstructor = lazyParams;
      this.initSerdeParamsMethod = initSerdeParamsMethod;
      this.getSeparatorsMethod = getSeparatorsMethod;
      this.isLastColumnTakesRestMethod = isLastColumnTakesRestMethod;
      this.getNullStringMethod = getNullStringMethod;
      this.getNullSequenceMethod = getNullSequenceMethod;
      this.isEscapedMethod = isEscapedMethod;
      this.getEscapeCharMethod = getEscapeCharMethod;
      this.getByteMethod = getByteMethod;
    }

    /** Get LazySerDeParameters object */
    Object getCSerdeParamsObj(Configuration conf, Properties tbl) throws IOException {
      try {
        Method initSerdeParamsMethod = getInitSerdeParamsMethod();
        if (null != initSerdeParamsMethod) {
          return initSerdeParamsMethod.invoke(null,
                                              conf,
                                              tbl,
                                              LazySimpleSerDe.class.getName());
        }

        return getLazyParamsConstructor().newInstance(conf,
                                                       tbl,
                                                       LazySimpleSerDe.class.getName());
      } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private Constructor<?> getLazyParamsConstructor() {
      return lazyParamsConstructor;
    }

    private Method getInitSerdeParamsMethod() {
      return initSerdeParamsMethod;
    }

    /** Get LazySerDeParameters.getSeparators value */
    private byte[] getSeparators(Object serdeParamsObj) throws IOException {
      try {
        return (byte[]) getSeparatorsMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private boolean isLastColumnTakesRest(Object serdeParamsObj) throws IOException {
      try {
        return (boolean) isLastColumnTakesRestMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private String getNullString(Object serdeParamsObj) throws IOException {
      try {
        return (String) getNullStringMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private Text getNullSequence(Object serdeParamsObj) throws IOException {
      try {
        return (Text) getNullSequenceMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private boolean isEscaped(Object serdeParamsObj) throws IOException {
      try {
        return (boolean) isEscapedMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    private byte getEscapeChar(Object serdeParamsObj) throws IOException {
      try {
        return (byte) getEscapeCharMethod.invoke(serdeParamsObj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }

    /**
     * Invokes Hive's static getByte with a null receiver, passing defaultVal as the fallback byte.
     */
    private byte getByte(String altValue, byte defaultVal) throws IOException {
      try {
        return (byte) getByteMethod.invoke(null, altValue, defaultVal);
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new IOException(e);
      }
    }
  }

  static class OpenCSVSerdeEnv extends CSerdeEnv {

    /**
     * Only the first character of a set value is used, e.g. "||" gives '|'. An absent property
     * gives def.
     */
    static char getProperty(Properties tbl, String name, char def) {
      String val = tbl.getProperty(name);

      if (val != null) {
        return val.charAt(0);
      }

      return def;
    }
  }

  /**
   * Keeps a snapshot of the LazySimpleSerDe settings, read once at construction through the
   * reflection environment.
   */
  static class LazySerdeParams extends CSerdeParams {

    private static final Log LOG = LogFactory.getLog(LazySerdeParams.class);

    private final byte[] separators;
    private final String nullString;
    private final Text nullSequence;
    private final boolean isLastColumnTakesRest;
    private final boolean isEscaped;
    private final byte escapeChar;
    private final byte lineDelimiter;

    private LazySerdeParams(
        CSerdeReflectionEnv env,
        Configuration conf,
        Properties tbl) throws IOException {
      // The charset is resolved before the reflective reads; a non-UTF-8 table is still fully
      // built and then discarded by newCSerdeParams.
      super(env, tbl);

      // All accessors below read from this single parameters object, so every value comes from the
      // same parse of tbl.
      Object serdeParamsObj = env.getCSerdeParamsObj(conf, tbl);
      this.separators = env.getSeparators(serdeParamsObj);
      this.isLastColumnTakesRest = env.isLastColumnTakesRest(serdeParamsObj);
      this.nullString = env.getNullString(serdeParamsObj);
      this.nullSequence = env.getNullSequence(serdeParamsObj);
      this.isEscaped = env.isEscaped(serdeParamsObj);
      this.escapeChar = env.getEscapeChar(serdeParamsObj);

      String lineDelimString = tbl.getProperty("line.delim");
      // A missing line.delim property is passed to getByte as null, and '\n' is supplied as the
      // default.
      this.lineDelimiter = env.getByte(lineDelimString, (byte) '\n');
    }

    @Override
    public XaddelimType getXaddelimType() {

      // Returns null only when the null string cannot be encoded in the serde charset.
      XaddelimType xml = new XaddelimType();

      initXaddelimType(xml);
      xml.setSerdeType(CSerdeEnv.LAZY_SERDE_TYPE);
      xml.setFieldDelimiter(getFieldDelimiter());
      xml.setCollectionDelimiter(getCollectionDelimiter());
      xml.setMapKeyDelimiter(getMapKeyDelimiter());
      xml.setLineDelimiter(getLineDelimiter());

      // A null or empty null string leaves the descriptor's null string unset.
      if ((null != nullString) && (nullString.length() > 0)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("C-mode nullString=" + nullString);
        }

        try {
          // Encoded with the serde charset, which is always UTF-8 for instances returned by
          // newCSerdeParams, e.g. "\N" becomes two bytes.
          xml.setNullString(nullString.getBytes(getSerdeCharsetName()));
        } catch (UnsupportedEncodingException ex) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("C-mode nullString=" + nullString, ex);
          }
          return null;
        }
      }

      // The escape character is only written when escaping is on, so a disabled escape leaves that
      // field unset.
      if (isEscaped()) {
        xml.setEscapeChar(getEscapeChar());
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("LazySimpleSerdeParam: fieldDelim=" + xml.getFieldDelimiter()
            + " collDelim=" + xml.getCollectionDelimiter() + " mapkeyDelim=" + xml.getMapKeyDelimiter()
            + " lineDelim=" + xml.getLineDelimiter() + " nullString="
            + nullString + " oracleCharsetID=" + xml.getOracleCharsetID()
            + " escapeChar="+ escapeChar);
      }

      return xml;
    }

    @Override
    public boolean isCompatibleWith(CSerdeParams other) {

      // The instanceof test also returns false for a null argument.
      if (!(other instanceof LazySerdeParams)) {
        return false;
      }

      // Two tables are compatible only when all three separators, the line delimiter, the null
      // string, the charset id and the escaping (on or off, and the escape character when on) are
      // equal.
      return (this.getFieldDelimiter() == ((LazySerdeParams) other).getFieldDelimiter()) &&
        (this.getCollectionDelimiter() == ((LazySerdeParams) other).getCollectionDelimiter()) &&
        (this.getMapKeyDelimiter() == ((LazySerdeParams) other).getMapKeyDelimiter()) &&
        (this.getLineDelimiter() == ((LazySerdeParams) other).getLineDelimiter()) &&
        (this.getNullString().equals(((LazySerdeParams) other).getNullString())) &&
        (this.getOracleCharsetID() == ((LazySerdeParams) other).getOracleCharsetID()) &&
        (this.isEscaped() == ((LazySerdeParams) other).isEscaped()) &&
        (!this.isEscaped() || this.getEscapeChar() == ((LazySerdeParams) other).getEscapeChar());
    }

    boolean isLastColumnTakesRest() {
      return isLastColumnTakesRest;
    }

    String getNullString() {
      return nullString;
    }

    Text getNullSequence() {
      return nullSequence;
    }

    boolean isEscaped() {
      return isEscaped;
    }

    byte getEscapeChar() {
      return escapeChar;
    }

    byte getLineDelimiter() {
      return lineDelimiter;
    }

    /**
     * Separator positions: [0] field, [1] collection items, [2] map key/value.
     */
    byte getFieldDelimiter() {
      return separators[0];
    }

    byte getCollectionDelimiter() {
      return separators[1];
    }

    byte getMapKeyDelimiter() {
      return separators[2];
    }

    byte[] getSeparators() {
      return separators;
    }
  }

  /**
   * Holds the three OpenCSVSerde characters read from table properties; no reflection is needed
   * for this serde.
   */
  static class OpenCSVSerdeParams extends CSerdeParams {

    private static final Log LOG = LogFactory.getLog(OpenCSVSerdeParams.class);

    private final char quoteCharacter;
    private final char escapeCharacter;
    private final char separatorCharacter;

    private OpenCSVSerdeParams(
        OpenCSVSerdeEnv env, Configuration conf, Properties tbl) {
      super(env, tbl);

      // The defaults are ',' for the separator and '"' for both quote and escape.
      this.separatorCharacter = OpenCSVSerdeEnv.getProperty(tbl, "separatorChar", ',');
      this.quoteCharacter = OpenCSVSerdeEnv.getProperty(tbl, "quoteChar", '"');
      this.escapeCharacter = OpenCSVSerdeEnv.getProperty(tbl, "escapeChar", '"');
    }

    @Override
    public XaddelimType getXaddelimType() {

      if (LOG.isDebugEnabled()) {
        LOG.debug("OpenCSVSerdeParams: quoteChar=" + quoteCharacter +
                  " escapeChar=" + escapeCharacter + " separaterChar=" +  separatorCharacter + " oracleCharsetID=" + oracleCharsetID);
      }

      try {
        XaddelimType xml = new XaddelimType();

        initXaddelimType(xml);
        xml.setSerdeType(CSerdeEnv.OPENCSV_SERDE_TYPE);
        // Each character is encoded on its own; in UTF-8, ',' gives one byte and a non-ASCII
        // character gives several.
        xml.setQuoteCharacter(String.valueOf(quoteCharacter).getBytes(getSerdeCharsetName()));
        xml.setEscapeCharacter(String.valueOf(escapeCharacter).getBytes(getSerdeCharsetName()));
        xml.setSeparatorCharacter(String.valueOf(separatorCharacter).getBytes(getSerdeCharsetName()));

        return xml;
      } catch (UnsupportedEncodingException ex) {
        // An encoding the JVM does not know makes the whole descriptor null rather than partly
        // filled.
        return null;
      }
    }

    @Override
    public boolean isCompatibleWith(CSerdeParams other) {

      if (!(other instanceof OpenCSVSerdeParams)) {
        return false;
      }

      // Only the three characters are compared.
      return quoteCharacter == ((OpenCSVSerdeParams) other).getQuoteCharacter() &&
        escapeCharacter == ((OpenCSVSerdeParams) other).getEscapeCharacter() &&
        separatorCharacter == ((OpenCSVSerdeParams) other).getSeparatorCharacter();
    }

    public char getQuoteCharacter() {
      return quoteCharacter;
    }

    public char getEscapeCharacter() {
      return escapeCharacter;
    }

    public char getSeparatorCharacter() {
      return separatorCharacter;
    }
  }
}
