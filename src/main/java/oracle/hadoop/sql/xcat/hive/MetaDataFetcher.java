package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.MetaDataJobPool;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobClient;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobOutput;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 *  Specialized MetadataFetcher fetches the partitions in parallel from the Hive metastore
 */
public class MetaDataFetcher
{
  private static final Log LOG = LogFactory.getLog( MetaDataFetcher.class );
  private static String POOLNAME = "HivePartitonFetcher"; // pool name

  private final String dbName;
  private final String tbName;
  private final List<String> partNames;
  private final int batchSize;
  private final int numThreads;
  private final Configuration origConf;
  private final IMetaStoreClient origClient;
  private final HiveConf origHiveConf;

  /**
   * The private constructor only copies its arguments; all argument checks happen in
   * fetchPartitions before it is called.
   */
  private MetaDataFetcher(Configuration origConf, HiveMetaStoreClient origClient,
                          HiveConf origHiveConf, String dbName, String tbName,
                          List<String> partNames, int batchSize, int numThreads)
  {
    this.dbName = dbName;
    this.tbName = tbName;
    this.origClient = origClient;
    this.origHiveConf = origHiveConf;
    this.origConf = origConf;
    this.partNames = partNames;
    this.batchSize = batchSize;
    this.numThreads = numThreads;
  }

  /**
   * Get the partitions in parallel
   * @param conf
   * @param origClient
   * @param origHiveConf
   * @param hiveTab
   * @param partNames
   * @param batchInfo
   * @return partitions
   * @throws Exception
   */
  public static List<Partition> fetchPartitions(Configuration conf,
                                                HiveMetaStoreClient origClient,
                                                HiveConf origHiveConf,
                                                Table hiveTab,
                                                List<String> partNames,
                                                BatchInfo batchInfo)
                   throws Exception
  {
    if ( null == conf )
      throw new IllegalArgumentException( "null conf" );

    if ( null == origHiveConf )
      throw new IllegalArgumentException( "null HiveConf" );

    // A null return from fetchPartitions means "no parallel result", so the caller can fall back
    // to another path; the same applies to a zero batch size or thread count.
    if ( null == partNames || partNames.isEmpty() )
      return null;

    // batchInfo is dereferenced without a null check, so it must not be null here.
    final int batchSize = batchInfo.getBatchSize();

    if ( 0 == batchSize )
      return null;

    final int numThreads = batchInfo.getNumThreads();

    if ( 0 == numThreads )
      return null;

    // hiveTab must not be null here either, since its database and table names are read directly.
    String dbName = hiveTab.getDbName();
    String tbName = hiveTab.getTableName();
    // may throw
    MetaDataFetcher mdf = new MetaDataFetcher( conf, origClient,
                                               origHiveConf, dbName, tbName,
                                               partNames, batchSize, numThreads );

    if ( LOG.isInfoEnabled() )
    {
      LOG.info( "workers (fetchPartitions) started mdf="+ mdf );
    }
    // may not throw, but may fail
    MdfJobOutput out = mdf.fetchPartitionsInParallel();

    if ( LOG.isInfoEnabled() )
    {
      LOG.info( "workers (fetchPartitions) finished mdf="+ mdf );
    }
    // null return means fetch failed
    return ( null == out ) ? null : out.getPartitions();
  }

  /**
   * get callable jobs
   * for getting partitions in parallel
   * @return callable jobsts
   */
  private List<Callable<JobResult>> getJobs()
  {                              // callbacks
    // Partition names are split into consecutive slices of batchSize. For example, 25 names with
    // batchSize 10 give the slices [0,10), [10,20) and [20,25), numbered as batches 0, 1 and 2.
    List<Callable<JobResult>> jobs = new ArrayList<Callable<JobResult>>();

    int batchNum = 0;
    int partitionsTotal = partNames.size();
    List<String> partsForRead = null;

    for ( int startPartIx = 0; startPartIx < partitionsTotal;
                startPartIx += batchSize )
    {
      int last = startPartIx + batchSize;
      if ( last > partitionsTotal )
        last = partitionsTotal;

      // subList returns a view backed by partNames, so that list must not be structurally modified
      // while the jobs run.
      partsForRead = partNames.subList( startPartIx, last );

      jobs.add( new FetchPartitionsCallable( dbName, tbName,           // db, tab
                                             origConf, origClient,
                                             origHiveConf, partsForRead, // partitions
                                             batchNum++) );
    }
    return jobs;
  }

  /**
   * trigger parallel parition fetching
   * @return merged result
   * @throws Exception
   */
  private MdfJobOutput fetchPartitionsInParallel()
           throws Exception
  {
    MetaDataJobPool pool = null;
    JobClient jc = null;

    try
    {
      pool = new MetaDataJobPool( origConf, numThreads, POOLNAME );

      // The output is sized from the total number of names, so the merged list is allocated once,
      // with room for every partition.
      jc = new JobClient( pool, new MdfJobOutput( partNames.size() ) );

      jc.submit( getJobs() );

      if ( LOG.isInfoEnabled() )
      {
        LOG.info( "workers (fetchPartitions) submitted mdf="+ this );
      }
      return (MdfJobOutput) jc.getJobOutput();
    }
    catch ( InterruptedException | CancellationException
                                 | ExecutionException ex )
    {
      if ( ex instanceof InterruptedException )
        Thread.currentThread().interrupt();   // keep the interrupt for the caller
      if ( LOG.isInfoEnabled() )
      {
        LOG.info( "ignoring Interrupted,Cancellation,Execution Exceptions return null" );
      }
      return null;
    }
    finally
    {
      // The pool is closed on every path, including the early null return and any exception.
      if ( null != pool )
        pool.close();
    }
  }

  /**
   * callables for parallel partitions
   */
  public static class FetchPartitionsCallable implements Callable<JobResult>
  {
    private final String dbName;
  	private final String tbName;
  	private final List<String> partNames;
  	private final int batchNum;
  	private final HiveConf hiveConf;
    private final IMetaStoreClient origClient;

    /**
     * caller must have already verified
     * @param dbName
     * @param tbName
     * @param config
     * @param origClient
     * @param origHiveConf
     * @param partNames
     * @param batchNum
     */
    public FetchPartitionsCallable( String dbName, String tbName,
                                    Configuration config,
                                    IMetaStoreClient origClient,
                                    HiveConf origHiveConf,
                                    List<String> partNames,
                                    int batchNum )
    {
      if ( null == config )
        throw new IllegalArgumentException( "null conf" );

      if ( null == partNames || partNames.isEmpty() )
        throw new IllegalArgumentException( "null or empty partitions list" );

      if ( null == origClient )
        throw new IllegalArgumentException( "null client" );

      if ( null == origHiveConf )
        throw new IllegalArgumentException( "null hive conf" );

      this.dbName = dbName;
      this.tbName = tbName;
      this.partNames = partNames;
      this.batchNum = batchNum;
      this.origClient = origClient;

      // Batch 0 reuses the caller's HiveConf and client. Every later batch gets its own copied
      // configuration and, in call(), a new metastore client, so threads do not share one client.
      if ( 0 == batchNum )
      {
        this.hiveConf = origHiveConf;
      }
      else
      {
        this.hiveConf =
          new HiveConf( new Configuration( config ), SessionState.class );
      }
    }

    /**
     * call to fetch partitions
     * called in a worker thread
     * @return result of partition fetch
     * @throws Exception
     */
    @Override
  	public Result call() throws Exception
    {
      Result res = new Result();
      res.batchNum = batchNum;

      // Batch 0 runs on the caller's client, which is owned elsewhere and is therefore never
      // closed here.
      IMetaStoreClient client = this.origClient;          // first partition client

      try
      {
        if ( batchNum > 0 )                               // not first
        {
          client = XCatHiveUtil.getNewHiveMetaStoreClient( hiveConf ); // new client
          if ( null == client )   // this is a server failure
            throw new IOException( "could not get the hive client" );
        }

        res.partitions=
          XCatHiveUtil.getPartitionsByNames( client, dbName, tbName, partNames);

        // Only a non-null partition list marks the job complete; checkCompletion reports false
        // otherwise.
        if ( null != res.partitions )
          res.gotPartitions = true;

        return res;
      }
      finally
      {
        // Only clients created by this callable are closed; the caller's client, used by batch 0
        // and still held here when creating the new client failed, stays open.
        if ( client != origClient )
          close( client );
      }
    }
  } // end callable for partition fetchs


  /**
   * merged output from fetching
   * partitions in parallel from
   * the metastore
   */
  public static class MdfJobOutput extends JobOutput
  {
    final int origNumParts;
    private List<Partition> partitions;

    /**
     * merge results
     * @param origNumParts number of partitions before parallel read
     */
    public MdfJobOutput( int origNumParts )
    {
      this.origNumParts = origNumParts;
    }

    /**
     * called by base
     */
    @Override
    public void reduce( List<JobResult> results )
    {
      // The base reduce runs before the merge. Results are appended in the order of the list, and
      // empty batches add nothing.
      super.reduce( results );

      ArrayList<Partition> out = new ArrayList<Partition>( origNumParts );

      for ( JobResult jr : results )
      {
        Result result = (Result) jr;

        List<Partition> list = result.getPartitions();

        // A null list from any job makes the whole merge fail.
        if ( null == list )
          throw new IllegalStateException( "null partitions" );

        if ( list.isEmpty() )
          continue;

        out.addAll( list );
      }
      partitions = out;
    }

    /**
     * return the merged list of partitions
     * @return
     */
    public List<Partition> getPartitions()
    {
      return this.partitions;
    }
  } //  end MdfJobOutput

  /**
   * result of single callable
   */
  public static class Result extends JobResult implements Comparable<Result>
  {
    private boolean gotPartitions = false;
    private List<Partition> partitions;
    private int batchNum;

    /**
     * get the partitions read from the metastore
     * @return partition list
     */
    public List<Partition> getPartitions() { return partitions; }

    @Override
    public int compareTo( Result t )
    {
      // Results are ordered by batch number, which matches their position in partNames.
      return ( this.batchNum < t.batchNum ) ? -1 :
             ( this.batchNum == t.batchNum ) ? 0 : 1;
    }

    @Override
    public boolean checkCompletion()
    {
      return gotPartitions;
    }
  } // end result

  /**
   * close the MetastoreClient.
   * @param metastoreClient an open client
   */
  private static void close( IMetaStoreClient metastoreClient )
  {
    // Close the client.
    if ( metastoreClient != null )
    {
      try
      {
        metastoreClient.close();
      }
      catch ( Exception e )
      {
        // Close failures are logged at debug level and swallowed, so cleanup can never mask the
        // job's own result.
        MetaDataFetcher.LOG.debug(
                        "MetaDataFetcher: metastore close. Ignored the error.", e );
      }
    }
  } // end close
}
