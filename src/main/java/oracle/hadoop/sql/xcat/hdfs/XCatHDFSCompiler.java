/*
 * Abstract base for compilers that turn an HDFS table's access parameters (fields, row format,
 * file format, table properties) into a Hive field schema, serde, input/output format class names
 * and property maps. The constructor copies the raw parameter strings from an XCatHdfs and checks
 * only their leading syntax. Subclasses fill the compilation fields in compile() and can call
 * verify() to cross-check them against each other and the classpath. Callers then read the results
 * through the getters, and setLocationProp adds a partition's input paths to the properties
 * returned by getSchemaProperties.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatConstants;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Extends Configured so that getConf() yields the XCatHdfs configuration, whose class loader
 * verify() uses to resolve the format and serde class names.
 */
public abstract class XCatHDFSCompiler extends Configured {

  private static final Log LOG = LogFactory.getLog(XCatHDFSCompiler.class);
  
  /**
   * verify() rejects any field whose name is longer than this many characters.
   */
  public final static int MAX_FIELD_NAME_LEN = XCatConstants.XCAT_MAX_FIELDNAME_LEN;
  
  public final static String EOL = System.getProperty("line.separator");
    
  /*
   *  hdfs parameters from create table statement.
   */
  
  protected String stmt;             // compiled create table stmt

  /**
   * When true and a row format was also given, verify() only logs an info message; nothing is
   * rejected.
   */
  protected boolean  setDefaultFileFormat;
  
  /**
   * Compared case-sensitively with "textfile" in verify(); a mismatch with a columnar, ORC,
   * Parquet or Avro serde is only logged.
   */
  protected String parFileFormat=null;   // partition property
 
  // hdfs access parameters, taken from XCatHdfs
  protected String  xFields;
  protected String  xRowFormat;
  protected String  xFileFormat;
  protected String  xTblProperties;
  protected List<String> xLocations;
  protected String  defaultFileFormat;
  
  // compilation properties (set by subclasses)
  protected List<FieldSchema> fieldSchema;
  protected String serdeName;
  protected String infmName;
  protected String outfmName;
  protected String fieldsTerminatedBy;
  protected String fieldsEscapedBy;
  protected String collectionItemsTerminatedBy;
  protected String mapKeysTerminatedBy;
  protected String linesTerminatedBy;
  protected String nullFormat;
  protected String serializationFormat;
  protected Map<String, String> tblProps;
  protected Map<String, String> serdeProps;
  protected String colNames;
  protected String colTypes;
  protected Properties schemaProperties;
  
  /**
   * Reads the getters of an XCatHdfs whose initXCatHdfs has already trimmed the strings;
   * xLocations and defaultFileFormat are not set here.
   */
  public XCatHDFSCompiler(XCatHdfs xCatHdfs) throws XCatException { 
      super(xCatHdfs.getConf());
    
    xFields = xCatHdfs.getFields();
    xRowFormat = xCatHdfs.getRowFormat();
    xFileFormat = xCatHdfs.getFileFormat();
    xTblProperties = xCatHdfs.getTblProperties();
    fieldSchema = null;
    tblProps = new HashMap<String, String>() ;
    serdeProps = new HashMap<String, String>() ;
    
    // Runs last, so a malformed parameter makes construction fail before compile() can run.
    verifyHdfsParams();
  }
  
  /**
   * fields cross checks
   * @throws XCatException
   */
  protected void verify() throws XCatException {
      
      
      // Each name is checked before the null checks below; a null fieldSchema skips this loop and
      // then fails on the next check.
      if (fieldSchema!=null) {
        for(FieldSchema fs : fieldSchema){
          if(fs.getName().length()>MAX_FIELD_NAME_LEN) {
            throw new XCatException(ErrorType.ERROR_FIELD_NAME_LEN,fs.getName() + " length > " + MAX_FIELD_NAME_LEN);
          }
        }
      }
      
      if (fieldSchema == null) 
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null fields");

      if (colNames == null) 
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null colNames");

      if (colTypes == null) 
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null colTypes");

      
      if (infmName==null) 
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null infmName");
          
      if (outfmName==null)
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null outfmNme");
      
      
      if (serdeName==null)
          throw new XCatException("XCatHiveCompiler:getCompiledProperties null serdeNme");
         
      // Each class is loaded by name so that a missing jar is reported as a distinct error type
      // instead of failing later when the data is read.
      try {
          getConf().getClassByName(infmName);
      } catch (ClassNotFoundException e) {
          throw new XCatException(ErrorType.ERROR_INFM_CLASS_NOT_FOUND, infmName);
      }
      
      try {
          getConf().getClassByName(outfmName);
      } catch (ClassNotFoundException e) {
          throw new XCatException(ErrorType.ERROR_OUTFM_CLASS_NOT_FOUND, outfmName);
      }

      try {
          getConf().getClassByName(serdeName); 
      } catch (ClassNotFoundException e) {
          throw new XCatException(ErrorType.ERROR_SERDE_CLASS_NOT_FOUND, serdeName);
      }
      
      
      // Only "\n" or its decimal code "10" pass silently; for example "\r" throws with
      // LazySimpleSerDe and with any other serde only logs a warning.
      if (linesTerminatedBy != null)
      {
          if (!linesTerminatedBy.equals("\n") && !linesTerminatedBy.equals("10")) // newline char and its decimal code
          {
              if (serdeName.equals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"))
                  throw new XCatException(ErrorType.ERROR_LINE_DELIM_NON_NEWLINE);
              else
                  LOG.warn("XCatHDFCompiler: LINES_TERMINATED_BY_NON_NEWLINE");
          }
      }
      
      
      if (setDefaultFileFormat) {
        if (xRowFormat != null) 
          LOG.info("default fileformat used, please verify rowformat is compatible");
      }
            
      // serdeName is non-null by this point, so the switch cannot fail on null; every case only
      // logs.
      if (parFileFormat != null) {
          if (parFileFormat.equals("textfile")) 
          switch(serdeName) {
            case "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe" :
            case "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe" :
              LOG.info("textfile fileformat and columnar serde found, please double check intent");
              break;
              
            case "org.apache.hadoop.hive.ql.io.orc.OrcSerde" :
              LOG.info("textfile fileformat and orc serde found, please double check intent");
              break;
              
            case "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe" :
              LOG.info("textfile fileformat and parquet serde found, please double check intent");
              break;
              
            case "org.apache.hadoop.hive.serde2.avro.AvroSerDe" :
              LOG.info("textfile fileformat and avro serde found, please double check intent");
              break;
          }
      }
      
  }
  
  /**
   * compile
   * compile the hdfs access parameters into schema and serde
   * information for use in xcat info and inputformat
   * @throws XCatException
   */
  public abstract void compile() throws XCatException;    
  
  public abstract Properties getSchemaProperties() throws XCatException;
  
  protected String getStmt() {
      return stmt;
  }
  
  public String getSerdeName() {
      return serdeName;
  }
  
  public String getInputFormatName() {
      return infmName;
  }
  
  public String getOutputFormatName() {
      // Returns an empty string instead of null, so XCatPartInfo never receives a null output
      // format name.
      return (outfmName!=null) ? outfmName:"";
  }
  
  protected void setOutputFormatName(String outputFormatName) {
      this.outfmName = outputFormatName;
  }
  
  public List<FieldSchema> getFieldSchema(){
      return fieldSchema;
  }
  
  public Map<String, String> getSerdeProperties() {
      return serdeProps;
  }
  
  public Map<String, String> getTblProperties() {
      return tblProps;
  }
  
  /**
   * Checks prefixes only, on already-trimmed values: "DELIMITED FIELDS TERMINATED BY ','" passes
   * because it is lowercased first, while "delimited" alone fails for lack of the trailing space.
   * The file format is not checked here.
   */
  private void verifyHdfsParams() throws XCatException
  {
    if (xFields!=null) { 
      if (!xFields.startsWith("(")) {
          throw new XCatException(ErrorType.ERROR_SYNTAX_FIELDS ,xFields);     
      }
    }
    if (xRowFormat !=null) {
      String lrf = xRowFormat.toLowerCase();
      if (!lrf.startsWith("serde ") && !lrf.startsWith("delimited ")) {
          throw new XCatException(ErrorType.ERROR_SYNTAX_ROWFORMAT ,xRowFormat);     
      }
    }
    if (xTblProperties!=null) { 
      if (!xTblProperties.startsWith("(")) {
          throw new XCatException(ErrorType.ERROR_SYNTAX_TBLPROPERTIES ,xTblProperties);     
      }
    }

  }
  
    /**
     * set the "location" property with input paths
     * 
     * @param schemaProperties
     * @param uriList
     */
    public void setLocationProp(final Properties schemaProperties, final List<String> uriList) {
        // A null or empty list leaves the properties untouched, so any earlier "location" value
        // stays.
        if ((null == uriList) || uriList.isEmpty()) {
            return;
        }

        final int size = uriList.size();
        String locationStr = null;

        // A single entry is trimmed; if it is null or blank, no property is set.
        if (1 == size) {
            final String uri = uriList.get(0);
            locationStr = (null != uri) ? uri.trim() : null;
            
            if ((null != locationStr) && locationStr.isEmpty()) {
                locationStr = null;
            }
        } else {
            // Several entries are trimmed and comma-joined, with null or blank ones skipped, so ["
            // /a ", "", "/b"] becomes "/a,/b". The capacity is only an initial sizing guess.
            final StringBuilder stringBuilder = new StringBuilder(size * 128);

            for (final String uri : uriList) {
                if((null == uri) || uri.isEmpty()) {
                    continue;
                }
                
                final String uriTrim = uri.trim();
                if (uriTrim.isEmpty()) {
                    continue;
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }

                stringBuilder.append( uriTrim);
            }
            locationStr = stringBuilder.toString();
        }

        if (null == locationStr) {
            return;
        }

        if( LOG.isDebugEnabled()) {
            LOG.debug( "location String=" + locationStr);
        }
        
        // Overwrites any existing "location" entry in the given properties.
        schemaProperties.setProperty("location", locationStr);
    }
}
