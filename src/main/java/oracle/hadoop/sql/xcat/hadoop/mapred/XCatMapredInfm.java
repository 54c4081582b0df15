package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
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
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * This class generates mapreduce splits for an XCat InputFormat 
 * <p>
 * All the work is in base class. This class wraps calls to getSplits
 * on the base InputFormat and adds XCat specific information (specifically
 * storage index information) from the underlying blocks to the splits.
 * <p>
 * @see oracle.hadoop.sql.xcat.hadoop.XCatInfm
 * @see oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo
 * @see oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit
 *
 */
public final class XCatMapredInfm extends XCatInfm
{
  private final static Log LOG =
    LogFactory.getLog(XCatMapredInfm.class);

  private InputFormat<?,?> infmInstance = null;

  private JobConf                jobConf  = null;
  private List<InputSplit>       baseSplits = null;
  private TaskMetrics splitInfoMetrics = null;

  /**
   * Constructor
   * <p>
   * The inputFormatClass and the inputformat constructor
   * are obtained from <code>XCatPartInfo</code>.
   * @param conf - <code>Configuration</code>
   * @param partInfo - XCat Partition/inputformat metadata
   */
  public XCatMapredInfm(final Configuration conf,
                        final XCatPartInfo partInfo)
    throws ClassNotFoundException
  {
    super(conf, partInfo);
  }  // XCatMapredInfm

  /**
   * This InputFormat is mapred 
   * <p>
   * @return true for mapred 
   */
  public boolean isMapred() { return true; }

  /**
   * Compute the number of base splits. 
   * <p>
   * This is only valid if callee calls <code>computeBaseSplits()</code> 
   * or sets base splits via <code>setBaseSplits()</code>.
   * @return number of base splits
   */
  public int getNumSplits()
  {
    return (null != baseSplits ? baseSplits.size() : 0);
  }

  /**
   * Calls the {@code classToInstantiate#getSplits()} to get the split information
   * for this job. The split information
   * is later added to the {@code splits} array.
   * A null value for {@code classToInstantiate#getSplits} means
   * that the input format didn't care about splits.
   * <p>
   * We don't pass numSplits to minSplits parameter to super class.
   * There is nothing stopping the user from passing
   * numSplits as minSplits as part of given job configuration.
   * <p>
   * @throws IOException exception
   * @throws InterruptedException exception
   */
  public void computeBaseSplits() throws IOException, InterruptedException
  {
    Configuration conf = getConf();
    // Zero is passed as the split hint, so the input format picks its own split count unless the
    // job configuration says otherwise.
    final int minSplits = 0;

    // A fresh JobConf is built from the current configuration, so input paths set here do not
    // change the caller's Configuration.
    jobConf = new JobConf(conf);
    List<Path> paths = getInputPath(location);

    // For FileInputFormats set input paths

    if ((null != paths) && (paths.size() > 0))
    {
      Path[] pathArray = paths.toArray(new Path[0]);
      FileInputFormat.setInputPaths(jobConf, pathArray);
    }

    // The InputFormat is created through ReflectionUtils so it receives jobConf, including the
    // input paths set above.
    infmInstance = (InputFormat<?, ?>)
      ReflectionUtils.newInstance(inputFormatClass, jobConf);

    // Totals are reset first so a repeated call does not add to an earlier count or keep stale
    // splits.
    totalLength = 0l;
    baseSplits = null;
    InputSplit[] inputSplits = null;

    // If no paths and FileInputFormat subclass, skip.

    if ( (null == paths) || (paths.size() > 0) )
    {
      inputSplits = infmInstance.getSplits(jobConf, minSplits);
    }

    if (inputSplits == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("XCatMapredInfm.computeBaseSplits:null splits");
      }
      // Leaves baseSplits null, so getNumSplits reports zero and addXCatSplits does nothing.
      return;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("numBaseSplits= "+inputSplits.length);
    }

    baseSplits = new ArrayList<>(inputSplits.length);
    int droppedSplits = 0;

    if (inputSplits.length > 0)
    {
      // Becomes false after the first split that is not a FileSplit and never turns back to true;
      // getHdfsBlock and the start offset depend on it.
      isAllFileSplits = true;

      for (InputSplit inputSplit : inputSplits)
      {
        boolean isFileSplit = (inputSplit instanceof FileSplit);

        if (isAllFileSplits)
        {
          if (! isFileSplit)
          {
            isAllFileSplits = false;
            if (LOG.isDebugEnabled())
            {
              LOG.debug("set isAllFileSplits=false");
            }
          }
        }

        // drop FileSplit with no locations
        if (pruneEmptySplits && isFileSplit)
        {
          String[] locations = inputSplit.getLocations();

          // Only an empty location array is dropped; a null array means unknown locations, and
          // that split is kept.
          if ((null != locations) && (0 == locations.length))
          {
            droppedSplits++;
            if (LOG.isDebugEnabled())
            {
              LOG.debug("XCatMapredInfm.computeBaseSplits:pruned split="+
                        inputSplit.toString());
            }
            continue;
          }
        }

        baseSplits.add(inputSplit);
        // totalLength covers only the splits that are kept, never the pruned ones.
        totalLength += inputSplit.getLength();

        if (LOG.isDebugEnabled())
        {
          LOG.debug("XCatMapredInfm.computeBaseSplits:running split length="+totalLength);
          LOG.debug("XCatMapredInfm.computeBaseSplits:base split="+inputSplit);
        }
      } // for inputSplits
    } // if inputSplits.length > 0

    inputSplits = null;
    if (LOG.isDebugEnabled())
    {
      LOG.debug("XCatMapredInfm.computeBaseSplits: isAllFileSplits="+isAllFileSplits+
                " numSplits="+baseSplits.size()+
                " totalSplitLength="+totalLength+
                " numDroppedSplits="+droppedSplits);
    }

  }  // computeBaseSplits


  /**
   * Adds XCat specific information to each base split.
   * <p>
   * The MapReduce API is called here if necessary to get to
   * the physical input splits so that the XCat specific 
   * metadata can be added to the split information.
   * @param xCatSplitInfoList - XCat splits encapsulated within
   *   a <code>XCatSplitInfo</code> instance 
   * @see #computeBaseSplits
   * @see oracle.hadoop.sql.xcat.hadoop.XCatInfm#addXCatSplits
   */
  public void addXCatSplits(final List<XCatSplitInfo> xCatSplitInfoList)
    throws IOException, InterruptedException
  {
    Configuration conf = getConf();

    if ((null == baseSplits) || (baseSplits.isEmpty()))
    {
      LOG.debug("XCatMapredInfm:addXCatSplits:nosplits to add");
      return;
    }

    if (LOG.isDebugEnabled())
    {
      // The metrics timer exists only when debug logging is on; the finally block checks it for
      // null.
      splitInfoMetrics = new TaskMetrics();
      splitInfoMetrics.startSubTask(TaskMetrics.TASK.SPLITINFO_BUILD);
    }

    // Must run before the loop, because blocks are looked up per split only while storage-index
    // compatibility holds.
    setIsStorageIndexCompatible();

    int ic=0;
    try
    {
      for (InputSplit baseSplit : baseSplits)
      {
        // Get the storageID, IP vector information for this split

        long   blockID = 0;
        // Reset for each split so hosts and storage IDs from the previous split are not carried
        // over.
        hosts = null;
        storageIDs = null;

        if (isStorageIndexCompatible)
        {
          LocatedBlock lBlock = getHdfsBlock(conf, baseSplit);

          if (null != lBlock)
          {
            initStorageInfo(lBlock);
            blockID = blkMgr.getBlockId(lBlock);
          }

          // A zero block id, whether the block was not found or the manager returned zero, turns
          // off block lookup for all remaining splits.
          if (0 == blockID)
          {
            isStorageIndexCompatible = false;
            if (LOG.isDebugEnabled())
            {
              LOG.debug("getSplits - block manager returned zero block id");
            }
          }
        }

        // Get split length, hosts vector information for this split
  
        long length = baseSplit.getLength();
        // -1 marks an unknown start offset whenever any base split is not a FileSplit.
        long start  = ( isAllFileSplits() ?
                          ((FileSplit)baseSplit).getStart() :
                          -1l);
  
        // Hosts set by initStorageInfo take priority; the split's own locations are used only when
        // none were set.
        if (null == hosts)
        {
          hosts = baseSplit.getLocations();
        }

        // Create the XCatSplit, add to list and stats

        XCatSplit xCatSplit = new XCatMapredSplit(partId, baseSplit);
        xCatSplit.setBlockId(blockID);

        if (LOG.isDebugEnabled())
        {
          LOG.debug("XCatMapredInfm.addXCatSplits:XCatSplit="+xCatSplit);
        }

        String opaqueSplit =
          XCatHadoopUtil.getOpaqueSplit(xCatSplit);

        XCatSplitInfo xCatSplitInfo =
          new XCatSplitInfo(xCatSplit,
                            length,
                            hosts,
                            storageIDs,
                            opaqueSplit);
        // ic gives each split its position in baseSplits, starting at zero.
        xCatSplitInfo.setMiscSplitInfoFields(partNum, rfn, afn, 
                                             tsn, ic++, start);
  
        xCatSplitInfoList.add(xCatSplitInfo);

      }  // process each split
    } finally {
      // The block manager is closed even when a split fails; it is shared across all splits in the
      // loop.
      if (null != blkMgr) { blkMgr.close(); }
      if (splitInfoMetrics != null)
      {
        // Log split info "timer" because we could need to open
        // each file.
        JXADMetrics.endAndLog(splitInfoMetrics.getSubTask(TaskMetrics.TASK.SPLITINFO_BUILD));
      }
    }

  }  // addXCatSplits


  /**
   * Get the input path for this location.
   * @param locations - location(s)
   * @return list of <code>Path</code>s for this 
   *   location or <code>null</code>
   */
  public List<Path> getInputPath(final List<String> locations)
    throws IOException
  {
    return getInputPath(getConf(), fs, locations);
  }

  /**
   * Get the associated <code>LocatedBlock</code> for this split.
   * @param conf - configuration
   * @param inputSplit - base split
   * @return <code>LocatedBlock</code> that contains this split 
   *            or <code>null</code> if not locatable
   */
  private LocatedBlock getHdfsBlock(final Configuration conf, final InputSplit inputSplit)
  {
    // Only FileSplits carry a path and start offset, so blocks are located only when every split
    // is a FileSplit.
    if (!isAllFileSplits)
    {
      return null;
    }

    FileSplit  fileSplit = (FileSplit)inputSplit;
    Path filePath = fileSplit.getPath();

    if (null == filePath)
    {
      return null;
    }

    // One block manager is created and then reset to each file's path, rather than built again for
    // every split.
    if (null == blkMgr)
    {
      blkMgr = new XCatBlockMgr(conf, filePath, splitInfoMetrics);
    }
    else
    {
      blkMgr.reset(filePath);
    }

    if ((null == blkMgr) || (blkMgr.getBlockCount() <= 0))
    {
      return null;
    }

    // Finds the block that holds the split's starting byte; a split that spans several blocks is
    // matched only to its first block.
    return  blkMgr.findLocatedBlock(fileSplit.getStart());

  }  // getHdfsBlock

  /**
   * Sets the base splits that are used to generate the mapreduce splits 
   * with additonal information, without calling
   * <code>computeBaseSplits()</code>.
   * @param baseSplits - list of <code>InputSPlit</code>s that are to be
   *   decorated with additional information
   */
  public void setBaseSplits(final List<InputSplit> baseSplits)
  {
    // The list is stored as given, not copied, so later changes by the caller show up in
    // getNumSplits and addXCatSplits.
    this.baseSplits = baseSplits;
  }

}  // XCatMapredInfm
