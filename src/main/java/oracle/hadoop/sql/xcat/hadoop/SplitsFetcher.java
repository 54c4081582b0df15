/*
 * Gathers split counts, total byte length and, when asked, per-split details for a list of
 * partitions, either on a thread pool or on the calling thread. The parallel path cuts the
 * partition list into consecutive batches and wraps each in a FetchSplitsCallable. It submits them
 * to a MetaDataJobPool through a JobClient and lets SfJobOutput.reduce fold the per-batch Result
 * objects into totals. The single-threaded path builds one Result and feeds it to the same reduce.
 * Each Result is filled by computeSplitsResult: a base-split pass per partition, then, only if
 * details are requested, a detail pass over the same partitions. finalizeResults copies the
 * reduced totals into the fetcher's fields, which the getters expose.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.MetaDataJobPool;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobClient;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobOutput;
import oracle.hadoop.sql.xcat.MetaDataJobPool.JobResult;
import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSClient;

public class SplitsFetcher {

	  private static final Log LOG =
					LogFactory.getLog(SplitsFetcher.class);

	  private static String POOLNAME = "SplitsFetcher";
	  private final List<XCatPartInfo> pIList;
	  /**
	   * Number of partitions per job. It is zero for instances built by the single-threaded
	   * constructor.
	   */
	  private final int batchSize;
	  private final int numThreads;
	  private final Configuration conf;
	  private final boolean createXCatSplits;

	  private long totalLength = 0L;
	  private int numSplits = 0;
	  /**
	   * This field and isAllFileSplits below stay false until finalizeResults copies them from the
	   * reduced output.
	   */
	  private boolean isStorageIndexCompatible = false;
	  private ArrayList<XCatSplitInfo> allSplitInfo; // xcat splits
	  private boolean isAllFileSplits = false;

	  /**
	   * Rejects a null or empty partition list and a non-positive batch size. numThreads is
	   * checked by multiThreadedFetchSplits before this constructor is reached.
	   */
	  public SplitsFetcher(Configuration conf,
			  			   List<XCatPartInfo> pIList,
			  			   boolean createXCatSplits,
			  			   int batchSize, int numThreads) {
	    if (null == pIList || pIList.isEmpty())
	      throw new IllegalArgumentException("partition list null or empty");
	    if (batchSize <= 0)
	      throw new IllegalArgumentException("batchSize=" + batchSize);
	    this.conf = conf;
	    this.pIList = pIList;
	    this.createXCatSplits = createXCatSplits;
	    this.batchSize = batchSize;
	    this.numThreads = numThreads;
	    this.allSplitInfo = new ArrayList<XCatSplitInfo>();
	  }
	  
	  //disables multithreading
	  public SplitsFetcher(Configuration conf,
			  			   List<XCatPartInfo> pIList,
			  			   boolean createXCatSplits) {
	    if (null == pIList || pIList.isEmpty())
	      throw new IllegalArgumentException("partition list null or empty");
	    this.conf = conf;
	    this.pIList = pIList;
	    this.createXCatSplits = createXCatSplits;
	    this.batchSize = 0;
	    this.numThreads = 0;
	    this.allSplitInfo = new ArrayList<XCatSplitInfo>();
	  }

	  /**
	   * Builds one job per batch of consecutive partitions, the last batch possibly shorter,
	   * numbering batches from 0. For example, 7 partitions with batchSize 3 give batches 0, 1 and
	   * 2 covering indexes [0,3), [3,6) and [6,7). The batches are subList views of pIList, so
	   * that list must not be structurally changed while the jobs run.
	   */
	  private List<Callable<JobResult>> getJobs() {
	    final List<Callable<JobResult>> jvList =
	       new ArrayList<Callable<JobResult>>();
	    int i;
	    int j;
	    int bNum = 0;
	    List<XCatPartInfo> pl;
	    for (i = 0; i < pIList.size(); i += batchSize) {
	      j = i + batchSize;
	      // Math.min caps the last batch at the list end.
	      pl = pIList.subList(i, Math.min(j, pIList.size()));
		  Callable<JobResult> wc =
		       new FetchSplitsCallable(conf, pl, bNum++, createXCatSplits);
		  jvList.add(wc);
      }
	    return jvList;
	  }

	  /**
	   * Returns the reduced output of all batch jobs on a pool of numThreads workers. It returns
	   * null when the wait is interrupted, cancelled or a job throws, which makes
	   * multiThreadedFetchSplits return null in turn. The finally block closes the pool whether
	   * the method returns or throws.
	   */
	  private SfJobOutput fetchSplitsInParallel() throws IOException {

		if (LOG.isInfoEnabled()) {
			LOG.info("createXCatSplits=" + createXCatSplits);
		}
		
	    MetaDataJobPool wp = null;
	    SfJobOutput sfOut = null;
	    try {
		    wp = new MetaDataJobPool(conf, numThreads, POOLNAME);
		    sfOut = new SfJobOutput(createXCatSplits);
		    final JobClient jc =
		    	   new JobClient(wp, sfOut);
		    jc.submit(getJobs());
			if (LOG.isInfoEnabled()) {
				LOG.info("workers (fetchSplits) submitted" + " sf=" + this);
	        }
		    sfOut = (SfJobOutput) jc.getJobOutput();
	    } catch (InterruptedException e) {
		if (LOG.isInfoEnabled()) {
		    LOG.info("ignoring Interrupted,Cancellation,Execution Exceptions" +
		    		" return null");
		}
		sfOut = null;
	    } catch (CancellationException e) {
		if (LOG.isInfoEnabled()) {
		    LOG.info("ignoring Interrupted,Cancellation,Execution Exceptions" +
		    		" return null");
		}
		sfOut = null;
	    } catch (ExecutionException e) {
		if (LOG.isInfoEnabled()) {
		    LOG.info("ignoring Interrupted,Cancellation,Execution Exceptions" +
		    		" return null");
		}
		sfOut = null;
	    } finally {
	        if (null != wp) {
	          wp.close();
	        }
	    }
	    return sfOut;
	  }

	  /**
	   * One batch job. It holds its own copy of the configuration and, when called, fills a new
	   * Result tagged with its batch number so results can be ordered by batch.
	   */
	  public static class FetchSplitsCallable implements Callable<JobResult> {
		    private final List<XCatPartInfo> pIList;
		    private final Configuration conf;
		    private final int batchNum;
		    private final boolean createXCatSplits;

		    public FetchSplitsCallable(final Configuration conf,
		    		                   final List<XCatPartInfo> pIList,
		    		                   final int batchNum,
		    		                   boolean createXCatSplits) {
		      if (null == conf)
		          throw new IllegalArgumentException("null conf");
		      if (null == pIList || pIList.isEmpty())
		          throw new IllegalArgumentException("null or empty partitions"
		          		                           + " list");
		      // Copying the Configuration gives each worker a separate object, so settings changed
		      // during one batch do not reach the others.
		      this.conf = new Configuration(conf);
		      this.pIList = pIList;
		      this.batchNum = batchNum;
		      this.createXCatSplits = createXCatSplits;
		    }

		    @Override
		    public Result call() throws Exception {
		      final Result r = new Result(createXCatSplits);
		      r.batchNum = batchNum;
		      computeSplitsResult(conf, pIList, r, createXCatSplits);
		      return r;
		    }
	  }

	  /**
	   * First pass over a batch. It builds one XCatInfm per partition and keeps it in r.infmList
	   * for the detail pass. It computes each partition's base splits and adds its length and
	   * split count to r. r.isAllFileSplits starts true and is cleared by the first partition that
	   * is not all file splits; partitions reporting true, false, true leave it false.
	   */
	  private static void getSplitsResult(final Configuration conf,
	                                      final FileSystem fs,
	                                      final List<XCatPartInfo> pIList,
		                              final Result r) throws Exception {

		r.infmList = new ArrayList<XCatInfm>(pIList.size());
		XCatInfm infm;
	    Iterator<XCatPartInfo> itr = pIList.iterator();
	    while (itr.hasNext()) {
		    infm = XCatHadoopUtil.getInfm(conf, itr.next());
		    r.infmList.add(infm);	
			// The file system is set before computeBaseSplits is called on this XCatInfm.
			infm.setFileSystem(fs);
			infm.computeBaseSplits();
			r.totalLength += infm.getLength();
			r.numSplits += infm.getNumSplits();
			if (r.isAllFileSplits) {
		    		if (!infm.isAllFileSplits()) {
		    	        	r.isAllFileSplits = false;
		    		}
		    }
		}
		// checkCompletion requires this flag.
		r.gotSplits = true;
	  }

	  /**
	   * Folds the per-batch Results of one fetch into totals, flags and, when details are
	   * requested, a single split list.
	   */
	  public static class SfJobOutput extends JobOutput {
	    private static final Log LOG = LogFactory.getLog(SfJobOutput.class);
	    final boolean createXCatSplits;

	    private long totalLength = 0L;
	    private int numSplits = 0;
	    private boolean isAllFileSplits = false;
	    private boolean isStorageIndexCompatible = false;
	    /**
	     * Stays this empty list when split details are not requested.
	     */
	    ArrayList<XCatSplitInfo> allSplitInfo = new ArrayList<XCatSplitInfo>(0); //xcat splits

	    public SfJobOutput(final boolean createXCatSplits) {
	    	this.createXCatSplits = createXCatSplits;
	    }

	    /**
	     * Adds every result's length and split count to the current totals, so each instance
	     * expects a single reduce call. For example, results with 4 and 6 splits and lengths 100
	     * and 50 give numSplits 10 and totalLength 150. isAllFileSplits is the AND of all results'
	     * flags, and stays true when there are no results. With details requested, it concatenates
	     * the results' split lists in the order given and ANDs their storage-index flags.
	     */
	    @Override
	    public void reduce(List<JobResult> wResults) {
		    super.reduce(wResults);
		    Result r;
		    List<XCatSplitInfo> siList;
		    isAllFileSplits = true;
		    //get counts
		    for (JobResult wr : wResults) {
		        r = (Result)wr;
		        totalLength += r.getTotalLength();
		        numSplits += r.getNumSplits();
			if (isAllFileSplits) {
				if (!r.isAllFileSplits) {
			        	isAllFileSplits = false;
				}
			}
		    }
		    if (!createXCatSplits) {
                    isStorageIndexCompatible = false;
            	    return;
                    } else {
                    // Presized to the summed split count.
                    allSplitInfo = new ArrayList<XCatSplitInfo>(numSplits);

	    	    isStorageIndexCompatible = true;
	    	    for (JobResult wr : wResults) {
			r = (Result)wr;
			siList = r.getSIList();
			// A result whose detail pass did not run has a null list and is skipped.
			if ((null != siList) && !siList.isEmpty()) {
	    	                allSplitInfo.addAll(siList);
	    	            }
	    	            if (isStorageIndexCompatible) {
	    	                if (!r.isStorageIndexCompatible())
	    	                    isStorageIndexCompatible = false;
	    	            }
	                }
                    if (LOG.isInfoEnabled()) {
                        LOG.info("number xcat splits=" + allSplitInfo.size());
	                }
	                if (LOG.isDebugEnabled()) {
	            	    LOG.debug("xcat splits results - storage index compatible=" +
                                      isStorageIndexCompatible);
                    }
    	    }
    	}

        public ArrayList<XCatSplitInfo> getXCatSplitInfo() {
            return allSplitInfo;
        }

        public long getTotalLength() {
            return totalLength;
        }

        public int getNumSplits() {
            return numSplits;
        }

        public boolean isAllFileSplits() {
            return isAllFileSplits;
        }

		public boolean isStorageIndexCompatible() {
			return isStorageIndexCompatible;
		}
	  }

	  /**
	   * Per-batch state written by getSplitsResult and getXCatSplitsResult. Counts start at zero,
	   * and the two compatibility flags start true and can only be cleared.
	   */
	  public static class Result extends JobResult
				 implements Comparable<Result> {
		private int batchNum = 0;
		private long totalLength = 0L;
		private int numSplits = 0;
        private boolean isAllFileSplits = true;
		private boolean gotSplits = false;
		private boolean gotXCatSplits = false;
		private ArrayList<XCatSplitInfo> siList;
		private	ArrayList<XCatInfm> infmList;
		private final boolean createXCatSplits;
	    private boolean isStorageIndexCompatible = true;

	    /**
	     * Used by singleThreadedFetchSplits whatever createXCatSplits is. That makes
	     * checkCompletion treat details as not required there, while computeSplitsResult gets the
	     * real flag separately.
	     */
	    public Result() {
	      this.createXCatSplits = false;
	    }

	    public Result(final boolean createXCatSplits) {
	      this.createXCatSplits = createXCatSplits;
	    }

	    public boolean isStorageIndexCompatible() {
	    	return isStorageIndexCompatible;
		}
	    
		public boolean isAllFileSplits() {
			return isAllFileSplits;
		}

        public ArrayList<XCatSplitInfo> getSIList() {
        	return siList;
        }

		public long getTotalLength() {
	        return totalLength;
	    }

        public int getNumSplits() {
            return numSplits;
        }
        
	    @Override
	    public int compareTo(Result o) {
	      return this.batchNum < o.batchNum ? -1 :
	          this.batchNum == o.batchNum ? 0 : 1;
	    }

		@Override
		public boolean checkCompletion() {
			return gotSplits && ((createXCatSplits && gotXCatSplits) ||
			       	  	         (!createXCatSplits) || gotXCatSplits);
	    }
	  }
	  
	  /**
	   * Returns null instead of throwing in four cases: the list is null or empty, BatchInfo
	   * yields a non-positive batch size, it yields a non-positive thread count, or the parallel
	   * run fails. XCatGetSplits then retries on one thread.
	   */
	  public static SplitsFetcher
                 multiThreadedFetchSplits(final Configuration conf,
				                          final List<XCatPartInfo> pIList,
		                                  final boolean createXCatSplits,
			                              int dop)
   	                                        throws IOException {
		if ((null == pIList) || pIList.isEmpty()) return null;
		final BatchInfo batchInfo = new BatchInfo(conf,
				              pIList.size(), dop,
				              2);
		final int batchSize = batchInfo.getBatchSize();
		if (batchSize <= 0) return null;
		final int numThreads = batchInfo.getNumThreads();
		if (numThreads <= 0) return null;
		final SplitsFetcher sf =
		       new SplitsFetcher(conf, pIList, createXCatSplits,
		    	            batchSize, numThreads);
		if (LOG.isInfoEnabled()) {
		       LOG.info("workers (fetchSplits) started" + " sf=" + sf);
		}
		SfJobOutput sfOut = sf.fetchSplitsInParallel();
		if (LOG.isInfoEnabled()) {
			LOG.info("workers (fetchSplits) finished" + " sf=" + sf);
		}
		if (null == sfOut) {
			return null;
		}
        	// Only reached with a non-null output, so the fetcher's fields hold real totals.
        	sf.finalizeResults(sfOut);
        	return sf;
	}

	/**
	 * Computes the whole list as one Result on the calling thread. It reduces that Result through
	 * the same SfJobOutput as the parallel path, so totals and flags come out alike. Exceptions
	 * from the computation propagate, and a null or empty list makes the constructor throw
	 * IllegalArgumentException.
	 */
	public static SplitsFetcher
                     singleThreadedFetchSplits(final Configuration conf,
                                               final List<XCatPartInfo> infoList,
                                               final boolean createXCatSplits)
											   throws Exception {
		SplitsFetcher sf =
		           new SplitsFetcher(conf, infoList,
		   		                     createXCatSplits);
		List<JobResult> jobResultList=new ArrayList<JobResult>(1); 
		Result r = new Result();
                jobResultList.add(r);
                computeSplitsResult(conf, infoList, r, createXCatSplits);
		SfJobOutput sfOut = new SfJobOutput(createXCatSplits);
                sfOut.reduce(jobResultList);
                sf.finalizeResults(sfOut);
                return sf;
	}

	  public long getTotalLength() {
	      return totalLength;
	  }

	  public int getNumSplits() {
	      return numSplits;
	  }

	  /**
	   * Before finalizeResults this is the empty list created in the constructor. Afterwards it is
	   * the same list object the SfJobOutput holds.
	   */
	  public ArrayList<XCatSplitInfo> getXCatSplitInfo() {
	      return allSplitInfo;
	  }

	  public boolean isStorageIndexCompatible() {
	      return isStorageIndexCompatible;
	  }

	  /**
	   * Must run after reduce, since it only copies the reduced values.
	   */
	  private void finalizeResults(SfJobOutput sfOut) {
                this.totalLength = sfOut.getTotalLength();
                this.numSplits = sfOut.getNumSplits();
                //get allSplitInfo from sfOut
                this.allSplitInfo = sfOut.getXCatSplitInfo();
                this.isStorageIndexCompatible = sfOut.isStorageIndexCompatible();
		this.isAllFileSplits = sfOut.isAllFileSplits();
                if (LOG.isDebugEnabled()) {
      	               LOG.debug(
	                    "totalLength=" + totalLength +
	                    " numSplits=" + numSplits +
	                       " isStoirageIndexCompatible=" +
						   isStorageIndexCompatible +
					" isAllFileSplits=" + isAllFileSplits +
	                    " allSplitInfo.size()=" +
						allSplitInfo.size());
                }
			
	  }
	  
	  /**
	   * Second pass. It needs r.infmList from getSplitsResult. It gives each XCatInfm the block
	   * manager, which may be null, and appends its splits to one list shared by the batch.
	   * r.isStorageIndexCompatible is cleared at the first incompatible partition.
	   */
	  private static void getXCatSplitsResult(final XCatBlockMgr blkMgr,
	                                          final Result r) throws Exception {

	    r.siList = new ArrayList<XCatSplitInfo>();
	    Iterator<XCatInfm> itr = r.infmList.iterator();
	    XCatInfm infm;
	    while (itr.hasNext()) {
			infm = itr.next();
			infm.setBlockMgr(blkMgr);
			infm.addXCatSplits(r.siList);
    	    if (r.isStorageIndexCompatible) {
				if (!infm.isStorageIndexCompatible())
	    	        r.isStorageIndexCompatible = false;
			}
	    }
	    r.gotXCatSplits = true;
	  }

	  /**
	   * Runs the base-split pass and, only if details are requested, the detail pass. A block
	   * manager is passed to the detail pass when three things hold: the getblock configuration
	   * flag (default true) is on, every partition in the batch is all file splits, and dfsConnect
	   * returns a client. Otherwise the detail pass gets null.
	   */
	  public static void computeSplitsResult(final Configuration conf,
	                                 final List<XCatPartInfo> pIList,
	                                 final Result r,
	                                 boolean createXCatSplits)
	                                                 throws Exception {

		  final FileSystem fs = FileSystem.get(conf);
		  getSplitsResult(conf, fs, pIList, r);
		  if (!createXCatSplits) return;

		  XCatBlockMgr blkMgr = null;
		  DFSClient dfsClient = null;

		  boolean useBlockMgr = conf.getBoolean(
					"com.oracle.bigdata.conf.default.splits.getblock", true);
		  // isAllFileSplits is only meaningful here because getSplitsResult has already run.
		  if (useBlockMgr && r.isAllFileSplits()) {
			  dfsClient = XCatBlockMgr.dfsConnect(conf);
			  if (null != dfsClient) {
				    blkMgr = new XCatBlockMgr(dfsClient, conf);
			  }
		  }
		  try {
			  getXCatSplitsResult(blkMgr, r);
		  } finally {
			  // closed whether getXCatSplitsResult returns or throws
			  if (null != dfsClient) {
				  XCatBlockMgr.dfsClose(dfsClient);
			  }
		  }
	  }

}
