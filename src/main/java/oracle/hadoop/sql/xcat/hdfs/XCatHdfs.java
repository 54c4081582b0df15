/*
 * XCat driver for external tables stored as plain files in HDFS. The constructor reads and trims
 * four access parameters. open() records the driver, schema and table names in the Configuration,
 * rejects empty parameters, compiles them with XCatHiveCompiler and builds the table info from the
 * compiled field schema. Before getInfo, which hands this object to XCatHdfsInfo, initPartitions
 * must supply the partition inputs and open() must have created the compiler.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hive.XCatHiveCompiler;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * External table access to files in HDFS.
 *<p>
 * The access parameters fields, rowformat, fileformat and tblproperties
 * are read from the table's access parameters and compiled into
 * schema and serde information.
 */
public final class XCatHdfs extends XCat{
  
    private static final Log LOG = LogFactory.getLog(XCatHdfs.class);

    /**
     * Used by open() when the caller passes a null schema or table name.
     */
    private static final String DEFAULT_SCHEMA = "XCatHdfsSchema";
    private static final String DEFAULT_TABLE  = "XCatHdfsFile";

    private String fields;                // the type fields
    private String rowFormat;                // the rowformat (delimiting)
    private String fileFormat ;           // e.g. rcfile, sequencefile or textfile
    private String tblProperties;
    private String fieldCountString; 
    private XCatHDFSCompiler compiler;
    private List<XCatHdfsPartInput> partitions = null;
        
    
    /**
     * Keys that are absent leave the field null, which open() and the compiler treat as not given.
     * Values that are blank after trimming are kept here as empty strings and rejected in open().
     */
    private void initXCatHdfs() throws XCatException  {
       
        String fieldStr = accessParams.getProperty("com.oracle.bigdata.fields") ;
        String rowFormatStr = accessParams.getProperty("com.oracle.bigdata.rowformat") ;
        String fileFormatStr = accessParams.getProperty("com.oracle.bigdata.fileformat") ;
        String tblPropertiesStr = accessParams.getProperty("com.oracle.bigdata.tblproperties") ;
       
        if (fieldStr!=null) {
            fields = fieldStr.trim(); 
            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatHdfs ap: fields = " + fields);
            }
        }
        
        if (rowFormatStr !=null) {
            rowFormat = rowFormatStr.trim();
            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatHdfs ap: rowformat = " + rowFormat);
            }
            
        }
        
        if (fileFormatStr  !=null) {
            fileFormat = fileFormatStr.trim(); 
            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatHdfs ap: fileformat = " + fileFormat);
            }
        }
        
        if (tblPropertiesStr !=null) {
            tblProperties = tblPropertiesStr.trim(); 
            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatHdfs ap: tblProperties = " + tblProperties);
            }
        }
        
        if (fieldCountString != null) {
          fieldCountString = fieldCountString.trim();
        }
        
    }
    
  /**
   * The superclass constructor runs first because initXCatHdfs reads the accessParams it stores.
   */
  public XCatHdfs(Configuration conf, Properties clusterProperties, Properties accessParams, ClusterHosts clusterHosts) throws XCatException {
    super(conf, clusterProperties, accessParams, clusterHosts);
    
    initXCatHdfs();      // get XCatHdfs specific parameters
    
  }
    
    
  @Override  
  public void open(String schemaName, String tableName) throws XCatException, IOException {

    Configuration conf = getConf();
    
    if (conf == null)
        throw new XCatException(ErrorType.ERROR_NO_CONF);

    init();
    
    conf.set("xcat.driver", "hdfs");
    
    // The configuration keys record the effective names, including the defaults, for later readers
    // of the Configuration.
    if (schemaName == null)
      schemaName = DEFAULT_SCHEMA;
    conf.set("xcat.table.schema", schemaName);
    if (tableName == null)
      tableName = DEFAULT_TABLE;
    conf.set("xcat.table.name", tableName);
   
    
    // configure in the rcfile serde, if defined on the compute cluster.
    String rcserde = null;
    // Copied into the job configuration only when non-blank; a blank value logs a warning and an
    // absent one is ignored.
    rcserde = clusterProperties.getProperty("com.oracle.bigdata.conf.default.hdfs.rcfile.serde");
    if (rcserde != null) {
        rcserde = rcserde.trim();
        if (!rcserde.isEmpty()) {
            conf.set("com.oracle.bigdata.conf.default.hdfs.rcfile.serde", rcserde );
        } else {
            LOG.warn("cluster property com.oracle.bigdata.conf.default.hdfs.rcfile.serde is empty");
        }
    }
    
    
    if( LOG.isDebugEnabled()) {
        LOG.debug("XCatHdfs: schema=" + conf.get("xcat.table.schema") + "." + conf.get("xcat.table.name"));
        LOG.debug("XCatHdfs:rcSerde= " + conf.get("com.oracle.bigdata.conf.default.hdfs.rcfile.serde"));
    }
              

    // Null means the parameter was not given and is allowed. An empty value, which includes
    // whitespace-only input after trimming, is an error.
    if (fields!=null) {
      if (fields.isEmpty()) throw new XCatException(ErrorType.ERROR_EMPTY_FIELDS);
    }
    

    if (rowFormat !=null) {
      if (rowFormat.isEmpty()) throw new XCatException(ErrorType.ERROR_EMPTY_ROWFORMAT);
    }

    if (fileFormat !=null) {
      if (fileFormat.isEmpty()) throw new XCatException(ErrorType.ERROR_EMPTY_FILEFORMAT);
    }

    if (tblProperties !=null) {
      if (tblProperties.isEmpty()) throw new XCatException(ErrorType.ERROR_EMPTY_TBLPROPERTIES);
    }

    // The compiler's constructor reads this object's getters and checks syntax, so the empty
    // checks above must run first; compile() must then fill the field schema that the next step
    // reads.
    this.compiler = new XCatHiveCompiler(this);
    compiler.compile();
    XCatSchema dataSchema =
        new XCatSchema(XCatHiveUtil.getXCatFieldSchemaList(compiler.getFieldSchema()));
    XCatSchema partColumnSchema = XCatHiveUtil.getPartitionColumns(null);
    this.tInfo = new XCatTableInfo("hdfs", "hdfsfile", "hdfs", "EXTERNAL", dataSchema, partColumnSchema);
  }
  
  
  
  @Override
  public void close() {
    // After close, getCompiler() returns null, so getInfo needs a new open() first.
    compiler = null;
  }
  
  public XCatHDFSCompiler getCompiler() { 
    return compiler;
  }
  
  public String getFields() { 
    return fields;
  }
  
  public String getRowFormat() {
      return rowFormat;
  }
  
  public String getFileFormat() {
      return fileFormat;
  }

  public String getTblProperties() {
      return tblProperties;
  }
  
  public String getFieldCountString() { 
    return fieldCountString ;
  }
  
    @Override
    public XCatInfo getInfo() throws XCatException {
        // Any failure while building the info, including a missing partition list, is wrapped as
        // ERROR_GET_HDFS_INFO.
        XCatHdfsInfo info = new XCatHdfsInfo(getSchemaName(), getTableName());

        try {
            info.getInfo(this);
        } catch (Exception ex) {
            throw new XCatException(ErrorType.ERROR_GET_HDFS_INFO, ex);
        }
        return info;
    }
    
    public List<XCatHdfsPartInput>  getPartitions()
    {
        return partitions;
    }
    
    /**
     * Uses the iterator to remove entries in place: inputs with no location or a blank one are
     * dropped, more than one location throws, and a single location is replaced by its trimmed
     * form. The list and each location list must therefore be modifiable. If nothing is left, for
     * example for [" "], it throws ERROR_EMPTY_LOCATION.
     */
    private static void verifyAndTrimUriList(final List<XCatHdfsPartInput> partitions) throws XCatException
    {
        final Iterator<XCatHdfsPartInput> partInputIter = partitions.iterator();
        while (partInputIter.hasNext()) {
            final XCatHdfsPartInput partInput = partInputIter.next();
            final List<String> uriList = partInput.getLocation();

            if (uriList.isEmpty()) {
                partInputIter.remove();
                LOG.debug("remove empty partition-1");
                continue;
            } else if (uriList.size() > 1) {
                throw new XCatException("more than one location present");
            } else {
                final String uri = uriList.get(0);
                final String uriTrim = ((uri != null) && (!uri.trim().isEmpty())) ? uri.trim() : null;

                if (null == uriTrim) {
                    partInputIter.remove();
                    LOG.debug("remove empty partition-2");
                    continue;
                } else {
                    // set trimmed URI;
                    uriList.set(0, uriTrim);
                    continue;
                }
            }
        }
        
        if (partitions.isEmpty()) {
            throw new XCatException(ErrorType.ERROR_EMPTY_LOCATION);
        }
    }
  
    /**
     * The list is checked and trimmed in place, then stored as the same object, so the caller's
     * list reflects the pruning.
     */
    public void initPartitions(final List<XCatHdfsPartInput> partitions) throws XCatException
    {
        if((null == partitions) || partitions.isEmpty()) {
            throw new XCatException(ErrorType.ERROR_EMPTY_LOCATION);
        }

        XCatHdfs.verifyAndTrimUriList(partitions);
        this.partitions = partitions;
    }

}
