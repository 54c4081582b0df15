package oracle.hadoop.sql.xcat;

import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 * XCat - Extensible Open Catalog
 * <p/>
 * Implements integration point for custom catalogs. These can be hive,
 * HBase, or anything else, as long as the subclasses provide the right converter
 * classes for the given catalog
 * Similarly the Common XCat layer can provide generic functionality with which the
 * different readers use by default, ensuring a consistent look and feel.
 */

public abstract class XCat extends Configured {

  /**
   * logging interface
   */
  private static final Log LOG = LogFactory.getLog(XCat.class);

  protected final Properties clusterProperties;
  /**
   * The generic access parms.
   */
  protected final Properties accessParams;

  /**
   * XCatTableInfo, shared by derived class.
   */
  protected XCatTableInfo tInfo;

  /**
   * Connection info to navigate given cluster.
   */
  protected final ClusterHosts clusterHosts;

  protected XCat(Configuration config, Properties accessParams,
                 Properties props, ClusterHosts clusterHosts) {
    super(config);
    // Null arguments become empty defaults, so these fields are never null.
    this.clusterProperties = null != props ? props : new Properties();
    this.accessParams = null != accessParams ? accessParams : new Properties();
    this.clusterHosts = null != clusterHosts ? clusterHosts : new ClusterHosts();
  }

  /**
   * Get the access parameter information. Note: can contain credentials.
   *
   * @return xclient access parameters
   */
  public Properties getAccessParameters() {
    return this.accessParams;
  }

  /**
   * Get the cluster properties.
   *
   * @return xclient cluster properties.
   */
  public Properties getClusterProperties() {
    return this.clusterProperties;
  }

  /**
   * Open a connection and prepare to query the source
   *
   * @param catalog    catalog specifier
   * @param schemaName optional schema name holding the table
   * @throws Exception on open error in derived class
   */
  public abstract void open(String catalog, String schemaName) throws Exception;

  /**
   * Close any connections and free any source specific resources
   */
  public abstract void close();

  /**
   * Get the full source schema, including children (if any),
   * datatypes, and implicit fields.
   *
   * @return XCatInfo holding the information/
   * @throws Exception on error in derived class
   */
  public abstract XCatInfo getInfo() throws Exception;

  /**
   * Get the table name to read from/write to.
   *
   * @return table name without the schema.
   */
  public String getTableName() {
    return getConf().get("xcat.table.name");
  }

  /**
   * Get the schema name to read from/write to.
   *
   * @return schema name
   */
  public String getSchemaName() {
    return getConf().get("xcat.table.schema");
  }

  /**
   * Returns driver type
   *
   * @return driver type
   */
  public String getDriverType() {
    return getConf().get("xcat.driver");
  }

  /**
   * Initialize from configuration
   * <p/>
   * This shared logic reads the common parameters for all drivers from
   * the accessParams and/or the clusterProperties and stores them in the configuration.
   * <p/>
   * Current parameters as;
   * <p/>
   * com.oracle.bigdata.conf.default.splits.getblock : Do getBlockLocations on each split on split planning.
   * <p/>
   * com.oracle.bigdata.conf.default.splits.reorder : Do reorderblock on the splits on split planning.
   * <p/>
   * com.oracle.bigdata.conf.default.splits.random : Do random split ordering on split planning.
   * <p/>
   * com.oracle.bigdata.serdepropcache : Do caching of serde properties.
   * <p/>
   * com.oracle.bigdata.conf.default.pushprojections : Push the projections down.
   * <p/>
   */
  protected void init() throws XCatException {
    // getConf can be null because Configured accepts a null configuration in the constructor.
    Configuration conf = getConf();
    if (null == conf) {
      throw new XCatException(ErrorType.ERROR_NO_CONF);
    }

    try {
      String clusterPropertyName = "com.oracle.bigdata.validate_splits";
      // Either source enabling validation turns it on; accessParams is checked only when the
      // cluster property is false or absent.
      boolean needsValidate = XadUtils.caseInsensitiveGetBoolean(clusterProperties,
        clusterPropertyName, false, false);

      if (!needsValidate) {
        needsValidate = XadUtils.caseInsensitiveGetBoolean(accessParams,
          clusterPropertyName, false, false);
      }

      conf.setBoolean(clusterPropertyName, needsValidate);

      if (LOG.isDebugEnabled()) {
        // Logs at info level although gated by the debug check, so it appears only when debug is
        // enabled.
        LOG.info("access param " + clusterPropertyName + " is " + needsValidate);
      }

      // The test hosts value is copied only when present, so any existing conf value is otherwise
      // left unchanged.
      String validateHosts =
        accessParams.getProperty("com.oracle.bigdata.test.hosts");
      if (null != validateHosts) {
        conf.set("com.oracle.bigdata.test.hosts", validateHosts);

        if (LOG.isDebugEnabled()) {
          LOG.debug("access param " +
            "com.oracle.bigdata.test.hosts" + "=" + validateHosts);
        }
      }

      String propertyName = "com.oracle.bigdata.conf.default.splits.reorder";
      // Reorder, random, getblock and pushprojections come only from clusterProperties; access
      // params cannot override them.
      boolean isReorder = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName, true, false);
      if (LOG.isDebugEnabled()) {
        LOG.debug("cluster property " + propertyName + " is " + isReorder);
      }
      conf.setBoolean(propertyName, isReorder);

      propertyName = "com.oracle.bigdata.conf.default.splits.random";
      boolean isRandom = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName, false, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("cluster property (false by default) " + propertyName + " is " + isRandom);
      }
      conf.setBoolean(propertyName, isRandom);


      propertyName = "com.oracle.bigdata.hbase.binarykeycheck";
      // Binary key check, expanddir and PPR filter validation come only from accessParams.
      boolean binaryKeyCheck = XadUtils.caseInsensitiveGetBoolean(
        accessParams, propertyName, true, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("access param " + propertyName +
          " is " + binaryKeyCheck);
      }
      conf.setBoolean(propertyName,
        binaryKeyCheck);

      propertyName = "com.oracle.bigdata.expanddir";
      boolean expand_outputdir = XadUtils.caseInsensitiveGetBoolean(
        accessParams, propertyName, false, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("access param " + propertyName + " is " + expand_outputdir);
      }
      conf.setBoolean(propertyName, expand_outputdir);

      propertyName = "com.oracle.bigdata.conf.default.splits.getblock";
      boolean isGetBlock = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName, true, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("cluster property " + propertyName + " is " + isGetBlock);
      }
      conf.setBoolean(propertyName, isGetBlock);

      propertyName = "com.oracle.bigdata.validatepprfilters";
      boolean validatePPRFilters =
        XadUtils.caseInsensitiveGetBoolean(
          accessParams, propertyName
          , false, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("access param " + propertyName + " is " + validatePPRFilters);
      }
      conf.setBoolean(propertyName, validatePPRFilters);

      propertyName = "com.oracle.bigdata.conf.default.pushprojections";
      boolean isPushProjections = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName, true, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("cluster property " + propertyName + " is " + isPushProjections);
      }
      conf.setBoolean(propertyName, isPushProjections);

      propertyName = "com.oracle.bigdata.conf.default.serdepropcacheenabled";
      boolean enableSerDePropCache = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName, true, false);
      if (LOG.isInfoEnabled()) {
        LOG.info("cluster property " + propertyName + " is " + enableSerDePropCache);
      }

      // An access param can only turn the cache off: it is consulted only when the cluster
      // property allows it, and its default is true.
      if (enableSerDePropCache) {
        enableSerDePropCache = XadUtils.caseInsensitiveGetBoolean(
          accessParams, "com.oracle.bigdata.serdepropcache", true, false);

        if (LOG.isInfoEnabled()) {
          LOG.info("access param " + "com.oracle.bigdata.serdepropcache" + " is " + enableSerDePropCache);
        }
      }

      // Stored under the cluster property name, not the access param name.
      conf.setBoolean(propertyName, enableSerDePropCache);

      // Query the cluster property and allow partitions to be distributed workers by default
      propertyName = "com.oracle.bigdata.partbatch";
      boolean enableWorkerPartDistribution = XadUtils.caseInsensitiveGetBoolean(
        clusterProperties, propertyName,
        true, false);

      // if the cluster property wants to distribute the partitions to workers
      // process the access property if present and let the access property override
      // the default and cluster property directive
      if (enableWorkerPartDistribution) {
        // Both sources default to true, so distribution is on unless either sets it false; the
        // access param cannot enable it when the cluster disabled it.
        enableWorkerPartDistribution = XadUtils.caseInsensitiveGetBoolean(
          accessParams, propertyName, true, false);
      }

      // Store the value reported by the cluster property and access property
      // to inform worker tasks of behavior the client wants in regards to partition distribution
      conf.setBoolean(propertyName, enableWorkerPartDistribution);

      if (LOG.isInfoEnabled()) {
        LOG.info("access param " + propertyName
          + " is " + enableWorkerPartDistribution);
      }

      // Client work distribution is enabled, copy the user supplied
      // dop access params into the configuration
      if (enableWorkerPartDistribution) {
        // The DOP hints are copied only when distribution is enabled, so disabled distribution
        // leaves any existing conf values unchanged.
        propertyName = "com.oracle.bigdata.mdfdop";
        String propertyValue = accessParams.getProperty(propertyName);
        if (null != propertyValue) {
          conf.set(propertyName, propertyValue);
        }
        propertyName = "com.oracle.bigdata.sfdop";
        propertyValue = accessParams.getProperty(propertyName);
        if (null != propertyValue) {
          conf.set(propertyName, propertyValue);
        }
      }

    } catch (Exception e) {
      // Wrap with an xcatexception
      throw new XCatException("Error getting parms", e);
    }
  }

  /**
   * Get the table context
   *
   * @return table context
   */
  public XCatTableInfo getTableInfo() {
    return tInfo;
  }


  /**
   * Get the cluster context
   *
   * @return cluster context
   */
  public ClusterHosts getClusterHosts() {
    return clusterHosts;
  }

}
// End XCat.java
