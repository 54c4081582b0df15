package oracle.hadoop.sql.xcat.hdfs;

import java.io.IOException;
import java.net.URI;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.utils.HdfsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;

/**
 * HDFS Block Manager 
 * <p>
 * Provides information about HDFS allocated blocks of a path.
 */
public class XCatBlockMgr extends Configured
{
  private static final Log LOG = LogFactory.getLog(XCatBlockMgr.class);
  private DFSClient     dfsClient = null;  // dfs client connection
  private LocatedBlocks locatedBlocks = null;  // blocks associated with path
  private Path          path = null;  // current path
  private int           blkIdx = -1;  // sequential block idx
  private final TaskMetrics metrics;  // optional task metrics
  /**
   * Only a client opened here is closed by close(); a client passed in by the caller stays open.
   */
  private boolean closeDfs = false;  // true if internally opened dfs connection


  // Internal counters to report
  private long totalBlockCount=0; // total of all block counts
  private long totalPathResets=0; // number times path reset

  
  private void init(Path inputPath)
  {
    if (null == getConf() ) {
      throw new IllegalArgumentException("null Configuraiton");
    }
    if (null == inputPath ) {
      throw new IllegalArgumentException("null input path");
    }

    path = inputPath;
    locatedBlocks = null;

    // A missing client at this point means cacheHdfsBlocks will open one, so this instance takes
    // ownership of closing it.
    if (null==dfsClient) 
      closeDfs=true;
    else if (LOG.isInfoEnabled())
      LOG.info("XCatBlockMgr client dfs passed");

    cacheHdfsBlocks();
  }
  
  /**
   * Create a block manager for the input path. Opens up a DFS 
   * connection for use over multiple paths.
   * @param conf
   * @param inputPath
   */
  public XCatBlockMgr(Configuration conf, Path inputPath)
  {
    super(conf);
    if (LOG.isDebugEnabled())
      LOG.debug("dfsClient not passed to block mgr");
    metrics = null;
    init(inputPath);
  }

  /**
   * Create a block manager with a previously connected dfsClient.
   * @param inputDfsClient previously connected dfs client
   * @param conf
   * @param inputPath 
   */
  public XCatBlockMgr(DFSClient inputDfsClient, Configuration conf, Path inputPath)
  {
    super(conf);
    metrics= null;
    dfsClient = inputDfsClient;
    init(inputPath);
  }

  /**
   * Create a block manager for iterative calls.
   * @param inputDfsClient previously connected dfs client
   * @param conf
   */
  public XCatBlockMgr(DFSClient inputDfsClient, Configuration conf)
  {
    super(conf);
    if (null==inputDfsClient) {
      throw new IllegalArgumentException("null dfsClient");
    }
    if (LOG.isDebugEnabled())
      LOG.debug("dfsClient passed to block mgr");
    metrics = null;
    dfsClient = inputDfsClient;
  }

  /**
   * Create a new block manager for the input path. Opens up a 
   * DFS connection for use over multiple paths.
   * @param conf
   * @param inputPath
   * @param workMetrics optional task metrics
   */
  public XCatBlockMgr(Configuration conf, Path inputPath, TaskMetrics workMetrics)
  {
    super(conf);
    metrics = workMetrics;
    init(inputPath);
  }

  /**
   * Create a new block manager with a previously connected dfsClient.
   * @param inputDfsClient previously connected dfs client
   * @param conf
   * @param inputPath
   * @param workMetrics optional task metrics
   */
  public XCatBlockMgr(DFSClient inputDfsClient, Configuration conf, Path inputPath, TaskMetrics workMetrics)
  {
    super(conf);
    metrics = workMetrics;
    dfsClient = inputDfsClient;
    init(inputPath);
  }

  /**
   * Reads all blocks for the current path and caches them.
   */
  private void cacheHdfsBlocks ()
  {
    // Each new path restarts the sequential lookup at the first block.
    blkIdx = 0;  
    try {
      if (LOG.isDebugEnabled() && null!=metrics)
        metrics.getSubTask(TaskMetrics.TASK.SPLITINFO_BUILD)
        .startSubTask(TaskMetrics.TASK.BLOCKMGR__CACHE_BLOCKS);

      if (null == dfsClient) {
        dfsClient = dfsConnect(getConf());
      }
      if (null == dfsClient) {
        LOG.info("XCatBlockMgr: dfsClient is null");
        return;
      }
      locatedBlocks = _getLocatedBlocks();

      if (null == locatedBlocks) {
        LOG.info("XCatBlockMgr: locatedBlocks is null");
        return;
      }
      // Blocks of a file still being written are kept in locatedBlocks but not counted, and
      // lookups stay possible.
      if (locatedBlocks.isUnderConstruction()) {
        LOG.info("XCatBlockMgr: locatedBlocks isUnderConstruction");
        return;
      }

      if (0 == locatedBlocks.locatedBlockCount())
      {
        LOG.info("XCatBlockMgr: zero block count");
        return;
      }

      int blockCount = locatedBlocks.locatedBlockCount();
      totalBlockCount+= blockCount;
      
      if (LOG.isDebugEnabled() && null != path)
        LOG.debug("XCatBlockMgr blockcount=" + blockCount + " for path " + path.toString());
      
    } finally {
      
      // The metrics subtask is ended in finally so early returns and exceptions still close the
      // timing.
      if (null != metrics) {
        TaskMetrics task = metrics.getSubTask(TaskMetrics.TASK.SPLITINFO_BUILD);
        if (null != task) {
          task = task.getSubTask(TaskMetrics.TASK.BLOCKMGR__CACHE_BLOCKS);
          if (null != task) {
            JXADMetrics.endAndLog(task);
          }
        }
      }
    }
  }
  
  /**
   * Reset path for iterative calls
   * Note that reset does not remove old metrics
   * @param input
   */
  public void reset (Path input)
  {
    if (null == input ) {
      throw new IllegalArgumentException("null input path");
    }
    // Paths are compared by string, so the same file reached through a different URI form is
    // fetched again.
    if (null != path && path.toString().equals(input.toString())) {
      return;
    }
    totalPathResets+=1;
    path = input;
    locatedBlocks = null;
    cacheHdfsBlocks();
  }

  /**
   * Returns the block count of cached object
   * @param none
   * @return total block count
   */
  public int getBlockCount()
  {
    return (null!=locatedBlocks) ?  locatedBlocks.locatedBlockCount() : 0;
  }

  /**
   * Connect to HDFS and return a dfs connection.
   * @param conf
   * @return {@link DFSClient} dfs connection
   */
  public static DFSClient dfsConnect (Configuration conf)
  {
    return HdfsUtils.dfsConnect(conf);
  }

  /**
   * Close the dfs connection if it was opened internally
   */
  public void close()
  {
    // After close() the manager holds no path or blocks; a later reset would open a new
    // connection.
    if (null != dfsClient) {
      if (closeDfs) {
        path = null;
        locatedBlocks = null;
        dfsClose(dfsClient);
        dfsClient = null;
      }
    }
  }
  /**
   * Close an existing dfs connection
   * @param dfs {@link DFSClient} dfs connection
   */
  public static void dfsClose(final DFSClient dfs)
  {
    HdfsUtils.dfsClose(dfs);
  }

  /**
   * Return array of block info objects
   * @param none
   * @return {@link LocatedBlocks} block info array for current dfs and path,
   *         or null on error
   */
  private LocatedBlocks _getLocatedBlocks()
  {
    try
    {
      if (LOG.isDebugEnabled())
      {
        StringBuffer sb = new StringBuffer();
        sb.append("XCatBlockMgr getLocated Blocks:");
        sb.append(" current path=");
        sb.append(this.path);
        LOG.debug(sb.toString());
      }
      URI uri = path.toUri();  // convert hdfs style 
      // Only the URI path part is passed, dropping scheme and authority; the range from 0 to
      // Long.MAX_VALUE asks for every block of the file.
      return dfsClient.getLocatedBlocks(uri.getPath(), 0, Long.MAX_VALUE);
    }
    catch (IOException e)
    {
      if (LOG.isInfoEnabled())
      {
        StringBuffer sb = new StringBuffer();
        sb.append("XCatBlockMgr getLocatedBlocks:");
        sb.append(" error=");
        sb.append(e.getMessage());
        LOG.info(sb.toString());
      }
      // Errors are logged and turned into null so a failed lookup only disables block info instead
      // of failing the caller.
      return null;
    }
  }

  /**
   *  Find a {@link LocatedBlock} for the inputOffset.
   *   Tries first sequential cached array before doing full array search
   * @param startOffset Offset into file
   * @return {@link LocatedBlock} block info
   */
  public LocatedBlock findLocatedBlock (long startOffset)
  {
    LocatedBlock returnBlock = null;
    // no blocks: the lookup failed, or the manager was closed
    if (null == locatedBlocks) return null;

    // try sequential lookup first
    if (blkIdx>=0 && blkIdx<locatedBlocks.locatedBlockCount())
      returnBlock = findSeqLocatedBlock(startOffset);

    if (null==returnBlock) returnBlock = getLocatedBlock(startOffset);

    // Corrupt blocks are treated as not found, giving a block id of zero.
    if (null != returnBlock && returnBlock.isCorrupt()) returnBlock = null;

    return (returnBlock);
  }

  /**
   *  Find the block id for the inputOffset.
   *  @param startOffset Offset into file
   * @return block id, or zero if none found
   */
  public long getBlockId (long startOffset)
  {
    // Zero is the "no block" result that callers test for.
    final int noBlock = 0;  // don't use magic number elsewhere
    final LocatedBlock blk = findLocatedBlock(startOffset);
    if (null == blk) return noBlock;
    final ExtendedBlock extBlock = blk.getBlock();
    if (null != extBlock) return extBlock.getBlockId();
    return noBlock;
  }

  /**
   *  Returns the {@link ExtendedBlock} blockId of the located block.
   *  @param blk located block
   * @return block id, or zero if none found
   */
  public long getBlockId (LocatedBlock blk)
  {
    final int noBlock=0;
    if (null == blk) return noBlock;
    final ExtendedBlock extBlock = blk.getBlock();
    return (null!=extBlock) ? extBlock.getBlockId() : noBlock;
  }

  /**
   *  Attempt to find block info by sequentially scanning the cached blocks,
   *  relying on lookups arriving in block order.
   *  @param startOffset Offset into file
   * @return {@link LocatedBlock} block info
   */
  private LocatedBlock findSeqLocatedBlock (long startOffset) 
  {
    if (blkIdx < 0) {
      return null;
    }
    // The index moves forward even on a miss, but a miss sets it to -1 so every later call goes
    // straight to the search.
    final int idx = blkIdx++;
    LocatedBlock returnBlock;
    // Example: splits starting at 0, 128M and 256M match blocks 0, 1 and 2 in order; a split
    // starting at 64M breaks the sequence.
    if ((idx >= 0 && idx < locatedBlocks.locatedBlockCount()) &&
        (null != (returnBlock=locatedBlocks.get(idx))) &&
        ! (returnBlock.isCorrupt()) &&
        startOffset == returnBlock.getStartOffset()) {
      return returnBlock;
    } else {
      /***
       * sequential lookup failed; disable it from further use
       */
      blkIdx = -1;
      LOG.debug("XCatBlockMgr:disabling findSeqLocatedBlock");
      return null;
    }
  }
  /**
   *  Find blockInfo for the inputOffset.
   *  @param startOffset Offset into file
   * @return {@link LocatedBlock} block info
   */
  private LocatedBlock getLocatedBlock(long startOffset)
  {
    LocatedBlock returnBlock;
    // findBlock returns a negative value when no block starts the range, and the range check
    // rejects it.
    int idx = locatedBlocks.findBlock(startOffset);
    if ((idx >= 0 && idx < locatedBlocks.locatedBlockCount()) &&
        (null != (returnBlock=locatedBlocks.get(idx))) &&
        ! (returnBlock.isCorrupt())) {
      return returnBlock;
    }
    return null;
  }

  public LocatedBlocks getLocatedBlocks()
  {
    return locatedBlocks;
  }
  
  public long getTotalBlockCount() { return totalBlockCount; }
  public long getTotalPathResets() { return totalPathResets; }
}
