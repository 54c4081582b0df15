/*
 * Computes the splits for a table's partitions and serves them as split objects, as the split-info
 * list, as totals and as byte documents built by SplitsDoc. computeSplits tries the parallel
 * SplitsFetcher path when the configured degree of parallelism is in range and an XCat is present.
 * Otherwise, or when that path returns null, it uses the single-threaded path. It stores totals,
 * the split-info list and the storage-index flag in fields. reorderSplits then reorders that list
 * through DefaultReorderSplits and records the distinct host count, which getSplitsDoc passes on.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

public final class XCatGetSplits extends Configured {
	  private static final Log LOG =
			  LogFactory.getLog(XCatGetSplits.class);
	  /**
	   * Substituted by computeSplits when splits exist but their summed length is zero.
	   */
	  private static final long DEFAULT_TOTAL_LENGTH = 100000L;
	  private ArrayList<XCatSplitInfo> xcatSplitInfo = null; //xcat splits
	  private long totalLength = 0L;
	  private int numSplits = 0;
          private int hostCount = 0;
	  private boolean isStorageIndexCompatible = false;
	  private final XCatInfo xcatInfo;

	  /** Construct a new XCatGetSplits */
	  public XCatGetSplits(final Configuration conf,
	                       final XCatInfo xcatInfo) {
	    super(conf);
	    this.xcatInfo = xcatInfo;
	  }

	  public XCatGetSplits(final Configuration conf) {
	    this(conf, null);
	  }

	  /**
	   * Returns null when no split-info list is set. Otherwise it returns one split per info, in
	   * list order.
	   */
	  public ArrayList<XCatSplit> getXCatSplits() {
	    if (null == xcatSplitInfo)
	      return null;

	    ArrayList<XCatSplit> userSplits = new
	        ArrayList<XCatSplit>(xcatSplitInfo.size());
	    XCatSplitInfo si;
	    Iterator<XCatSplitInfo> itr = xcatSplitInfo.iterator();
	    while (itr.hasNext()) {
	      si = itr.next();
	      userSplits.add(si.getSplit());
	    }
	    return userSplits;
	  }

	  public ArrayList<XCatSplitInfo> getXCatSplitInfo() {
	    return xcatSplitInfo;
	  }

	  public void setXCatSplitInfo(ArrayList<XCatSplitInfo> xcatSplitInfo) {
	    this.xcatSplitInfo = xcatSplitInfo;
	  }
	  
	  public long getTotalLength() {
	    return totalLength;
	  }

	  public int getNumSplits() {
	    return numSplits;
	  }
	  
      public  boolean isStorageIndexCompatible() {
        return isStorageIndexCompatible;
      }

      /**
       * Passes null table info when this object was built without an XCatInfo.
       */
      public byte[] getSplitsDoc() throws Exception {
        return SplitsDoc.getSplitsDoc(null != xcatInfo ?
			                   xcatInfo.getTableInfo() : null,
			                   xcatSplitInfo, hostCount);
	  }

	  public byte[] getStgObjDoc() throws Exception {
		return SplitsDoc.getStgObjDoc(totalLength);
	  }
	  
	  public byte[] getSizeDoc() throws Exception {
		return SplitsDoc.getSizeDoc(totalLength);
	  }
	  
	  /**
	   * Uses its xcatInfo argument, not the field set by the constructor; the field is only read
	   * by getSplitsDoc and reorderSplits. The method marks split binds when the table has filters
	   * and either a storage-handler table has storage-handler filter binds or the partition
	   * filter has binds.
	   */
	  public void computeSplits(XCatInfo xcatInfo,
	                            boolean createXCatSplits)
	                                        throws Exception {
	    Configuration conf = getConf();
	    XCatTableInfo tableInfo = xcatInfo.getTableInfo();
		if (tableInfo.hasFilters() &&
            ((tableInfo.isStorageHandler() &&
		     (tableInfo.getNumBindsStorageHandlerFilter() > 0)) ||
		          (tableInfo.getNumBindsPartFilter() > 0))) {
			tableInfo.setHasSplitBinds(true);
			if (LOG.isInfoEnabled()) {
			     LOG.info("setHasSplitBinds=true");
			}
	    }
		// Cleared before the early returns, so a table with no data reports false.
		isStorageIndexCompatible = false;
		String driverType = conf.get("xcat.driver");
		// A driver type must be configured, although it is only logged afterwards.
		if (driverType == null)
			throw new IOException(
		    		"computeSplits null driver type");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(
    		    		"computeSplits driver type=" +
    		    		 driverType);
		}
		
		// The early returns leave numSplits, totalLength and xcatSplitInfo as they were before the
		// call.
		if (xcatInfo.getTableInfo().hasNoData())
			return;
		List<XCatPartInfo> partitions = xcatInfo.getPartitions();
		if (null == partitions)
			return;
	    numSplits = 0;
	    totalLength = 0L;
	    ArrayList<XCatSplitInfo> splitList = new ArrayList<XCatSplitInfo>();
	    if (createXCatSplits && (!partitions.isEmpty())) {
	      isStorageIndexCompatible = true;
	    }
	  //multi-threaded, split the fetch over multiple threads
        XCat xcat = xcatInfo.getXCat();
        int sfDop = getSfDop(conf, xcatInfo);
        boolean trySF = BatchInfo.isDopInRange(sfDop);
        if (LOG.isInfoEnabled()) {
		    LOG.info("trySF=" + trySF +
			         " sfDop=" + sfDop +
			         " xcat=" + xcat);
		}
	    SplitsFetcher sf = null;
        // The parallel path needs both an in-range degree of parallelism and a non-null XCat.
        if (trySF && (null != xcat)) {
      		if (LOG.isInfoEnabled()) {
              LOG.info("multiThreadedFetchSplits started" +
                       " for xcat=" + xcat);
            }
                sf =
                    SplitsFetcher.multiThreadedFetchSplits(
                                                      conf, partitions,
                                                      createXCatSplits,
                                                      sfDop);
	       		if (LOG.isInfoEnabled()) {
              LOG.info("multiThreadedFetchSplits finished" +
                       " for xcat=" + xcat );
			}
            }
        // Runs when the parallel path was skipped or returned null.
        if (null == sf) {
      		if (LOG.isInfoEnabled()) {
       	        LOG.info("singleThreadedFetchSplits started" +
                         " for xcat=" + xcat);
                }

			sf = SplitsFetcher.singleThreadedFetchSplits(conf, partitions, createXCatSplits);
      		if (LOG.isInfoEnabled()) {
           	    LOG.info("singleThreadedFetchSplits finished" +
                         " for xcat=" + xcat);
      		}
            if (null == sf) {
            	throw new IllegalStateException("null splits fetcher");
            }
        }
		totalLength = sf.getTotalLength();
		numSplits = sf.getNumSplits();
		if (LOG.isInfoEnabled()) {
			LOG.info("number splits=" + numSplits);
			LOG.info("total split length=" + totalLength);
		}
		//Splits that report no length get a positive totalLength
		//so that an XCat split is created
        if (numSplits > 0 && 0L == totalLength) {
				totalLength = DEFAULT_TOTAL_LENGTH;
		}
		// Without details, splitList stays the new empty list created above.
		if(createXCatSplits){
			splitList= sf.getXCatSplitInfo();
			if (LOG.isInfoEnabled() &&
				null != splitList) {
				  LOG.info("number xcat splits=" + splitList.size());
			  }
			if (isStorageIndexCompatible) {
				isStorageIndexCompatible = sf.isStorageIndexCompatible();
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("xcat splits results - storage index compatible=" +
		            	     isStorageIndexCompatible);
			}
		}
		xcatSplitInfo = splitList;
	  }

	/**
	 * Reorder splits using the splits optimizer
	 * 
	 * @throws IOException
	 */
	public void reorderSplits() throws IOException {
		
		// Returns quietly when there is no configuration or no splits. If numSplits is 0,
		// computeSplits has not run (for example, the list came from setXCatSplitInfo), so the
		// list size is taken. Otherwise a count that differs from the list size only logs a
		// warning and leaves the list unchanged.
		Configuration conf = this.getConf();
		if(null==conf){
			LOG.warn("reorderSplits is not configured");
			return;
		}
		if(null==xcatSplitInfo || xcatSplitInfo.isEmpty()){
			return;
		}
		if(numSplits==0){//computeSplits method  did not get called
			numSplits = xcatSplitInfo.size();
		}
		else{
			if(numSplits != xcatSplitInfo.size()){
				LOG.warn("reorderSplits numSplits=" + numSplits +
			          		     " splitList size=" + xcatSplitInfo.size());
				return;
			}
		}

		// Without an XCat, the optimizer gets a ClusterHosts built with its no-argument
		// constructor.
		XCat xcat = (null != xcatInfo) ? xcatInfo.getXCat() : null;
		ClusterHosts clHosts =  ((null != xcat) ?
                                                    xcat.getClusterHosts() :
						    						new ClusterHosts());
		if (LOG.isInfoEnabled()) {
			LOG.info("clusterHosts=" + clHosts.toString());
		}
		
		final DefaultReorderSplits opt =
    			new DefaultReorderSplits(conf, clHosts, xcatSplitInfo);
    	// The optimizer is driven in a fixed order: analysis, then optimization, then reading the
    	// result.
    	opt.semAnalysis();
    	opt.optimizeSplits();
        	xcatSplitInfo = opt.getOptimizedSplits();
		if ((null == xcatSplitInfo) || (xcatSplitInfo.isEmpty())) {
			throw new IllegalStateException(
	    						"null or empty splits returned from optimizer");
		}
		// The optimizer must return exactly as many splits as it was given, otherwise this throws.
		if (numSplits != xcatSplitInfo.size()) {
	    	throw new IllegalStateException(
		    		"missing splits returned from the splits optimizer"
            + ", num input=" + numSplits
            + " num output="+ xcatSplitInfo.size());
		}
		
        // Recorded only after both checks pass; getSplitsDoc uses it.
        hostCount = opt.getDistinctHostCount();
		if (LOG.isInfoEnabled()) {
			LOG.info("hostCount returned from the splits optimizer="
                                 + hostCount);
		}
	}
	
    public void setHostCount(int hostsCount) { hostCount = hostsCount;}
    public int getHostCount() { return hostCount;}

    /**
     * Returns DOP_DISABLED when the partition-batch flag (default true) is off, xcatInfo is null,
     * or the table uses a storage handler. It returns MIN_DOP when no sfdop value is set, and the
     * parsed value when it lies within MIN_DOP..MAX_DOP. An out-of-range or non-integer value,
     * such as "abc", yields DOP_DISABLED. computeSplits then asks BatchInfo.isDopInRange whether
     * to try the parallel path.
     */
    private static int getSfDop(Configuration conf, XCatInfo xcatInfo) {
      int dop = BatchInfo.DOP_DISABLED;

        if (null == conf)
            throw new IllegalArgumentException("null conf");

        boolean enableSplitsFetch = conf.getBoolean(
                            "com.oracle.bigdata.partbatch",
                            true);

            if (!enableSplitsFetch) return dop;

            if (null == xcatInfo)
            return dop;

        if (xcatInfo.getTableInfo().isStorageHandler())
            return dop;

        String sfDopStr = conf.get("com.oracle.bigdata.sfdop");
        if (null == sfDopStr)
            return BatchInfo.MIN_DOP;
        try {
            dop = Integer.parseInt(sfDopStr);
            if ((dop < BatchInfo.MIN_DOP) ||
                                (dop > BatchInfo.MAX_DOP)) {
                  if (LOG.isInfoEnabled()) {
                    LOG.info(
                        "sfDop out of allowed thread range " +
                        dop + " is not between " + BatchInfo.MIN_DOP +
                            " and " + BatchInfo.MAX_DOP);
                  }
                  dop = BatchInfo.DOP_DISABLED;
            }
        } catch (NumberFormatException nfe) {
            dop = BatchInfo.DOP_DISABLED;
            if (LOG.isInfoEnabled()) {
                LOG.info("sfDop " + sfDopStr +
                    " is not a valid integer");
             }

        }
        return dop;
    }

}
