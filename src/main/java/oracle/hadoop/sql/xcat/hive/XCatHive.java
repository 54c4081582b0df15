package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.thrift.TException;

/**
 * XCatHive is the metadata for a Hive source.
 *
 */
public final class XCatHive extends XCat
{
  private static final Log LOG = LogFactory.getLog( XCatHive.class );
  static final EnumSet<TableType> SUPPORTED_HIVE_TABLE_TYPES =
    EnumSet.of( TableType.MANAGED_TABLE, TableType.EXTERNAL_TABLE );

  private HiveConf hiveConf;
  private HiveMetaStoreClient hmc;
  private Table table;
  private org.apache.hadoop.hive.metastore.api.Table tTable;
  // partitions retrieved from metadata
  private List<Partition> partitions = null;
  private int petStartPartNum = 0;

  /**
   * construct with only a configuration
   * @param conf hive configuration
   */
  public XCatHive( Configuration conf )
  {
    this( conf, null, null, null );
  }

  /**
   * construct with XML config objects
   * @param conf hadoop configuration
   * @param storageDescriptionProps storage description properties
   * @param accessDescriptionProps access description properties
   * @param clusterHosts target cluster for use
   */
  public XCatHive( Configuration conf, Properties storageDescriptionProps,
                   Properties accessDescriptionProps,
                   ClusterHosts clusterHosts )
  {
    super( conf, storageDescriptionProps, accessDescriptionProps,
           clusterHosts );
  }

  /**
   * construct catalog for a source from XML configuration
   * @param conf
   * @param storageDescriptionProps
   * @param accessDescriptionProps
   */
  public XCatHive( Configuration conf, Properties storageDescriptionProps,
                   Properties accessDescriptionProps )
  {
    this( conf, storageDescriptionProps, accessDescriptionProps, null );
  }

  /**
   * get start partition number
    * @return Returns the petStartPartNum.
   */
  public int getPetStartPartNum()
  {
    return petStartPartNum;
  }

  /**
   * set the starting partition number
   * @param start The petStartPartNum to set.
   */
  public void setPetStartPartNum( int start )
  {
    petStartPartNum = start;
  }

  /**
   * @return Returns the hiveConf.
   */
  public HiveConf getHiveConf()
  {
    return hiveConf;
  }

  /**
   * getter
   * @return Returns the hive meta store client.
   */
  public HiveMetaStoreClient getHiveMetaStoreClient()
  {
    return hmc;
  }

  /**
   * open the XCat source and validate
   * @param schemaName normally database name
   * @param tableName user table indicated to SQL adapter
   * @throws XCatException invalid configuration
   * @throws MetaException problem reading the Metadata
   * @throws TException problem reading the metadata
   * @throws IOException problem with connection
   */
  @Override
  public void open( String schemaName, String tableName )
  throws XCatException, MetaException, TException, IOException
  {
    if ( null == tableName )
      throw new XCatException( ErrorType.ERROR_NO_TABLE_NAME );

    // A null schema defaults to the Hive database named "default".
    if ( null == schemaName )
      schemaName = "default";

    if ( LOG.isDebugEnabled() )
      LOG.debug( "XCatHive.open: table=" + schemaName + "." + tableName );

    Configuration conf = getConf();

    // Both the configuration check and the conf.set calls below require getConf to be non-null.
    if ( conf == null )
      throw new XCatException( ErrorType.ERROR_NO_CONF );

    // initialization of XCatSource
    init();
    // driver is mandatory
    conf.set( "xcat.driver", "hive" );
    // db and table names
    conf.set( "xcat.table.schema", schemaName );
    conf.set( "xcat.table.name", tableName );
    // create HMC
    if ( hmc != null )
    {
      LOG.debug( "XCatHive.open: hmc was not null, closing" );
      close();
    }
    // hiveConf is kept after open, because initPartitions reconnects using it.
    hiveConf = new HiveConf( conf, SessionState.class );

    LOG.debug( "XCatHive.open: connecting to the hive metastore..." );
    hmc = XCatHiveUtil.getNewHMC( conf, hiveConf );
    LOG.debug( "XCatHive.open: connect succeeded" );

    try
    {                                        // need to translate NSU to MetaException
      // throws MetaException, TException
      table = XCatHive.getTable( hmc, schemaName, tableName );
    }
    catch ( NoSuchObjectException nsoe )
    {                                        // mirror HMS error
      // A missing table is reported as a MetaException, matching the errors other metastore
      // failures produce.
      throw new MetaException( "hive table " +
                               schemaName + "." +
                               tableName +
                               " does not exist" );
    }

    if ( null == table )
    { // This should never happen.
      throw new XCatException( ErrorType.ERROR_INIT );
    }

    LOG.debug( "XCatHive.open: getTable succeeded" );

    tTable = table.getTTable();

    if ( null == tTable )
    { // This should never happen.
      throw new XCatException( ErrorType.ERROR_INIT );
    }

    // check the table type
    if ( !isTableTypeSupported() )
    {
      throw new MetaException( "hive table type "+ getTableTypeString() +
                               " not suppored" );
    }

    // get table info
    tInfo    = XCatHiveUtil.valueOf( tTable );

    Map params = table.getParameters();

    // create storage handler manager
    if ( null != params )
    {
      String shClassName = (String) params.get( "storage_handler" );

      if ( shClassName != null )
      {
        shClassName = shClassName.trim();
        if ( !shClassName.isEmpty() )
        {
          if ( LOG.isDebugEnabled() )
            LOG.debug( "storageHandler name=" + shClassName );

          // configure mapping to the tInfo.SerDe class
          tInfo.initStorageHandlerMgr( shClassName, conf );
        }
      }
    }
    // close HMC
    close();
    LOG.debug( "XCatHive.open: exit" );
  }

  /**
   * close an open connection
   * only to source
   */
  @Override
  public void close()
  {
    if ( hmc != null )
    {
      LOG.debug( "XCatHive.close: disconnecting from the hive metastore..." );
      try
      {
        hmc.close();
      }
      catch ( Exception e )
      {
        LOG.debug( "XCatHive.close" +
                        " - metastore close. Ignored the error.", e );
      }
      LOG.debug( "XCatHive.close: disconnect succeeded" );
      // Clearing hmc makes close idempotent and lets open and initPartitions detect a stale
      // connection.
      hmc = null;
    }
  }

  /**
   * Access the Hive table object.
   * @return Hive table
   */
  public Table getTable()
  {
    return table;
  }

  /**
   * Access the Hive table object as a table in thrift.
   * @return Hive table in thrift
   */
  public org.apache.hadoop.hive.metastore.api.Table getTTable()
  {
    return tTable;
  }

  /**
   * ensure that this is a table or external table
   * @return true if the table is supported
   */
  private boolean isTableTypeSupported()
  {
    if ( tTable == null )
      return false;

    String tableTypeString = getTableTypeString();
    TableType tableType = getTableType( tableTypeString );

    if ( tableType == null )
      return false;

    if ( !SUPPORTED_HIVE_TABLE_TYPES.contains( tableType ) )
    {
      LOG.debug( "JXADDescribeHive:hive table type " + tableTypeString +
                      " not suppored" );
      return false;
    }

    return true;
  }

  private String getTableTypeString()
  {
    // A null thrift table yields a blank string, which valueOf rejects, so the table type counts
    // as unknown.
    return ( tTable == null ? " " : tTable.getTableType() );
  }


  private TableType getTableType( String tt )
  {
    try
    {
      // TableType.valueOf throws on an unrecognised or null name; both cases map to null here.
      return TableType.valueOf( tt );
    }
    catch ( Exception e )
    { // unknown table type
      return null;
    }
  } // end getTableType

  /**
   * get catalog info
   */
  @Override
  public XCatInfo getInfo() throws XCatException
  {
    XCatHiveInfo result = new XCatHiveInfo( getSchemaName(), getTableName() );

    try
    {
      result.getInfo( this );
      return result;
    }
    catch ( Exception e )
    {
      throw new XCatException( ErrorType.ERROR_GET_HIVE_INFO, e );
    }
  } // end getInfo

/**
 * get the hive table definition from HMC
 * @param metastoreClient open connect to the MetaStore
 * @param schemaName hive database
 * @param tableName hive table
 * @return table object
 * @throws NoSuchObjectException table does not exist.
 * @throws TException try generic exception MetaException
 * @throws MetaException
 */
  private static Table getTable( HiveMetaStoreClient metastoreClient,
                                 String schemaName,
                                 String tableName )
  throws NoSuchObjectException, TException, MetaException
  {
    // throws NSOE, if table not found
    return new Table( metastoreClient.getTable( schemaName, tableName ) );
  }

  /**
   * read partitions from Hive metastore.
   * @param pruningExpr
   * partition pruning expression, null to read all partitions
   * @throws Exception
   */
  public void initPartitions( ExprNodeDesc pruningExpr )
          throws Exception
  {
    Configuration conf = getConf();

    // Unpartitioned tables get an empty list, not null, and make no metastore call. The table must
    // already have been set by open.
    if ( false == table.isPartitioned() )
    {
      partitions = new ArrayList( 0 );
      return;
    }

    // get all partitions
    if ( !conf.getBoolean( "com.oracle.bigdata.ppr", true ) )
    {
      if ( LOG.isDebugEnabled() )
        LOG.debug( "initPartitions: partition pruning is disabled" );

      pruningExpr = null;
    }

    // create HMC
    if ( hmc != null )
    {
      LOG.debug( "XCatHive.initPartitions: hmc was not null, closing" );
      close();
    }
    LOG.debug( "XCatHive.initPartitions: connecting to the hive metastore..." );
    hmc = XCatHiveUtil.getNewHMC( conf, hiveConf );
    LOG.debug( "XCatHive.initPartitions: connect succeeded" );

    String schemaName = table.getDbName();
    String tableName = table.getTableName();

    int mdfDop = getMdfDop( conf );
    boolean tryMdf = BatchInfo.isDopInRange( mdfDop );

    // for debug
    boolean wantFilterValidation = LOG.isDebugEnabled() && ( null != pruningExpr ) && tryMdf &&
                                   conf.getBoolean( "com.oracle.bigdata.validatepprfilters", false );
    ArrayList<String> filterValPartNames = null;

    if ( wantFilterValidation )
    {
      filterValPartNames = new ArrayList<String>();

      // get the partition names after client-side filter pruning
      if ( XCatHiveUtil.getPartitionNames( conf, hiveConf, hmc,
                                    table, pruningExpr, filterValPartNames ) )
      { // successfully retrieved the partition names
        LOG.debug( "will try to verify client-side pruning" );
        tryMdf = false;
      }
      else
      {
        filterValPartNames = null;
        LOG.debug( "cannot do client-side pruning validation" );
      }

    }

    // try parallel fetch if possible
    if ( LOG.isInfoEnabled() )
      LOG.info( "tryMdf="+ tryMdf + " mdfDop=" + mdfDop );

    if ( tryMdf )
    {
      // may be able to fetch partionsMetadata in parallel
      // may not return if fails
      if ( LOG.isInfoEnabled() )
      {
        LOG.info( "try multi-threaded fetchPartitions" );
      }

      final List<String> names = new ArrayList<String>();

      // first get the partition values (names)
      // all computation on client side
      boolean hasKnownPartNames =
        XCatHiveUtil.getPartitionNames( conf, hiveConf, hmc, table, pruningExpr, names );

      if ( LOG.isInfoEnabled() )
        LOG.info( "hasKnownPartNames=" + hasKnownPartNames );

      if ( hasKnownPartNames )
      { // optimization for no parts found
        // The names were computed on the client, so an empty list is taken as meaning that no
        // partitions match. The result is then an empty list without any fetch.
        if ( names.isEmpty() )
        { // no partitions
          this.partitions = new ArrayList( 0 );
          return;
        }

        BatchInfo batchInfo = new BatchInfo( conf, names.size(), mdfDop );

        // A batch size of zero skips the parallel fetch and falls through to the serial path.
        if ( batchInfo.getBatchSize() > 0 ) // not 0, when mdf enabled
        { // wait, within MT limit
          // get partition metadata in parallel
          if ( LOG.isInfoEnabled() )
            LOG.info( "fetchPartitions started for xcat=" + this );

          partitions =
            XCatHiveUtil.fetchPartitions( conf, hmc, hiveConf, table, names,
                                          batchInfo );

          if ( LOG.isInfoEnabled() )
            LOG.info( "fetchPartitions finished for xcat=" + this );

          // A null result means the parallel fetch failed, so the code falls through and retries
          // serially.
          if ( null != partitions )
            return;                              // got the partitions
                                                 // else got null  must fetch serial
        }
      }
    }

    //
    // serialized getPartitions
    //
    if ( LOG.isInfoEnabled() )
      LOG.info( "try single-threaded fetchPartitions" );

    // A limit of (short) -1 asks the metastore for all partitions, with no maximum.
    if ( null == pruningExpr )
    {
      // all partitions
      this.partitions = hmc.listPartitions( schemaName, tableName, (short) -1 );
      if ( LOG.isInfoEnabled() )
        LOG.info( "getHivePartitions: got all partitions, number of partitions=" +
                       partitions.size() );

    }
    else
    {
      try
      {
        // prune partitions
          ArrayList<Partition> hivePartitions = new ArrayList<Partition>();
          // The cast requires the pruning expression to be a generic function node; any other node
          // type throws ClassCastException.
          byte[] exprBytes =
                          Utilities.serializeExpressionToKryo((ExprNodeGenericFuncDesc) pruningExpr);
          String defaultPartitionName =
                          HiveConf.getVar( conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME );
          boolean hasUnknownPartitions =
            hmc.listPartitionsByExpr( schemaName, tableName, exprBytes,
                                      defaultPartitionName,
                                      (short) -1, hivePartitions );
          // Log info.
          if ( LOG.isInfoEnabled() )
          {
            LOG.info( "initPartitions: hasUnknownPartitions=" + hasUnknownPartitions );
            LOG.info( "initPartitions: " +
                           "number of partitions (after pruning) =" +
                           hivePartitions.size() );
          }
          partitions = hivePartitions;

          if ( null != filterValPartNames )
          { // client-side validation
            XCatHiveUtil.validateFilteredPartitions( table, partitions,
                                                     filterValPartNames );
          }
      }
      catch ( TException te )
      {
        if ( LOG.isWarnEnabled() )
          LOG.warn( "getInfo error=" + te.getMessage() );

        // error in partition pruning.
        // Get all partitions
        if ( LOG.isDebugEnabled() )
          LOG.debug( "initPartitions: fallback to all partitions" );

        this.partitions = hmc.listPartitions( schemaName, tableName, (short) -1 );

        if ( LOG.isInfoEnabled() )
          LOG.info( "initPartitions: get all partitions, number of partitions=" +
                      partitions.size() );
      }
    }
  } // end initPartition

  /**
   * getter
   * @return Returns the partitions.
   */
  public List<Partition> getPartitions()
  {
    return partitions;
  }

  /**
   * get DOP
   * @param conf hadoop configuration
   * @return the degree of parallelism for fetching the partitions
   * metadata from the catalog, or BatchInfo.DOP_DISABLED
   */
  private static int getMdfDop( Configuration conf )
  {
    int out = BatchInfo.DOP_DISABLED;

    if ( null == conf )
      throw new IllegalArgumentException( "null conf" );

    // Batching is on by default. When it is disabled, DOP_DISABLED is returned, which makes tryMdf
    // false in the caller.
    if ( !conf.getBoolean( "com.oracle.bigdata.partbatch", true ) )
    {                                    // user wants to disable
      return out;
    }

    String mdfThreadsStr =
                   conf.get( "com.oracle.bigdata.mdfdop" );

    // If no degree of parallelism is configured, MIN_DOP is used.
    if ( null == mdfThreadsStr )
      return BatchInfo.MIN_DOP;


    try
    {
      int mdfThreads = Integer.parseInt( mdfThreadsStr );

      // Values outside the range MIN_DOP to MAX_DOP, and values that are not integers, disable the
      // parallel fetch; they are not clamped to the range.
      if ( ( mdfThreads >= BatchInfo.MIN_DOP ) &&
           ( mdfThreads <= BatchInfo.MAX_DOP ) )
        return mdfThreads;

      if ( LOG.isInfoEnabled() )
        LOG.info( "mdfDop out of allowed thread range "+
                  mdfThreads + " is not between " +
                  BatchInfo.MIN_DOP + " and " +
                  BatchInfo.MAX_DOP );
    }
    catch ( NumberFormatException ex )
    {
      if ( LOG.isInfoEnabled() )
        LOG.info( "mdfDop " + mdfThreadsStr + " is not a valid integer" );
    }
    return out;
  }
}
