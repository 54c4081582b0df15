/*
 * Turns JSON text stored in access-parameter properties into per-column settings: date masks,
 * column-to-field names, error actions and overflow actions. Each static factory builds an object
 * holding its default, reads one property and, if it is present, hands a Jackson parser from a
 * per-thread factory to that subclass's parse method. Each parse reads one object or an array of
 * objects and stores explicit column entries through addValue; an entry without a column clause
 * replaces the default instead. Lookups go through getValue, which counts hits on explicit entries
 * and otherwise falls back to getDefaultValue. A parse clears earlier entries, but it keeps the
 * current default and the hit count.
 */
package oracle.hadoop.sql;

import static oracle.hadoop.sql.ColumnAttribute.FIELD_NAME.action;
import static oracle.hadoop.sql.ColumnAttribute.FIELD_NAME.col;
import static oracle.hadoop.sql.ColumnAttribute.FIELD_NAME.field;
import static oracle.hadoop.sql.ColumnAttribute.FIELD_NAME.mask;
import static oracle.hadoop.sql.ColumnAttribute.FIELD_NAME.value;
import static org.codehaus.jackson.JsonToken.END_ARRAY;
import static org.codehaus.jackson.JsonToken.END_OBJECT;
import static org.codehaus.jackson.JsonToken.START_ARRAY;
import static org.codehaus.jackson.JsonToken.START_OBJECT;
import static org.codehaus.jackson.JsonToken.VALUE_STRING;

import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.sql.messages.HSqlMessage.MSG;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Shared base keyed by K with values of type V; subclasses override parse, call super.parse first,
 * then fill the map with addValue and expose a typed getter over getValue.
 */
public abstract class ColumnAttribute<K, V> {
  protected static final Log LOG =
    LogFactory.getLog(ColumnAttribute.class.getName());

  /**
   * Result of an error option: the action is required, while the replacement text is only set for
   * entries built with the two-argument constructor.
   */
  public static class ErrorOptionPair {
    private final ErrorOption.ErrorAction action;
    private final String replace;

    public ErrorOptionPair(ErrorOption.ErrorAction action) {
      if (action == null)
        throw new IllegalArgumentException("action is null");
      this.action = action;
      this.replace = null;
    }

    /**
     * The replacement is not checked, so a null replace is accepted here.
     */
    public ErrorOptionPair(ErrorOption.ErrorAction action,
                           String replace) {
      if (action == null)
        throw new IllegalArgumentException("action is null");
      this.action = action;
      this.replace = replace;
    }

    public ErrorOption.ErrorAction getAction() {
      return action;
    }

    public String getReplace() {
      return replace;
    }
  }

  /**
   * JSON keys accepted by nextName, matched by exact spelling through valueOf, so renaming a
   * constant changes which keys the JSON may use.
   */
  public enum FIELD_NAME {
    mask, col, action, value, field
  }

  /**
   * Property name this attribute was read from; it is passed into every parse error message so the
   * user can tell which setting failed.
   */
  protected final String accessParameter;

  /**
   * The LinkedHashMap keeps keys in the order the JSON listed them, which is the order
   * addAllKeysToSet hands to the caller's set.
   */
  protected ColumnAttribute(String accessParameter) {
    if (accessParameter == null)
      throw new IllegalArgumentException("accessParameter is null");
    this.accessParameter = accessParameter;
    this.values = new LinkedHashMap<K, V>();
  }

  /**
   * Returned by getDefaultValue for keys with no explicit entry; the DateMask, OverflowOption and
   * ErrorOption constructors set it, and a JSON entry without a column clause replaces it.
   */
  protected V defaultValue = null;

  protected final Map<K, V> values;
  /**
   * Counts only the getValue calls that found an explicit entry; parse does not reset it, only
   * clearHits does.
   */
  protected int hits = 0;

  public int getKeyCount() {
    return values.size();
  }

  public int getHits() {
    return hits;
  }

  public void clearHits() {
    hits = 0;
  }

  public void addAllKeysToSet(Set<K> set) {
    set.addAll(values.keySet());
  }

  /**
   * The codec check matters because readValueAs, used for column arrays and enum values,
   * deserializes through it; parsers from MappingJsonFactory carry one. Clearing values lets a
   * repeated parse start with no old columns, while defaultValue is left as it was.
   */
  protected void parse(JsonParser jsonParser) throws JXADException {
    if (jsonParser == null)
      throw new IllegalArgumentException("jsonParser is null");
    if (jsonParser.getCodec() == null)
      throw new IllegalArgumentException("jsonParser lacks an ObjectCodec");
    this.values.clear();
  }

  public static final String ACCESS_PARAMETER_DATEMASK =
    "com.oracle.bigdata.datemask";
  public static final String DEFAULT_DATE_MASK = "YYYY-MM-DD";

  /**
   * With null properties or no datemask property the mask keeps the default YYYY-MM-DD for every
   * column. JsonParseException is an IOException, so it must be caught first; syntax errors and
   * other I/O failures get different messages.
   */
  public static DateMask newDateMask(Properties props)
    throws JXADException {
    DateMask mask = new DateMask(DEFAULT_DATE_MASK);
    if (null == props)
      return mask;
    String maskText = props.getProperty(ACCESS_PARAMETER_DATEMASK);
    if (null == maskText)
      return mask;
    try {
      if (LOG.isDebugEnabled())
        LOG.debug(ACCESS_PARAMETER_DATEMASK + ": " + maskText);
      JsonParser jsonParser =
        getMappingJsonFactory().createJsonParser(maskText);
      mask.parse(jsonParser);
    } catch (JsonParseException jpe) {
      throw new JXADException(JXADException.CODE.XADDOC, jpe,
                              MSG.XADDOC_GENERAL,
                              ACCESS_PARAMETER_DATEMASK);
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.IO_ERROR,
                              ACCESS_PARAMETER_DATEMASK);
    }
    return mask;
  }

  public static final ColumnMap.DefaultFieldCasing DEFAULT_FIELD_CASING =
    ColumnMap.DefaultFieldCasing.tolower;

  public static final String ACCESS_PARAMETER_COLMAP =
    "com.oracle.bigdata.colmap";

  /**
   * The default casing is tolower, so with no colmap property a column such as ORDER_ID maps to
   * the field order_id.
   */
  public static ColumnMap newColumnMap(Properties props)
    throws JXADException {
    ColumnMap colMap = new ColumnMap(DEFAULT_FIELD_CASING);
    if (null == props)
      return colMap;
    String mapText = props.getProperty(ACCESS_PARAMETER_COLMAP);
    if (null == mapText)
      return colMap;
    try {
      if (LOG.isDebugEnabled())
        LOG.debug(ACCESS_PARAMETER_COLMAP + ": " + mapText);
      JsonParser jsonParser =
        getMappingJsonFactory().createJsonParser(mapText);
      colMap.parse(jsonParser);
    } catch (JsonParseException jpe) {
      throw new JXADException(JXADException.CODE.XADDOC, jpe,
                              MSG.XADDOC_GENERAL,
                              ACCESS_PARAMETER_COLMAP);
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.IO_ERROR,
                              ACCESS_PARAMETER_COLMAP);
    }
    return colMap;
  }

  public static final ErrorOption.ErrorAction DEFAULT_ERROR_ACTION =
    ErrorOption.ErrorAction.setnull;
  public static final String ACCESS_PARAMETER_ERROROPT =
    "com.oracle.bigdata.erroropt";

  /**
   * With no erroropt property every column gets setnull with no replacement text.
   */
  public static ErrorOption newErrorOption(Properties props)
    throws JXADException {
    ErrorOption errorOption =
      new ErrorOption(DEFAULT_ERROR_ACTION, null);
    if (null == props)
      return errorOption;
    String errorOptionText = props.getProperty(ACCESS_PARAMETER_ERROROPT);
    if (null == errorOptionText)
      return errorOption;
    try {
      if (LOG.isDebugEnabled())
        LOG.debug(ACCESS_PARAMETER_ERROROPT + ": " + errorOptionText);
      JsonParser jsonParser =
        getMappingJsonFactory().createJsonParser(errorOptionText);
      errorOption.parse(jsonParser);
    } catch (JsonParseException jpe) {
      throw new JXADException(JXADException.CODE.XADDOC, jpe,
                              MSG.XADDOC_GENERAL,
                              ACCESS_PARAMETER_ERROROPT);
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.IO_ERROR,
                              ACCESS_PARAMETER_ERROROPT);
    }
    return errorOption;
  }

  public static final OverflowOption.OverflowAction DEFAULT_OVERFLOW_ACTION =
    OverflowOption.OverflowAction.error;
  public static final String ACCESS_PARAMETER_OVERFLOW =
    "com.oracle.bigdata.overflow";

  /**
   * With no overflow property every column gets the error action.
   */
  public static OverflowOption newOverflowOption(Properties props)
    throws JXADException {
    OverflowOption overflowOption =
      new OverflowOption(DEFAULT_OVERFLOW_ACTION);
    if (null == props)
      return overflowOption;
    String optionText = props.getProperty(ACCESS_PARAMETER_OVERFLOW);
    if (null == optionText)
      return overflowOption;
    try {
      if (LOG.isDebugEnabled())
        LOG.debug(ACCESS_PARAMETER_OVERFLOW + ": " + optionText);
      JsonParser jsonParser =
        getMappingJsonFactory().createJsonParser(optionText);
      overflowOption = new OverflowOption(DEFAULT_OVERFLOW_ACTION);
      overflowOption.parse(jsonParser);
    } catch (JsonParseException jpe) {
      throw new JXADException(JXADException.CODE.XADDOC, jpe,
                              MSG.XADDOC_GENERAL,
                              ACCESS_PARAMETER_OVERFLOW);
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.IO_ERROR,
                              ACCESS_PARAMETER_OVERFLOW);
    }
    return overflowOption;
  }

  /**
   * Reads an optional col key whose value is one string or an array of strings; "col":"A" gives
   * {"A"} and "col":["A","B"] gives {"A","B"}. When the next key is not col, or its value is
   * neither form, the JXADException is swallowed and null is returned with the parser left on the
   * offending token. Callers then require that token to be END_OBJECT. readValueAs consumes the
   * whole array, so the next token read is the one after it.
   */
  protected String[] parseColumnClause(JsonParser jsonParser)
    throws JXADException {
    String[] columns = null;
    boolean isArray;
    try {
      nextName(jsonParser, EnumSet.of(col));
      JsonToken token =
        nextToken(jsonParser,
                  EnumSet.of(START_ARRAY, VALUE_STRING),
                  "[");
      isArray = token.equals(START_ARRAY);
      if (isArray)
        columns = jsonParser.readValueAs(String[].class);
      else
        columns = new String[]{jsonParser.getText()};
    } catch (JsonParseException jpe) {
      //no column clause; null tells the caller to use the default
    } catch (JXADException jxae) {
      //no column clause; null tells the caller to use the default
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.XADDOC_ACCESS_PARAMETER_PARSE_1,
                              accessParameter, ioe.getMessage());
    }
    return columns;
  }

  /**
   * Checks the token the parser is already on without advancing; it returns true or throws, never
   * false, reporting the expected text and the token's character offset.
   */
  protected boolean currentToken(JsonParser jsonParser,
                                 JsonToken token,
                                 String errorToken)
    throws JXADException {
    if (jsonParser.getCurrentToken() != token)
      throw new JXADException(JXADException.CODE.XADDOC,
                              MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                              accessParameter,
                              errorToken,
                              jsonParser.
                                getTokenLocation().getCharOffset());
    return true;
  }

  /**
   * Advances one token and requires it to be in the allowed set. At end of input nextToken returns
   * null, which an EnumSet never contains, so truncated JSON is reported as a missing expected
   * token.
   */
  protected JsonToken nextToken(JsonParser jsonParser,
                                Set<JsonToken> tokens,
                                String errorToken)
    throws JXADException {
    JsonToken token = null;
    try {
      token = jsonParser.nextToken();
      if (!tokens.contains(token))
        throw new JXADException(JXADException.CODE.XADDOC,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                                accessParameter,
                                errorToken,
                                jsonParser.
                                  getTokenLocation().
                                  getCharOffset());
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                              accessParameter,
                              errorToken,
                              jsonParser.
                                getTokenLocation().getCharOffset());
    }
    return token;
  }

  /**
   * Advances one token; if it is not a field name, or the name matches no FIELD_NAME constant,
   * fieldName stays null and the set check throws. The error lists the allowed names joined by
   * "|", for example "col".
   */
  protected FIELD_NAME nextName(JsonParser jsonParser,
                                Set<FIELD_NAME> names)
    throws JXADException {
    FIELD_NAME fieldName = null;
    try {
      JsonToken token = jsonParser.nextToken();
      if (token == JsonToken.FIELD_NAME)
        try {
          fieldName = FIELD_NAME.valueOf(jsonParser.getCurrentName());
        } catch (IllegalArgumentException iae) {
          //FIELD_NAME.valueOf throws
          // IllegalArgumentException
          // if there is no such constant;
          // the check below then throws
        }
      if (!names.contains(fieldName))
        throw new JXADException(JXADException.CODE.XADDOC,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                                accessParameter,
                                formatSet(names, "|"),
                                jsonParser.
                                  getTokenLocation().getCharOffset());
    } catch (IOException ioe) {
      throw new JXADException(JXADException.CODE.XADDOC, ioe,
                              MSG.XADDOC_ACCESS_PARAMETER_PARSE,
                              accessParameter,
                              formatSet(names, "|"),
                              jsonParser.
                                getTokenLocation().getCharOffset());
    }
    return fieldName;
  }

  /**
   * Strips the brackets from the collection's toString form and swaps its ", " separators, so
   * [reject, setnull, replace] becomes reject|setnull|replace; an empty set gives an empty string.
   */
  protected static String formatSet(final Set<?> set, String delimiter) {
    String setString = set.toString();
    return setString.substring(1, setString.length() - 1).
      replace(", ", delimiter);
  }

  /**
   * The first value stored for a key wins; a duplicate returns false and leaves the earlier value,
   * and the subclasses turn that false into a parse error by comparing counts.
   */
  protected boolean addValue(K key, V value) {
    if (key == null)
      throw new IllegalArgumentException("key is null");
    if (value == null)
      throw new IllegalArgumentException("value is null");
    if (values.containsKey(key))
      return false;
    else {
      values.put(key, value);
      return true;
    }
  }

  /**
   * Because addValue rejects null values, a null from the map always means the key is absent.
   * Example: with A mapped, getValue("A") returns its value and hits becomes 1, while
   * getValue("B") returns the default and leaves hits unchanged.
   */
  protected V getValue(K key) {
    V value = values.get(key);
    if (null == value) {
      value = getDefaultValue(key);
    } else {
      hits++;
    }
    return value;
  }

  protected void setDefaultValue(V value) {
    if (value == null)
      throw new IllegalArgumentException("value is null");
    defaultValue = value;
  }

  /**
   * Takes the key so a subclass can derive a per-column default, as ColumnMap does from the column
   * name.
   */
  protected V getDefaultValue(K key) {
    return defaultValue;
  }

  /**
   * Each thread lazily gets its own factory on its first get, so parsers are never created from a
   * factory shared between threads.
   */
  private static ThreadLocal<MappingJsonFactory> mappingJsonFactoryTL =
    new ThreadLocal<MappingJsonFactory>() {
      @Override
      protected MappingJsonFactory initialValue() {
        LOG.debug("creating MappingJsonFactory");
        return new MappingJsonFactory();
      }
    };

  private static MappingJsonFactory getMappingJsonFactory() {
    return mappingJsonFactoryTL.get();
  }

  /**
   * Maps column names to date mask text, with one mask as the default for unlisted columns.
   */
  public static class DateMask extends ColumnAttribute<String, String> {
    public DateMask(String defaultDateMask) {
      super(ACCESS_PARAMETER_DATEMASK);
      if (null == defaultDateMask)
        throw new IllegalArgumentException("defaultMask is null");
      setDefaultValue(defaultDateMask);
    }

    /**
     * After the first token the loop condition tells the two forms apart. For a bare object the
     * parser is not in an array, so the condition short-circuits without advancing, the body runs
     * once, and the break at the end stops it. For an array, each pass advances to the next
     * START_OBJECT or to END_ARRAY, so "[]" ends at once with no entries. After the loop only end
     * of input may follow, and finally closes the parser on every path.
     */
    @Override
    public void parse(JsonParser jsonParser) throws JXADException {
      try {
        super.parse(jsonParser);

        // Allows at most one entry without a col clause; a second default mask in the same array
        // is rejected.
        int defaultCount = 0;
        JsonToken token = null;

        //read first token
        jsonParser.nextToken();
        //either a single object or an array of objects
        while (!jsonParser.getParsingContext().inArray()
               || jsonParser.nextToken() != END_ARRAY) {
          //read START_OBJECT
          currentToken(jsonParser, START_OBJECT, "{");

          //get the date mask
          nextName(jsonParser, EnumSet.of(mask));
          nextToken(jsonParser, EnumSet.of(VALUE_STRING),
                    "mask value");
          String maskText = jsonParser.getText();

          //get the column(s)
          String[] columns = parseColumnClause(jsonParser);
          // Any key other than col, for example "cols", also lands here, and the END_OBJECT check
          // below then fails with "}" instead of counting it as a default.
          if (null == columns) {
            //the current token should be END_OBJECT
            //that is, the default date mask
            //if this is the second default date mask
            //then complain
            defaultCount++;
            if (defaultCount > 1)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_2,
                                      accessParameter, mask);
            currentToken(jsonParser, END_OBJECT, "}");
          } else {
            //column(s) have been described
            // close the OBJECT
            nextToken(jsonParser, EnumSet.of(END_OBJECT), "}");
          }

          if (columns != null) {
            //column clause described the columns
            // so setMask on the columns listed
            int columnCount = setMask(maskText, columns);
            // A shortfall means at least one listed column already had a mask, either from an
            // earlier array element or repeated in this list; "col":["A","A"] adds 1 of 2 and
            // fails.
            if (columnCount != columns.length)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_3,
                                      accessParameter);
          } else {
            //column clause not described
            // so replace the defaultDateMask
            setDefaultValue(maskText);
          }
          // Only array elements loop again; a single top-level object is done after one pass.
          if (!jsonParser.getParsingContext().inArray())
            break;
        }

        // Rejects trailing content such as a second top-level object after the first one closes.
        token = jsonParser.nextToken();
        if (null != token)
          throw new JXADException(JXADException.CODE.XADDOC,
                                  MSG.XADDOC_ACCESS_PARAMETER_PARSE_4,
                                  accessParameter,
                                  jsonParser.getTokenLocation().getCharOffset());
      } catch (IOException ioe) {
        throw new JXADException(JXADException.CODE.XADDOC, ioe,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE_1,
                                accessParameter, ioe.getMessage());
      } finally {
        try {
          // Closing here also closes parsers that the factories created, so the parser cannot be
          // reused after parse.
          if (null != jsonParser) jsonParser.close();
        } catch (IOException ioe) {
          LOG.debug("error closing JSON parser", ioe);
        }
      }
    }

    /**
     * Returns how many columns were newly added, which the caller compares with the list length to
     * detect duplicates.
     */
    private int setMask(String mask, String[] columns) {
      int count = 0;
      if (mask == null)
        throw new IllegalArgumentException("mask is null");
      if (columns == null)
        throw new IllegalArgumentException("columns is null");
      for (String column : columns)
        if (addValue(column, mask)) ++count;
      return count;
    }

    /**
     * Returns the column's explicit mask, otherwise the current default, which is either the
     * constructor's mask or one from an entry without col.
     */
    public String getMask(String columnName) {
      return getValue(columnName);
    }
  }

  /**
   * Same grammar as DateMask with an action key whose string must name an OverflowAction constant.
   */
  public static class OverflowOption
    extends ColumnAttribute<String, ColumnAttribute.OverflowOption.OverflowAction> {
    public enum OverflowAction {error, truncate}

    public OverflowOption(OverflowAction defaultAction) {
      super(ACCESS_PARAMETER_OVERFLOW);
      if (null == defaultAction)
        throw new IllegalArgumentException("defaultAction is null");
      setDefaultValue(defaultAction);
    }

    @Override
    public void parse(JsonParser jsonParser) throws JXADException {
      try {
        super.parse(jsonParser);

        int defaultCount = 0;
        JsonToken token = null;

        //read first token
        jsonParser.nextToken();
        //either a single object or an array of objects
        while (!jsonParser.getParsingContext().inArray()
               || jsonParser.nextToken() != END_ARRAY) {
          //read START_OBJECT
          currentToken(jsonParser, START_OBJECT, "{");

          //get the action
          nextName(jsonParser, EnumSet.of(action));
          nextToken(jsonParser, EnumSet.of(VALUE_STRING),
                    "action value");
          // The parser is on the string token, so readValueAs converts just that value; a string
          // naming no constant fails as an IOException and is reported through the handler below.
          OverflowAction option =
            jsonParser.readValueAs(OverflowAction.class);
          //read the column(s)
          String[] columns = parseColumnClause(jsonParser);
          if (null == columns) {
            //the current token should be END_OBJECT
            //that is, the default action
            //if this is the second default action
            //then complain
            defaultCount++;
            // The action argument here is the FIELD_NAME constant, so the message names the
            // duplicated key.
            if (defaultCount > 1)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_2,
                                      accessParameter, action);
            currentToken(jsonParser, END_OBJECT, "}");
          } else {
            //column(s) have been described
            // close the OBJECT
            nextToken(jsonParser, EnumSet.of(END_OBJECT), "}");
          }

          if (columns != null) {
            //column clause described the columns
            // so setAction on the columns listed
            int columnCount = setAction(option, columns);
            // Fails when any listed column already had an overflow action, as in DateMask.
            if (columnCount != columns.length)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_3,
                                      accessParameter);
          } else {
            //column clause not described
            // so replace the default action
            setDefaultValue(option);
          }
          if (!jsonParser.getParsingContext().inArray())
            break;
        }

        token = jsonParser.nextToken();
        if (null != token)
          throw new JXADException(JXADException.CODE.XADDOC,
                                  MSG.XADDOC_ACCESS_PARAMETER_PARSE_4,
                                  accessParameter,
                                  jsonParser.getTokenLocation().getCharOffset());
      } catch (IOException ioe) {
        throw new JXADException(JXADException.CODE.XADDOC, ioe,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE_1,
                                accessParameter, ioe.getMessage());
      } finally {
        try {
          if (null != jsonParser) jsonParser.close();
        } catch (IOException ioe) {
          LOG.debug("error closing JSON parser", ioe);
        }
      }
    }

    /**
     * Counts only the columns newly added, which the caller checks against the list length.
     */
    private int setAction(OverflowAction option,
                          String[] columns) {
      int count = 0;
      if (option == null)
        throw new IllegalArgumentException("action is null");
      if (columns == null)
        throw new IllegalArgumentException("columns is null");
      for (String column : columns)
        if (addValue(column, option)) ++count;
      return count;
    }

    /**
     * Returns the column's explicit action or the current default action.
     */
    public OverflowAction getAction(String columnName) {
      return getValue(columnName);
    }
  }

  /**
   * Per-column handling of conversion errors: reject, setnull, or replace with the text given in a
   * value key.
   */
  public static class ErrorOption extends ColumnAttribute<String, ErrorOptionPair> {
    public enum ErrorAction {reject, setnull, replace}

    /**
     * Computed once as reject|setnull|replace and used as the expected text when the action value
     * is not a string.
     */
    private static final String actionValues =
      formatSet(EnumSet.allOf(ErrorAction.class), "|");

    /**
     * A null defaultAction makes ErrorOptionPair throw IllegalArgumentException; defaultReplace
     * may be null.
     */
    public ErrorOption(ErrorAction defaultAction,
                       String defaultReplace) {
      super(ACCESS_PARAMETER_ERROROPT);
      setDefaultValue(new ErrorOptionPair(defaultAction,
                                          defaultReplace));
    }

    @Override
    public void parse(JsonParser jsonParser) throws JXADException {
      try {
        super.parse(jsonParser);

        int defaultCount = 0;
        JsonToken token = null;

        //read first token
        jsonParser.nextToken();
        //either a single object or an array of objects
        while (!jsonParser.getParsingContext().inArray()
               || jsonParser.nextToken() != END_ARRAY) {
          //read START_OBJECT
          currentToken(jsonParser, START_OBJECT, "{");

          //get the action
          nextName(jsonParser, EnumSet.of(action));
          // The token must be a string before readValueAs; an unknown action name fails inside
          // readValueAs and surfaces as an IOException.
          nextToken(jsonParser, EnumSet.of(VALUE_STRING), actionValues);
          ErrorAction errorAction =
            jsonParser.readValueAs(ErrorAction.class);

          ErrorOptionPair option = null;
          String replaceText = null;
          // Key order is fixed: value must directly follow a replace action and come before col,
          // so {"action":"replace","col":"A","value":"x"} fails at the col key. For other actions
          // a value key reaches parseColumnClause, which returns null, and the END_OBJECT check
          // then fails.
          if (errorAction.equals(ErrorAction.replace)) {
            nextName(jsonParser, EnumSet.of(value));
            nextToken(jsonParser, EnumSet.of(VALUE_STRING), "value");
            replaceText = jsonParser.getText();
            option = new ErrorOptionPair(errorAction, replaceText);
          } else {
            option = new ErrorOptionPair(errorAction);
          }
          //read the column(s)
          String[] columns = parseColumnClause(jsonParser);
          if (null == columns) {
            //the current token should be END_OBJECT
            //that is, the default action
            //if this is the second default action
            //then complain
            defaultCount++;
            // A second entry without col is rejected, so the default pair is set at most once per
            // parse.
            if (defaultCount > 1)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_2,
                                      accessParameter, action);
            currentToken(jsonParser, END_OBJECT, "}");
          } else {
            //column(s) have been described
            // close the OBJECT
            nextToken(jsonParser, EnumSet.of(END_OBJECT), "}");
          }

          if (columns != null) {
            //column clause described the columns
            // so setAction on the columns listed
            int columnCount = setAction(option, columns);
            // A shortfall means a listed column was already given an error option earlier in the
            // JSON or twice in this list.
            if (columnCount != columns.length)
              throw new JXADException(JXADException.CODE.XADDOC,
                                      MSG.XADDOC_ACCESS_PARAMETER_PARSE_3,
                                      accessParameter);
          } else {
            //column clause not described
            // so replace the default action
            setDefaultValue(option);
          }
          if (!jsonParser.getParsingContext().inArray())
            break;
        }

        token = jsonParser.nextToken();
        if (null != token)
          throw new JXADException(JXADException.CODE.XADDOC,
                                  MSG.XADDOC_ACCESS_PARAMETER_PARSE_4,
                                  accessParameter,
                                  jsonParser.getTokenLocation().getCharOffset());
      } catch (IOException ioe) {
        throw new JXADException(JXADException.CODE.XADDOC, ioe,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE_1,
                                accessParameter, ioe.getMessage());
      } finally {
        try {
          if (null != jsonParser) jsonParser.close();
        } catch (IOException ioe) {
          LOG.debug("error closing JSON parser", ioe);
        }
      }
    }

    /**
     * Every column in the list shares the same ErrorOptionPair instance.
     */
    private int setAction(ErrorOptionPair errorOption,
                          String[] columns) {
      int count = 0;
      if (errorOption == null)
        throw new IllegalArgumentException("errorOption is null");
      if (columns == null)
        throw new IllegalArgumentException("columns is null");
      for (String column : columns)
        if (addValue(column, errorOption)) ++count;
      return count;
    }

    /**
     * Returns the column's explicit pair or the current default pair.
     */
    public ErrorOptionPair getAction(String columnName) {
      return getValue(columnName);
    }

  }

  /**
   * Maps column names to field names; every JSON entry needs col then field, and unmapped columns
   * get a name derived from the column itself.
   */
  public static class ColumnMap extends ColumnAttribute<String, String> {
    public enum DefaultFieldCasing {none, tolower, toupper}

    /**
     * Read only by getDefaultValue, which applies it to unmapped column names.
     */
    private final DefaultFieldCasing defaultCasing;

    public ColumnMap(DefaultFieldCasing defaultCasing) {
      super(ACCESS_PARAMETER_COLMAP);
      this.defaultCasing = defaultCasing;
    }

    public DefaultFieldCasing getDefaultFieldCasing() {
      return defaultCasing;
    }

    /**
     * There is no default entry here, so both keys are required in each object and in that order;
     * a column given twice is an error straight away, and "[]" yields no mappings.
     */
    @Override
    public void parse(JsonParser jsonParser) throws JXADException {
      try {
        super.parse(jsonParser);
        jsonParser.nextToken();
        //either a single object or an array of objects
        while (!jsonParser.getParsingContext().inArray()
               || jsonParser.nextToken() != END_ARRAY) {
          //the current token must be START_OBJECT
          currentToken(jsonParser, START_OBJECT, "{");
          //read the column name
          nextName(jsonParser, EnumSet.of(col));
          nextToken(jsonParser, EnumSet.of(VALUE_STRING), "name");
          String column = jsonParser.getText();

          //read the field name
          nextName(jsonParser, EnumSet.of(field));
          nextToken(jsonParser, EnumSet.of(VALUE_STRING), "name");
          String fieldName = jsonParser.getText();

          //read the closing END_OBJECT
          nextToken(jsonParser, EnumSet.of(END_OBJECT), "}");

          // A false result means the column was already mapped by an earlier element of the array.
          if (!addValue(column, fieldName))
            throw new JXADException(JXADException.CODE.XADDOC,
                                    MSG.XADDOC_ACCESS_PARAMETER_PARSE_3,
                                    accessParameter);

          if (!jsonParser.getParsingContext().inArray())
            break;
        }

        JsonToken nullToken = jsonParser.nextToken();
        if (nullToken != null)
          throw new JXADException(JXADException.CODE.XADDOC,
                                  MSG.XADDOC_ACCESS_PARAMETER_PARSE_4,
                                  accessParameter,
                                  jsonParser.getTokenLocation().getCharOffset());
      } catch (IOException ioe) {
        throw new JXADException(JXADException.CODE.XADDOC, ioe,
                                MSG.XADDOC_ACCESS_PARAMETER_PARSE_1,
                                accessParameter, ioe.getMessage());
      } finally {
        try {
          if (null != jsonParser) jsonParser.close();
        } catch (IOException ioe) {
          LOG.debug("error closing JSON parser", ioe);
        }
      }
    }

    /**
     * Only mapped columns count as hits; unmapped ones fall through to the casing rule.
     */
    public String getField(String columnName) {
      return getValue(columnName);
    }

    /**
     * Ignores defaultValue and derives the name from the key: with tolower, Order_ID gives
     * order_id; with toupper it gives ORDER_ID; with none it is returned unchanged, and a null key
     * returns null.
     */
    @Override
    protected String getDefaultValue(String columnName) {
      if (null == columnName)
        return columnName;
      String returnValue;
      switch (defaultCasing) {
        case tolower:
          returnValue = columnName.toLowerCase();
          break;
        case toupper:
          returnValue = columnName.toUpperCase();
          break;
        default:
          returnValue = columnName;
      }
      return returnValue;
    }
  }
}
