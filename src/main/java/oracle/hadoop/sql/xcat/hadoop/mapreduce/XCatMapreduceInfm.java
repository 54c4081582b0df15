package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * XCatHadoop MapReduce InputFormat that wraps the Hadoop 
 * input splits with XCatMapreduceSplit objects which hold
 * additional metadata about the split.
 */
public final class XCatMapreduceInfm extends XCatInfm
{
  private static final Log LOG = LogFactory.getLog(XCatMapreduceInfm.class);
  private InputFormat<?,?> infmInstance    = null; // Mapreduce InputFormat instance
  private List<InputSplit> baseSplits      = null; // splits from mapreduce InputFormat

  public XCatMapreduceInfm (Configuration conf,XCatPartInfo pi) 
    throws ClassNotFoundException
  {
    super(conf,pi);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMapreduce() { return true; }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumSplits() {
    return (null != baseSplits) ? baseSplits.size() : 0;
 }

  // determine number of base splits and total expected length
  @Override
  public void computeBaseSplits()
      throws IOException, InterruptedException
  {
    // A fresh Job is built per call so that input paths set here do not leak into the shared
    // configuration.
    final Job jobCtx = Job.getInstance(getConf());
    final List<Path> filterInputPaths = getInputPath(location);
    
    // Input paths are only set when a non-empty list was resolved; with a null list the input
    // format falls back to whatever paths the configuration already holds.
    if (null!=filterInputPaths && filterInputPaths.size()>0)
      FileInputFormat.setInputPaths(jobCtx,filterInputPaths.toArray(new Path[0]));

    // A new input format instance is created on every call, so the result of an earlier
    // computeBaseSplits is always discarded.
    infmInstance = (InputFormat<?,?>) ReflectionUtils.newInstance(inputFormatClass,getConf());
    totalLength = 0;  // total expected length in bytes of all splits
    baseSplits  = null; // splits from mapreduce InputFormat

    // Splits are only computed when no input path list was resolved or
    // the list is non-empty. Null splits are pruned below.
    if ( (null==filterInputPaths) || (filterInputPaths.size()>0) )
      baseSplits = infmInstance.getSplits(jobCtx);

    // A null split list leaves totalLength at zero and getNumSplits returning zero.
    if (null==baseSplits) {
      LOG.debug ("XCatMapreduceInfm.computeBaseSplits:null splits");
      return;
    }

    if (LOG.isDebugEnabled())
    {
      StringBuffer sb = new StringBuffer();
      sb.append("XCatMapreduceInfm.computeBaseSplit");
      sb.append(" numSplits=");
      sb.append(baseSplits.size());
      LOG.debug(sb.toString());
    }

    int numDroppedSplits = 0; // num splits dropped because of pruning
    long totalSplitLength = 0; // expected total length of splits

    if (! baseSplits.isEmpty())
    {
      // Set to true before the scan and cleared by the first split that is not a FileSplit; later
      // code casts to FileSplit only while this stays true.
      isAllFileSplits = true;
      
      /*            
       * remove empty splits and check whether all splits are FileSplits
       */
      
      for(Iterator<InputSplit> itr = baseSplits.iterator(); itr.hasNext();)
      {
        /* Check the hdfs base split type to determine
         * whether to provide offset information in split.
         */
        InputSplit bsplit = itr.next();

        // Null splits are dropped through the iterator so the list can be changed safely while it
        // is walked.
        if (null == bsplit) {
          numDroppedSplits += 1;
          itr.remove();
          continue;
        }       
        
        boolean isFileSplit = (bsplit instanceof FileSplit);
        if (isAllFileSplits && ! isFileSplit) {
          isAllFileSplits = false;
        }

        /*
         * check for empty splits: file splits with no locations are pruned.
         */
        
        if (pruneEmptySplits && isFileSplit)
        {
          String[] hosts = bsplit.getLocations();

          // A null host array is kept; only an empty array marks a split with no data to read.
          if (null != hosts && 0 == hosts.length)
          {
            numDroppedSplits += 1;
            itr.remove();

            if (LOG.isDebugEnabled()) {
              StringBuffer sb = new StringBuffer();
              sb.append("XCatMapredInfm.computeBaseSplits:pruned split=");
              sb.append(bsplit.toString());
              LOG.debug(sb.toString());
            }
            continue;
          }
        }
        // Only splits that survive pruning add to the length, so totalLength matches the splits
        // later turned into XCatSplitInfo.
        totalSplitLength += bsplit.getLength();
        if (LOG.isDebugEnabled())
        {
          StringBuffer sb = new StringBuffer();
          sb.append("XCatMapreduceInfm.computeBaseSplits:running");
          sb.append(" split length=");
          sb.append(totalSplitLength);
          LOG.debug(sb.toString());
          sb = new StringBuffer();
          sb.append("XCatMapreduceInfm.computeBaseSplits:base split=");
          sb.append(bsplit.toString());
          LOG.debug(sb.toString());
        }
      }
    }
    // With an empty split list the total is zero and isAllFileSplits keeps its earlier value.
    totalLength = totalSplitLength; 
    if (LOG.isDebugEnabled())
    {
      StringBuffer sb = new StringBuffer();
      sb.append("XCatMapreduceInfm.computeBaseSplits: isAllFileSplits=");
      sb.append(isAllFileSplits);
      sb.append(" numSplits=");
      sb.append(baseSplits.size());
      sb.append(" totalSplitLength=");
      sb.append(totalSplitLength);
      sb.append(" numDroppedSplits=");
      sb.append(numDroppedSplits);
      LOG.debug(sb.toString());
    }
  }
  
  @Override
  public void addXCatSplits (List<XCatSplitInfo> list)
    throws IOException, InterruptedException {

    final Configuration config = getConf();
    long blockId = 0;  
    int splitNum = 0;  // relative number of split within partition
    // Stays -1 for every split unless all splits are FileSplits, in which case each split gets its
    // own file start offset.
    long startOffset = -1; // default when splits are not all file splits

    if (null == baseSplits || baseSplits.isEmpty()) {
      LOG.debug ("XCatMapreduceInfm:addXCatSplits:nosplits to add");
      return;
    }
    // Worked out once per partition; a single zero block id below turns it off for all remaining
    // splits.
    setIsStorageIndexCompatible();

    for (InputSplit bsplit : baseSplits)
    {
      // initialize variable  per part/split combination
      blockId = 0;
      // Host and storage fields are reset per split so values from the previous block are not
      // carried over.
      hosts = null;
      storageIDs = null;
      long splitLength = bsplit.getLength();

      if (isStorageIndexCompatible) 
      {
        LocatedBlock block = getHdfsBlock(config, bsplit);
        if (null != block)
        {
          initStorageInfo(block);
          blockId = blkMgr.getBlockId(block);
        }
        // Zero means no block was found, so storage index use is dropped for this and every later
        // split of the partition.
        if (0 == blockId)
        {
          isStorageIndexCompatible=false;
          if (LOG.isDebugEnabled()) {
            LOG.debug("getSplits - block manager returned zero block id");
          }
        }
      }

       /* Provide the start offset only if all splits are file splits.
        */
      if (isAllFileSplits())
      {
        FileSplit fsplit = (FileSplit) bsplit;
        startOffset = fsplit.getStart();
      }

      // Block replica hosts set by initStorageInfo take precedence; the split's own locations are
      // used only when none were found.
      if (null==hosts) hosts = bsplit.getLocations(); 
      XCatSplit xsplit = new XCatMapreduceSplit(partId, bsplit);
      // If there is no block id, no storage index available; use invalid value
      xsplit.setBlockId(blockId);

      if (LOG.isDebugEnabled())
      {
        StringBuffer sb = new StringBuffer();
        sb.append("XCatMapreduceInfm.addXCatSplits:");
        sb.append("XCaatSplit= ");
        sb.append(xsplit.toString());
        LOG.debug(sb.toString());
      }

      final String opaqueSplit  = XCatHadoopUtil.getOpaqueSplit(xsplit);
      
      final XCatSplitInfo sinfo = new XCatSplitInfo(xsplit,splitLength,
                                  hosts,storageIDs,opaqueSplit);
      // splitNum counts from zero in base split order and increases by one per added split.
      sinfo.setMiscSplitInfoFields (partNum,rfn,afn,tsn,splitNum++,startOffset);
      list.add(sinfo);
    }

    // close the block manager DFS connection for this partition
    if (null != blkMgr) blkMgr.close();
  }


  // data format file/hdfs dir 
  private List<Path> getInputPath(List<String> partDirs) throws IOException
  {
    return getInputPath (getConf(), fs, partDirs);
  }

  /**
   * Helper method to get the HDFS block of a file split.
   * @param conf - the configuration object
   * @param inputSplit - the input split
   *
   * @return - hdfs block
   */

  private LocatedBlock getHdfsBlock(final Configuration conf, final InputSplit inputSplit)
  {
    // Block lookup needs a file path and start offset, which only FileSplits provide.
    if (!isAllFileSplits) return null;
    final FileSplit fsplit = (FileSplit)inputSplit;
    final Path filePath = fsplit.getPath();
    if (null == filePath) return null;

    // create a hdfs block manager with a dfsclient connection if none exists
    // else re-use existing session
    
    if (null==blkMgr) {
      blkMgr = new XCatBlockMgr(conf,filePath);
    } else {
      blkMgr.reset(filePath);
    }
    // Files still under construction or with no blocks give a count of zero, so no block is
    // returned.
    if (null != blkMgr && blkMgr.getBlockCount() > 0) {
      return blkMgr.findLocatedBlock(fsplit.getStart());
    }
    return null;
  }

}
