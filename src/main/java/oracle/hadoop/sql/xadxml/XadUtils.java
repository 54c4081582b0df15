package oracle.hadoop.sql.xadxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * static utility methods related to JAXB
 */
public class XadUtils
{
  /*
   * all the constants
   */
  /** commons-logging logger */
  private static final Log LOG = LogFactory.getLog(XadUtils.class);
  
  /** the classpath path to the schema */
  private static final String XADDOC_SCHEMA = 
      "oracle/hadoop/sql/xadxml/xaddoc.xsd";

  /**
   * Validate the xaddoc XML doc
   * @param xaddoc       an InputStream of xml being unmarshaled into xadoc
   * @param processProps the processor properties
   * @return the xaddoc
   * @throws JAXBException  validation errors, IO errors.
   * @throws SAXException   during the schema validation (validate == true).
   * @throws XMLStreamException during the schema validation (validate == true).
   */
  public static XaddocType getXaddoc(InputStream xaddoc, Properties processProps)
      throws JAXBException, SAXException,  XMLStreamException
  {
    return getXaddoc(xaddoc, getJXADValidateXml(processProps));
  }

  // per-thread cached JAXB context
  private static final ThreadLocal<JAXBContext> JAXB_CONTEXT_TL = 
            new ThreadLocal<JAXBContext>();
  // per-thread cached xaddoc schema
  private static final ThreadLocal<Schema> XADDOC_SCHEMA_TL = 
            new ThreadLocal<Schema>();
  // per-thread cached input factory, configured against external entities
  private static final ThreadLocal<XMLInputFactory> XML_INPUT_FACTORY_TL =
            new ThreadLocal<XMLInputFactory>();

  // per-thread cached document builder factory, configured against external entities
  private static final ThreadLocal<DocumentBuilderFactory> DOC_BUILDER_FACTORY_TL =
            new ThreadLocal<DocumentBuilderFactory>();

  // general prefix for Oracle bigdata access parameters
  public static final String ORA_ACCESS_PARAM_PREFIX = "com.oracle.bigdata.";

  // prefix for all internal access parameters.
  public static final String ORA_INT_ACCESS_PARAM_PREFIX = "com.oracle.bigdata.int.";

  
  /**
   * get the XMLInputFactory.
   * Configures the XMLInput factory on first run to be secure against
   * XXE attacks
    @return the factory
   * @throws FactoryConfigurationError if something goes wrong.
   */
  private static XMLInputFactory getXMLInputFactory()
      throws FactoryConfigurationError
  {
    // Each thread builds and configures its own factory once and reuses it afterwards, so no
    // factory instance is shared across threads.
    XMLInputFactory result = XML_INPUT_FACTORY_TL.get();
    if(null == result) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("creating XMLInputFactory");
      }
      result = XMLInputFactory.newFactory();
      // log what we got
      if(LOG.isInfoEnabled()) {
        LOG.info("XMLInputFactory class is "
              + result.getClass().getCanonicalName());
      }
      // configure the factory
      result.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      if(LOG.isInfoEnabled()) {
        LOG.info("XMLInputFactory disable DTD support");
      }
      result.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      if(LOG.isInfoEnabled()) {
        LOG.info("XML_InputFactory disable external entity support");
      }
      // save
      XML_INPUT_FACTORY_TL.set(result);
    }
    return result;
  }

  /**
   * create an XMLStreamReader from an InputStream
   * @param source the UTF-8 encoded xml stream
   * @return the reader
   * @throws XMLStreamException if something goes wrong
   * @throws FactoryConfigurationError   if something goes wrong in getXMLInputFactory
   */
  public static XMLStreamReader createXMLStreamReader(InputStream source)
      throws XMLStreamException, FactoryConfigurationError
  {
    return getXMLInputFactory().createXMLStreamReader(source,"UTF-8");
  }

  /**
   * Configures the DocumentBuilderFactory on first run to be secure against
   * XXE attacks.
   * @return the DocumentBuilderFactory
   */
  @SuppressWarnings("boxing")
  private  static DocumentBuilderFactory getDocumentBuilderFactory()
  {
    DocumentBuilderFactory result = DOC_BUILDER_FACTORY_TL.get();
    if(null == result) { //  then configure and save
      if(LOG.isDebugEnabled()) {
        LOG.debug("creating DocumentBuilderFactory");
      }
      result = DocumentBuilderFactory.newInstance();
      //
      // log what we got
      //
      final String dbfClsName = result.getClass().getCanonicalName();
      if(LOG.isInfoEnabled()) {
        LOG.info("DocumentBuilderFactory class is " + dbfClsName );
      }
      String featureName = null;
      // if we are apache
      if(   ("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl".equals(dbfClsName)) ||
            ("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(dbfClsName)) ) {
      // disable externals if we know how
        try {
          // featureName records the feature being set so the warning names whichever one failed;
          // if the first fails, the second is not attempted.
          featureName = "http://apache.org/xml/features/disallow-doctype-decl";
          result.setFeature(featureName, true);
          if(LOG.isInfoEnabled()) {
            LOG.info("DocumentBuilderFactory enabled feature " + featureName);
          }
          featureName = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
          result.setFeature(featureName, false);
          if(LOG.isInfoEnabled()) {
            LOG.info("DocumentBuilderFactory disabled feature " + featureName);
          }
        } catch (ParserConfigurationException e ) {
          LOG.warn("DocumentBuilderFactory setting feature " + featureName + " " + e);
        }
      }
      // Each feature is tried on its own, so a parser that rejects one still gets the others; a
      // rejection is only logged.
      for (String extSpec : new String[] {
          "http://xml.org/sax/features/external-general-entities",
          "http://xml.org/sax/features/external-parameter-entities"
      }) {
        try {
          result.setFeature(extSpec, false);
          if(LOG.isInfoEnabled()) {
            LOG.info("DocumentBuilderFactory disabled feature " + extSpec);
          }
        } catch (ParserConfigurationException e) {
          LOG.warn("DocumentBuilderFactory could not disable "+ extSpec + " " + e);
        }
      }
      // disable XInclude
      try {
        result.setXIncludeAware (false);
        if(LOG.isInfoEnabled()) {
          LOG.info("DocumentBuilderFactory disable XInclude");
        }
      } catch (UnsupportedOperationException e) {
        LOG.warn("DocumentBuilderFactory could not disable setXIncludeAware " + e);
      }
      // disable ExpandEntityReferences
      result.setExpandEntityReferences(false);
      if(LOG.isInfoEnabled()) {
        LOG.info("DocumentBuilderFactory disable expand entity references");
      }
      // disable external schemas
      for (String schemaSpec : new String[] {
          XMLConstants.ACCESS_EXTERNAL_DTD,
          XMLConstants.ACCESS_EXTERNAL_SCHEMA
      } ) {
        try {
          // An empty string allows no protocols for external DTD or schema access. Implementations
          // that do not recognise the attribute throw IllegalArgumentException, which is logged
          // and skipped.
          result.setAttribute(schemaSpec, "");
          if(LOG.isInfoEnabled()) {
            LOG.info("DocumentBuilderFactory disabled feature " + schemaSpec);
          }
        } catch (IllegalArgumentException e) {
          if(LOG.isWarnEnabled()) {
            LOG.warn("DocumentBuilderFactory could not disable feature "
              + schemaSpec + " " + e);
          }
        }
      }
      // The factory is cached only after all settings are applied, so later calls on this thread
      // get the fully configured instance.
      DOC_BUILDER_FACTORY_TL.set(result);
    }
    return result;
  }
  
  /**
   * get a new (or cached) JAXBContext
   * @return the context
   * @throws JAXBException if it happens
   */
  public static JAXBContext getJAXBContext() throws JAXBException
  {
    // Contexts are cached per thread; each thread pays the creation cost once.
    JAXBContext bc = JAXB_CONTEXT_TL.get();
    if(null == bc) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("creating JAXBContext");
      }
      // The context is built from this package's name with the system class loader, so the
      // generated JAXB classes must be visible to that loader.
      bc = JAXBContext.newInstance(XadUtils.class.getPackage().getName(),
                                   ClassLoader.getSystemClassLoader());
      JAXB_CONTEXT_TL.set(bc);
    }
    return bc;
  }

  /**
   * get a new xaddoc-xsd Schema from the classpath-loaded xsd
   * @return the schema
   * @throws SAXException if it happens
   */
  public static Schema getXaddocSchema() throws SAXException
  {
    Schema result = XADDOC_SCHEMA_TL.get();
    if(null == result) {
      InputStream schemaStream = null;
      if(LOG.isDebugEnabled()) {
        LOG.debug("creating xaddoc xml schema");
      }
      try {
        // The schema is loaded from the class loader of this class, not the system loader used for
        // the JAXB context.
        schemaStream =
          XadUtils.class.getClassLoader().getResourceAsStream(XADDOC_SCHEMA);
        if(null == schemaStream) {
          // A missing schema resource is reported as a NullPointerException naming the path.
          throw new NullPointerException("could not find " + XADDOC_SCHEMA);
        }
        SchemaFactory sf =
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        if(LOG.isInfoEnabled()) {
          LOG.info("SchemaFactory class is " + sf.getClass().getCanonicalName());
        }
        // disable all the external access we can find
        for (String schemaSpec : new String[] {
            XMLConstants.ACCESS_EXTERNAL_DTD,
            XMLConstants.ACCESS_EXTERNAL_SCHEMA
        }) {
          try {
            sf.setProperty(schemaSpec, "");
            if(LOG.isInfoEnabled()) {
                LOG.info("SchemaFactory disabled feature " + schemaSpec);
            }
          } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            LOG.warn("SchemaFactory could not disable feature "
              + schemaSpec + " " + e);
          }
        }

        // The schema is cached only after it compiles; a failure leaves the cache empty so the
        // next call retries.
        result = sf.newSchema(new StreamSource(schemaStream));
        XADDOC_SCHEMA_TL.set(result);
      } finally {
        // The stream is closed whether or not compilation succeeds; a close failure is ignored.
        if (null != schemaStream) {
          try {
            schemaStream.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return result;
  }

  /**
   * Marshall an xaddoc instance out to a byte array
   * @param docToMarshall the xaddoc to marshall
   * @return byte array containing the marshalled data
   * @throws IOException if it happens
   * @throws JAXBException if it happens
   */
  public static byte[] marshallXaddoc(XaddocType docToMarshall)
    throws Exception
  {
    ByteArrayOutputStream docStream = null;
    try {
      Marshaller m = getJAXBContext().createMarshaller();
      docStream = new ByteArrayOutputStream(2048);
      // The document is wrapped through ObjectFactory.createXaddoc so it is written with its root
      // element.
      m.marshal((new ObjectFactory()).createXaddoc(docToMarshall),docStream);
      if (LOG.isDebugEnabled()) {
        // toString decodes with the platform default charset, so this debug text may differ from
        // the marshalled bytes.
        LOG.debug("XadUtils.marshallXaddoc:doc="+docStream.toString());
      }
      return (docStream.toByteArray());
    } finally {
      if (null != docStream) {
        try {
          docStream.close();
        } catch (IOException e) { }
      }
    }
  }
  
  /**
   * Validate the xaddoc XML doc
   * @param xaddoc   an InputStream of xml being unmarshaled into xaddoc
   * @param validate if true, call setSchema to validate
   * @return the xaddoc
   * @throws JAXBException if it happens (on validation errors, IO errors).
   * @throws SAXException if it happens (during the schema validation).
   * @throws XMLStreamException if it happens
   */
  public static XaddocType getXaddoc(InputStream xaddoc,
                                       boolean validate)
      throws JAXBException, SAXException, XMLStreamException
  {
    // A null stream is rejected at once, before any JAXB or schema work.
    if(null == xaddoc) {
      throw new NullPointerException();
    }
    XMLStreamReader reader = null;
    try {
      if(LOG.isDebugEnabled()) {
        LOG.debug("creating the unmarshaller");
      }
      JAXBContext bc = getJAXBContext();
      Unmarshaller m = bc.createUnmarshaller();
      if(validate) {
        if(LOG.isDebugEnabled()) {
          LOG.debug("adding schema validation");
        }
        // The schema is attached only when validate is true; otherwise malformed but parseable
        // content may still unmarshal.
        m.setSchema(getXaddocSchema());
      }
      if(LOG.isDebugEnabled()) {
        LOG.debug("unmarshalling");
      }
      // The reader comes from the per-thread hardened factory, so DTDs and external entities are
      // off during unmarshalling.
      reader = createXMLStreamReader(xaddoc);
      // Unmarshalling with an explicit type accepts any root element name and binds its content as
      // XaddocType.
      return m.unmarshal(reader, XaddocType.class).getValue();
    } finally {
      if(null != reader) {
        try {
          // Closing the reader does not close the caller's InputStream, so the caller keeps
          // ownership of it.
          reader.close();
        } catch (XMLStreamException e) {
        }
      }
    }
  }
  
  /**
   * get the the xadsession element from xaddoc
   * @param xaddoc the root element of xaddoc
   * @return the xadsession element or null if missing
   */
  public static XadsessionType getXadsession(XaddocType xaddoc)
  {
    if(null == xaddoc) {
      throw new NullPointerException();
    }
    // A missing xadsession is logged as an error but returned as null, so callers must check for
    // null.
    XadsessionType result = xaddoc.getXadsession();
    if(null == result) {
      LOG.error("<xaddoc> is not valid, <xadsession> not found");
    }
    return result;
  }
  
  /**
   * move access params from xaddoc:xadsession model to a
   * Properties object
   * @param xadsession the xadsession portion of the <xaddoc/>
   * @return Properties version of the access parameters
   */
  public static Properties getAccessParameters(XadsessionType xadsession)
  {
    Properties params = new Properties();
    // A null session or missing list yields an empty Properties object, never null.
    if(null != xadsession) {
      AccessParamListType accessParamList = xadsession.getAccessParamList();
      if(null != accessParamList) {
        for (AccessParamType accessParam : accessParamList.getAccessParam()) {
          // Duplicate prop names keep the last value in document order. A null prop or value would
          // make Properties throw NullPointerException.
          params.put(accessParam.getProp(), accessParam.getVal());
        }
      }
    } else {
      LOG.debug("xadsession was null, no AccessParameterList");
    }
    return params;
  }

  public static final String JXAD_VALIDATE_XML = ORA_ACCESS_PARAM_PREFIX + "jxad.validate_xml";
  public static final boolean JXAD_VALIDATE_XML_DEFAULT = false;
  /**
   * Query from the properties the value of the validate option
   * (case-insensitive).
   *
   * @param params table access parameters
   *
   * @return the validate value.
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static boolean getJXADValidateXml(Properties params)
  {
     // Invalid values throw BooleanParseException; an absent key means no validation.
     return( caseInsensitiveGetBoolean(params,  JXAD_VALIDATE_XML,
              JXAD_VALIDATE_XML_DEFAULT, false ));
  }
  
  /**
   * Is this a job started by BDSQL?
   */
  public static final String JXAD_BDSQL_ENABLED = "bigdatasql.enabled";
  /**
   * Unset unless specifically BDSQL can be enabled
   */
  public static final boolean JXAD_BDSQL_ENABLED_DEFAULT = false;

  /**
   * Should Hive wrap any queries (for bigdatasql) in a doAs(login user)
   */
  public static final String HMS_DOAS_LOGIN_USER = "hms_doas_login_user";
  public static final boolean HMS_DOAS_LOGIN_USER_DEFAULT = true;

  /**
   * Query from the properties whether BDSQL is enabled
   *
   * @param params table access parameters
   *
   * @return true if the bigdatasql.enabled param value is true
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static boolean isBDSqlEnabled(Properties params)
  {
    return ( caseInsensitiveGetBoolean(params, JXAD_BDSQL_ENABLED,
             JXAD_BDSQL_ENABLED_DEFAULT, false) );
  }

  /**
   * Query from the properties whether HMS calls run as doAs(login user)
   *
   * @param params table access parameters
   *
   * @return true if the hms_doas_login_user param value is true
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static boolean hmsDoAsLoginUser(Properties params)
  {
    return ( caseInsensitiveGetBoolean(params, HMS_DOAS_LOGIN_USER,
             HMS_DOAS_LOGIN_USER_DEFAULT, false) );
  }

  // orc/parquet stuff

  /** Enable ORC & Parquet Predicate optimization */
  public static final String ORC_PARQUET_SI_ENABLED = "orc_parquet_si.enabled";
  /**
   * Not final, so this default can be changed at run time and affects every later caller.
   */
  public static boolean ORC_PARQUET_SI_ENABLED_DEFAULT = false;

  /** Enable dropping splits with zero length*/
  public static final String PRUNE_EMPTY_SPLITS = "prune_empty_splits";
  public static final boolean PRUNE_EMPTY_SPLITS_DEFAULT = true;


  /***
   * Query from the properties the value of the orc_parquest_si
   *
   * @param params table access parameters
   *
   * @return true if the orc_parquest_si param value is true
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static boolean isOrcParquetSiEnabled (Properties params)
  {
    return ( caseInsensitiveGetBoolean(params, ORC_PARQUET_SI_ENABLED,
             ORC_PARQUET_SI_ENABLED_DEFAULT, false) );
  }

  /***
   * Query from the properties the value of the prune_empty_splits
   *
   * @param params table access parameters
   *
   * @return true if the prune_empty_splits param value is true
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static boolean isPruneEmptySplits (Properties params)
  {
    return ( caseInsensitiveGetBoolean(params, PRUNE_EMPTY_SPLITS,
             PRUNE_EMPTY_SPLITS_DEFAULT, false) );
  }

  //  conf override stuff

  /**
   * A list of hadoop/hive conf values (property names) we want
   * to copy to a hadoop jobConf.
   */
  public static final String PROP_LIST = ORA_ACCESS_PARAM_PREFIX + "conf.prop_list";

  /**
   * boolean to indicate if copying hadoop conf is enabled (copies all)
   */
  public static final String PROP_MOD = ORA_ACCESS_PARAM_PREFIX + "conf.prop_mod";
  public static final boolean PROP_MOD_DEFAULT = false;

  /**
   * Copies access parameters to a Hadoop configuration (if filtered by a
   * configuration property).
   * @param accessParams access parameters
   * @param procProps processing properties
   * @param jobConf hadoop configuration
   * @throws BooleanParseException if invalid (non-boolan) values are found
   */
  public static void copyAccessParametersToConf(
      Properties accessParams,
      Properties procProps,
      Configuration jobConf) throws BooleanParseException
  {

    // Do BigData access parameters pass the filter?
    boolean passFilter =
      caseInsensitiveGetBoolean(procProps, PROP_MOD, PROP_MOD_DEFAULT, false);
    // Stays null when prop_mod is true; the loop below only reads it on the filtered path, where
    // it has been filled.
    Collection<String> propList = null;
    if(!passFilter) {
      // With prop_mod false and no prop_list, nothing is copied and the method returns before
      // touching jobConf.
      String propListValue = procProps.getProperty(PROP_LIST, null);
      if(propListValue == null) {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Hadoop/Hive configuration filter rejects all access "
                    + "parameters (" + PROP_LIST + " is empty)");
        }
        return;
      }
      // Hadoop's split breaks on unescaped commas, and each element is then unescaped, so a
      // property name containing a comma must be written with an escaped comma in the list.
      String[] props = StringUtils.split(propListValue);
      // copy to collection/list of strings
      propList = new ArrayList<String>(props.length);
      for (String element : props) {
        propList.add(StringUtils.unEscapeString(element));
      }
    }
    // com.oracle.bigdata access parameters themselves are never copied
    Collection<String> confStatics = new ArrayList<String>(1);
    // Every name under the general access parameter prefix is skipped, even when prop_mod is true
    // or the name appears in prop_list, so these parameters never reach the job configuration.
    confStatics.add(ORA_ACCESS_PARAM_PREFIX);
    for (String propName : accessParams.stringPropertyNames()) {
      boolean isStatic = false;
      for (String confStatic: confStatics) {
        if(matchesPrefix(propName, confStatic)) {
          isStatic = true;
          break;
        }
      }
      boolean allow = false;
      if(!isStatic) {
        if(passFilter) {
          allow = true;
        } else {
          // go through the property list
          for (String prop : propList) {
            // is there a component/module/scope match?
            if(matchesPrefix(propName, prop)) {
              allow = true;
              break;
            }
          }
        }
      }
      // debugging
      if(LOG.isDebugEnabled()) {
        LOG.debug("Hadoop/Hive configuration filter "
          + (allow ? "accepts" : "rejects") + " access parameter " + propName);
      }
      
      if(allow) {
        // Only string-valued entries are seen here, because stringPropertyNames skips non-String
        // keys and values.
        jobConf.set(propName, accessParams.getProperty(propName));
      }
    }
  }
  
  /**
   * is the String interpretation of a boolean true or false? Uses
   * Boolean.toString and String.equalsIgnoreCase
   *
   * @param properties where to find the value
   * @param key the key
   * @param defaultValue if not present, what do we return? (valid for non-boolean strings as well)
   * @param ignoreInvalidValue if invalid (non-boolan) values are found, return the default
   *        (true) or throw an exception (false)
   * @return true or false
   * @throws BooleanParseException if an invalid value is found and not ignored
   */
  @SuppressWarnings("serial")
  public static boolean caseInsensitiveGetBoolean(Properties properties, String key,
                                                  boolean defaultValue, boolean ignoreInvalidValue)
      throws BooleanParseException
  {
    // Returns defaultValue only when the key is absent; an empty or blank value is a non-boolean
    // and goes through the invalid-value path below.
    String value = properties.getProperty(key);
    if(null == value) {
      return defaultValue;
    }
    // Accepts only "true" or "false" in any letter case; "yes", "1" or padded values such as "
    // true" are invalid.
    if(Boolean.TRUE.toString().equalsIgnoreCase(value)) {
      return true;
    } else if(Boolean.FALSE.toString().equalsIgnoreCase(value)) {
      return false;
    }
    // When ignoreInvalidValue is false, callers get an unchecked BooleanParseException rather than
    // the default.
    if(ignoreInvalidValue) {
      return defaultValue;
    }
    throw new BooleanParseException(MSG.GENERIC_INVALID_VALUE, key, value);
  }

  /**
   * a simple boolean parse exception
   */
  public static final class BooleanParseException extends RuntimeException
  {
    public BooleanParseException(String s)
    {
      super(s);
    }
    public BooleanParseException(MSG msg, Object... arguments)
    {
      this(HSqlMessage.getString(msg, arguments));
    }
  }
  
  /**
   * check if a property begins with a prefix, handles null strings
   * @param property the property (null allowed) e.g. foo.bar.baz
   * @param prefix the prefix (null allowed) e.g. foo.bar.
   * @return does property begin with prefix
   */
  private static boolean matchesPrefix(String property, String prefix)
  {
    // Null property and prefix are both treated as the empty string; an empty prefix then matches
    // every property, including the empty one.
    if(null == property) {
      property = "";
    }
    if (null == prefix) {
      prefix =  "";
    }
    // does the prefix end with a '.',
    if(prefix.endsWith(".")) {
      // then do a straight startswith on it
      return property.matches("^\\Q" + prefix + "\\E.*$");
    } else { 
      // otherwise, prefix must be the full property or a is a full component
      return property.matches("^\\Q" + prefix + "\\E(?:\\..*)?$");
    }
  }

  /**
   * Query whether the driver is the hive driver by inspecting the driver of
   * the xadsession.
   *
   * @return whether the driver is the hive driver.
   */
  public static boolean isHiveDriver(XaddocType doc)
  {
    if (null == doc) {
      return false;
    }
    XadsessionType s = doc.getXadsession();
    return (null != s && null != s.getDriver()
            && s.getDriver() == DriverType.HIVE);
  }

  /**
   * Query whether the driver is the hdfs driver by inspecting the driver of
   * the xadsession.
   *
   * @return whether the driver is the hdfs driver.
   */
  public static boolean isHDFSDriver(XaddocType doc)
  {
    if (null == doc) {
      return false;
    }
    XadsessionType s = doc.getXadsession();
    return (null != s && null != s.getDriver()
            && s.getDriver() == DriverType.HDFS);
  }

  /**
   * Query whether the table is external by inspecting the isExternal field of
   * the xadsession; true if unset.
   *
   * @param s the <code>xadsession</code> portion of the XML document
   *
   * @return whether the external table option is specified.
   */
  public static boolean isExternal(XadsessionType s) {
    // Unboxes the stored Boolean; an unset value counts as external. A null s throws
    // NullPointerException.
    if (null != s.isExternal) {
      return s.isExternal;
    } else {
      return true;
    }
  }

  /**
   * Query whether the table is partitioned by inspecting the isPartitioned field of
   * the xadsession; false if unset.
   *
   * @param s the <code>xadsession</code> portion of the XML document
   *
   * @return whether the <code>partitioned</code> table option is specified.
   */
  public static boolean isPartitionedExternal(XadsessionType s) {
    // An unset value counts as not partitioned, the opposite default from isExternal.
    if (null != s.isPartitioned) {
      return s.isPartitioned;
    } else {
      return false;
    }
  }

  /** The data mode indicating Data Pump format. */
  public static final int SESSION_DATAMODE_DATAPUMP = 1;

  /** The data mode indicating plain text format. */
  public static final int SESSION_DATAMODE_TEXT = 2;

  /** The data mode indicating an invalid data mode. */
  public static final int SESSION_DATAMODE_INVALID = 0;

   /**
   * Query the xadsession for the data mode
   *
   * @return the data mode or 0 if invalid.
   */

  public static int getDataMode( XadsessionType s)
  {
    int dataMode;
    try {
      // A null dataMode makes Integer.valueOf throw NumberFormatException, not
      // NullPointerException. The NullPointerException branch is reached when s itself is null.
      dataMode = Integer.valueOf(s.dataMode);
      if((SESSION_DATAMODE_DATAPUMP != dataMode)
         && (SESSION_DATAMODE_TEXT != dataMode) ) {
        // Any number other than the Data Pump or text mode collapses to the invalid mode 0, so
        // callers only ever see 0, 1 or 2.
        dataMode = SESSION_DATAMODE_INVALID;
      }
    } catch (NullPointerException ne) { // no xadsession
      if (LOG.isDebugEnabled()) {
        LOG.debug(HSqlMessage.getString(MSG.XADDOC_INVALID_VALUE,
          "/xaddoc/xadsession", "null"));
      }
      dataMode = SESSION_DATAMODE_INVALID;
    }
    catch (NumberFormatException nfe) { // not  set to a number
      if (LOG.isDebugEnabled()) {
        LOG.debug(HSqlMessage.getString(MSG.XADDOC_INVALID_VALUE,
          "/xaddoc/xadsession/DataMode", s.dataMode + ""));
      }
      dataMode = SESSION_DATAMODE_INVALID;
    }
    return dataMode;
  }
  /**
   * Return the XadtableType.RefColList from the
   * specified table, so the table may be parsed and its refCols enumerated.
   * If no refCols are referenced, then return null.
   *
   * @param table table from which to return the refcol list.
   *
   * @return reference to the XadtableType.RefColList.  If no referenced columns
   *         then return null.
   */
  public static XadtableType.RefColList getRefColList(XadtableType table)
  {
    // A list that is absent, has no refCol list, or has an empty one all come back as null, so a
    // non-null result always has at least one column.
    XadtableType.RefColList result = table.getRefColList();
    if(null != result) {
      List<?> colRefs = result.getRefCol();
      if(null != colRefs) {
         if(colRefs.isEmpty()) {
          result = null;
        }
      } else {
        result = null;
      }
    }
    return result;
  }

  /**
   * Constructs a Map that maps column names to ColType objects.
   *
   * @param docColList A reference to
   *        {@link ColListType}.
   *
   * @return A populated Map that maps column names to ColType
   *         objects.
   */
  public static Map<String, ColType>
  getColNameMap(ColListType docColList)
  {
    Map<String, ColType> colNameMap =
      new HashMap<String, ColType>();
    for (ColType col: docColList.getCol()) {
      // Duplicate column names keep the last ColType; a null docColList throws
      // NullPointerException.
      colNameMap.put(col.getName(), col);
    }
    return colNameMap;
  }

  /**
   * Attempt to get the filter set from the xaddoc.
   * @param doc the xaddoc doc to search
   * @return the opndef, or null if there is no filter or no optopv tag
   * @throws JXADException declared only
   */
  public static Opndef getFilters(XaddocType doc) throws JXADException
  {
    // A null doc throws NullPointerException; a missing filter element or missing optopv both give
    // null.
    FilterPredicateType filterType = doc.getXadFilterPredicates();
    if(null == filterType) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("filterType=null");
      }
      return null;
    }
    Opndef topOpn = filterType.getOptopv();
    if(null == topOpn) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("topOpn=null");
      }
    
      return null;
    }
    return topOpn;
  }
  
  /**
   * isPartitionPruningEnabled -partition pruning is enabled by default
   * @param params the access parameters
   * @return True if partition pruning (if supported for the data source) is enabled
   * @throws JXADException
   */
  public static boolean isPartitionPruningEnabled(Properties params) throws JXADException
  {
    try {
      // Any failure, including an invalid boolean value, is wrapped in a JXADException, so callers
      // see a checked error rather than BooleanParseException.
      return (caseInsensitiveGetBoolean(params, PPR_ACCESS_PARAM, true, false));
    } catch (Exception e) {
      throw new JXADException(JXADException.CODE.XADDOC, MSG.GENERAL,
        "error getting params",  e);
    }
  }

  /**
   * isPredPushDownEnabled - predicate pushdown is enabled by default
   * @param params the access parameters
   * @return True if predicate pushdown (if supported for the data source) is enabled
   * @throws JXADException
   */
  public static boolean isPredPushDownEnabled(Properties params) throws JXADException
  {
    try {
      return (caseInsensitiveGetBoolean(params, PPD_ACCESS_PARAM, true, false));
    } catch (Exception e) {
      throw new JXADException(JXADException.CODE.XADDOC, MSG.GENERAL,
        "error getting params",  e);
    }
  }

  /**
   * Determine if PPD force fetch is enabled
   * Default value is false.
   * @param params the access parameters
   * @return True if PPD force fetch (if supported for the data source) is enabled
   * @throws JXADException
   */
  public static boolean isPPDForceFetchEnabled(Properties params) throws JXADException
  {
    try {
      return (caseInsensitiveGetBoolean(params, PPD_FORCE_FETCH_ACCESS_PARAM, false, false));
    } catch (Exception e) {
      throw new JXADException(JXADException.CODE.XADDOC, MSG.GENERAL,
        "error getting params",  e);
    }
  }

    /**
   * Create & fill a org.w3c.dom.Document by parsing a byte array.
   *
   * @return a org.w3c.dom.Document
   * @throws SAXException if XML parse error
   * @throws IOException if can't read from xaddocStream
   * @throws ParserConfigurationException if it happens
   */
  public static Document getDomDocument(byte[] xaddocbytes)
      throws SAXException, IOException, ParserConfigurationException
  {
    if(null == xaddocbytes) {
      throw new IllegalArgumentException("null doc");
    }
    // The per-thread hardened factory is used, so DOM parsing runs without doctype declarations or
    // external entities where the parser supports those settings.
    DocumentBuilderFactory dbFactory = getDocumentBuilderFactory();
    // try-with-resources closes the byte stream even if parsing throws.
    try (InputStream xaddocStream = new ByteArrayInputStream(xaddocbytes)) {
      // A new DocumentBuilder is made per call, since builders are not shared across parses.
      DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
      return docBuilder.parse(xaddocStream);
    }
  }

  /*
   * access parameter names
   */
  public static final String EXPDIR_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "expanddir";
  public static final String CLASS_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "class";
  public static final String MAXLEN_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "maxlen";
  public static final String DATEMASK_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "datemask";
  public static final String COLMAP_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "colmap";
  public static final String OVERFLOW_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "overflow";
  public static final String ERROROPT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "erroropt";
  public static final String TABLENAME_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "tablename";
  public static final String FIELDS_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "fields";
  public static final String ROWFORMAT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "rowformat";
  public static final String FILEFORMAT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "fileformat";
  public static final String TBLPROPERTIES_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "tblproperties";
  public static final String FIELDCOUNT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "fieldcount";
  /** partition pruning switch */
  public static final String PPR_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "ppr";
  /** predicate pushdown switch */
  public static final String PPD_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "ppd";
  /** predicate pushdown force fetch switch */
  public static final String PPD_FORCE_FETCH_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "ppd.forcefetch";
  public static final String SERDE_CACHE_PROP_ENABLED = ORA_ACCESS_PARAM_PREFIX + "serdepropcache";

  public static final String TEST_HOSTS = ORA_ACCESS_PARAM_PREFIX + "test.hosts";
  /**
   * partition batch access parameter
   */
  public static final String PART_BATCH_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "partbatch";

  /**
   * HIVE REQUEST SPLIT MDF_MAX_DOP (Maximum degree of parallelism)
   * This access parameter specifies the maximum degree of parallelism for MDF service
   */
   public static final String MDF_MAX_DOP_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "mdfdop";

  /**
   * HIVE REQUEST SPLIT SF_MAX_DOP (Maximum degree of parallelism)
   * This access parameter specifies the maximum degree of parallelism for SF service
   */
   public static final String SF_MAX_DOP_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "sfdop";

  /**
   * For HBaseSerde: whether to check the column mapping for a binary key mapping.
   */
   public static final String HBASE_BINARY_KEY_CHECK_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "hbase.binarykeycheck";

   /**
    * Determines whether partition pruning filters generated by Hive will be
    * validated.
    */
    public static final String PPR_FILTER_VALIDATE_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "validatepprfilters";

    /**
    * Determines whether splits are validated.
    */
    public static final String VALIDATE_SPLITS_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "validate_splits";

    /**
    * Default field count.
    */
    public final static int DEFAULT_FIELD_COUNT = 100;

    /**
     * Maximum field count.
     */
     public final static int MAX_FIELD_COUNT = 1000;

    /**
     * This indicates what to do if the default hive partition is seen.
     * There are 3 options: ERROR, IGNORE or REPLACE
     */
    public final static String HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM =
            ORA_ACCESS_PARAM_PREFIX + "hive.defaultPartition.handling";

    /**
    * Values for {@value XadUtils#HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM} access parameter.
    */
    public static enum HIVE_DEFAULT_PARTITION_HANDLING {
      ERROR, IGNORE, REPLACE;
    }
    /**
    * Default value for {@value XadUtils#HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM} access parameter
    */
    public final static HIVE_DEFAULT_PARTITION_HANDLING DEFAULT_HIVE_DEFAULTPART_HANDLING =
                          HIVE_DEFAULT_PARTITION_HANDLING.REPLACE;
   /**
   * Extract the value of hive.defaultPartition.handling.
   * @param params the access parameters
   * @return if not found, the default value
   * @throws JXADException if the value is invalid
   */
  public static HIVE_DEFAULT_PARTITION_HANDLING
         getHiveDefaultPartitionHandling(Properties params)
         throws JXADException
  {
    String value = params.getProperty(HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM);
    if(null == value) {
      return DEFAULT_HIVE_DEFAULTPART_HANDLING;
    }
    // otherwise parse.
    try {
      // Surrounding whitespace and letter case are ignored, so " ignore " becomes IGNORE; any
      // other text raises JXADException naming the parameter and value.
      return HIVE_DEFAULT_PARTITION_HANDLING.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException iae) {
      throw new JXADException(JXADException.CODE.XADDOC, iae,
        MSG.GENERIC_INVALID_VALUE,
        HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM, value);
    }
  }
    /**
    * Switch to control whether OSCH optimizations
    * should be used.
    */
  public static final String PERF_STRICT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "perf.strict";
  /**
   * Default PERF_STRICT flag is {@value }.
   */
  public final static boolean DEFAULT_PERF_STRICT = false;

  /**
   * Should we disable optimizations if files are dp files
   */
  public static final String JXAD_DPFILE_OPT_ACCESS_PARAM =  ORA_ACCESS_PARAM_PREFIX + "jxad.dpFileOptimization";
  public static final boolean DEFAULT_JXAD_DPFILE_OPT  = true;

  /**
   * Should Oracle Parquet readers be used instead of the Hive reader
   */
  public static final String PARQUET_OPTION = ORA_ACCESS_PARAM_PREFIX + "useOracleParquet";
  public static final boolean DEF_PARQUET_OPT = true;

  /**
   * Should OEP Oracle NUMBER support be used
   */
  public static final String OEP_ONS_OPTION = ORA_ACCESS_PARAM_PREFIX + "useOEPOracleNumberSupport";
  public static final boolean DEF_OEP_ONS_OPT = true;

  /**
   * Return whether OSCH PPD, PPR and other optimizations
   * should be disabled
   *
   * @param params access params
   * @return true if PPD, PPR and other optimizations should be disabled.
   */
  public static boolean isPerformanceModeStrict(Properties params)
  {
    // Invalid values fall back to the default here instead of throwing.
    return (caseInsensitiveGetBoolean(params,  PERF_STRICT_ACCESS_PARAM, DEFAULT_PERF_STRICT, true));
  }
  /**
   * if the session detects a dp file
   * should we disable ppr, ppd etc
   *
   * @param params access params
   * @return if dp optimization disabling should be done
   */
  public static boolean isDpFileOptimizationAllowed(Properties params)
  {
    return (caseInsensitiveGetBoolean(params,  JXAD_DPFILE_OPT_ACCESS_PARAM, DEFAULT_JXAD_DPFILE_OPT,true));
  }

   /**
  * Check whether Oracle optimized parquet readers should be used
  * @param flags - xadflags from the job configuration
  * @param params - access parameters
  * @return true if Oracle parquet readers should be used
  */
   public static boolean isOracleParquetOptimizationAllowed (Properties flags, Properties params) {
    // The job-configuration flags take precedence: the access-parameter value, or its default, is
    // used only when the flag is absent or invalid. For example, a flag of "false" with an access
    // parameter of "true" yields false.
    return (caseInsensitiveGetBoolean(flags,  PARQUET_OPTION ,
                caseInsensitiveGetBoolean(params, PARQUET_OPTION , DEF_PARQUET_OPT, true),
                true));
   }

   /**
   * Check whether OEP Oracle Number Support should be used
   * @param flags - xadflags from the job configuration
   * @param params - access parameters
   * @return true if OEP ONS should be used
   */
   public static boolean isOEPOraNUMBERSupportAllowed (Properties flags, Properties params) {
    // Same precedence as the Parquet option: flags first, then access parameters, then the
    // default.
    return (caseInsensitiveGetBoolean(flags,  OEP_ONS_OPTION ,
                caseInsensitiveGetBoolean(params, OEP_ONS_OPTION , DEF_OEP_ONS_OPT, true),
                true));
   }

  public static final String NOPROJCOL_ACCESS_PARAM = ORA_INT_ACCESS_PARAM_PREFIX + "noprojocol";
  public static final boolean DEFAULT_NOPROJCOL_ACCESS_PARAM = false;
  /**
   * Return the information about the projected columns
   * @param params the props that should contain the access parameters
   * @return dummy columns
   */
  public static boolean getNoProjCols(Properties params)
  {
    // Invalid values fall back to false instead of throwing.
    return (caseInsensitiveGetBoolean(params, NOPROJCOL_ACCESS_PARAM, DEFAULT_NOPROJCOL_ACCESS_PARAM, true));
  }
}
