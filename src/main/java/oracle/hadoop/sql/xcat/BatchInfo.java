package oracle.hadoop.sql.xcat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 *
 * Helper class providing info on how to partition a given task for processing
 * based on # of tasks to process and user DOP hint.  Derived classes are responsible
 * for dividing up the user level work tasks to sub-tasks and equally dividing level
 * the sub-tasks into batches of given batchsize based on degree of parallelism hint
 * this #threads and batchsize is used, by derived classes, for execution of worker threads.
 */
public class BatchInfo {

  private static final Log LOG = LogFactory.getLog(BatchInfo.class);

  /** number of available processors */
  public static final int NUM_PROCESSORS = Runtime.getRuntime().availableProcessors();
  /**
   * minimum DOP hint value which indicates use default min of numprocessors for given NUM_PROCESSORS
   */
  public static int MIN_DOP = 0;

  /**
   * maximum allowed DOP hint value
   */
  public static int MAX_DOP = 256;

  /** maximum lazy parallelism. */
  public static int MAX_ADD_THREADS = 10;

  /**
   * User DOP hint value used to disable conditional parallelism and revert to previous behavior.
   */
  public static int DOP_DISABLED = (MIN_DOP - 1);

  /**
   * Batch size is the number of items to be processed by a single thread when multi-threaded
   * processing: 1 when there are no more items than the DOP,
   * else the number of items divided by the DOP, rounded up
   */
  private final int batchSize;

  /**
   * The number of threads (1 == single threaded) with no parallelism loading columns.
   */
  private final int numThreads;

  /**
   * Check DOP hint and define batch information behavior
   *
   * @param conf        configuration hint
   * @param numColInfos number of items to be processed
   * @param dop_hint    user supplied degree of parallelism hint.
   * @throws IllegalArgumentException when the conf object is null
   */
  public BatchInfo(Configuration conf, int numColInfos, int dop_hint) {
    // Passes 0 extra threads, so a MIN_DOP hint resolves to exactly NUM_PROCESSORS.
    this(conf, numColInfos, dop_hint, 0);
  }

  /**
   * Check DOP hint and define batch information behavior
   *
   * @param conf         configuration hint
   * @param numColInfos  number of items to be processed.
   * @param dop_hint     user supplied degree of parallelism hint.
   * @param addThreadVal additional threads added to DOP hint acting as a floor,
   *                     ceiling and goal for lazy parallelism
   * @throws IllegalArgumentException when the conf object is null
   */
  public BatchInfo(Configuration conf, int numColInfos, int dop_hint, int addThreadVal) {
    if (null == conf) {
      throw new IllegalArgumentException("null conf");
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("batch info: numParts=" + numColInfos + " dop_hint=" + dop_hint);
    }
    // DOP_DISABLED sits one below MIN_DOP, so passing it here is rejected rather than treated as a
    // special value.
    if (!isDopInRange(dop_hint)) {
      // The dop_hint is out of min/max range
      throw new IllegalArgumentException("dop_hint out of min/max range=" + dop_hint);
    }

    int tmpBatchSize = 0;
    int tmpNumThreads = 0;
    int dop = 0;

    // Out-of-range extra thread counts are ignored rather than rejected, so the default DOP never
    // exceeds NUM_PROCESSORS + MAX_ADD_THREADS.
    if (addThreadVal < 0 || addThreadVal > MAX_ADD_THREADS) {
      addThreadVal = 0;
    }

    // With zero or negative items both batchSize and numThreads stay 0, and callers must handle a
    // zero thread count.
    if (numColInfos > 0) {

      int batch_size;
      int num_threads;
      int defaultDop = NUM_PROCESSORS + addThreadVal;
      // A hint of MIN_DOP (0) means "use the default", which is the processor count plus any valid
      // extra threads.
      if (dop_hint == MIN_DOP) {
        dop = defaultDop;
      } else {
        dop = dop_hint;
      }
      if (numColInfos <= dop) {
        // each item gets its own thread, condition works for
        // a single item as well
        batch_size = 1;
        num_threads = numColInfos;
      } else {
        // multi-threaded
        batch_size = numColInfos / dop;
        if (numColInfos % dop > 0) // numColInfos / dop
        {
          batch_size++;
        }
        // calculate the number of threads, using the calculated batch size, that will cover numColInfos.
        // We can process numColInfos with fewer threads then dop.  This is the least number of threads
        // needed to process numColInfos keeping the number of worker loaders the same as given dop.
        num_threads = (numColInfos + batch_size - 1) / batch_size;

      }
      tmpBatchSize = batch_size;
      tmpNumThreads = num_threads;
    }

    this.batchSize = tmpBatchSize;
    this.numThreads = tmpNumThreads;

    if (LOG.isInfoEnabled()) {
      LOG.info("batch info numProcessors=" + NUM_PROCESSORS + " dop=" + dop +
        " batchsize=" + batchSize + " numThreads=" + numThreads);
    }
  }

  /**
   * Get the number of threads for multi-threaded execution of dividing worker tasks into batches.
   * numThreads is set to 1 for a single-threaded execution.
   *
   * @return number of threads.
   */
  public int getNumThreads() {
    return numThreads;
  }

  /**
   * Get batch size for multi-threaded execution of worker tasks; with batchSize set to 1,
   * each thread processes a single item.
   *
   * @return batch size.
   */
  public int getBatchSize() {
    return batchSize;
  }

  /**
   * Is the given hint in the valid range of values or not.
   *
   * @param dop degree of parallelism hint
   * @return true if within the range
   */
  public static boolean isDopInRange(int dop) {
    // Bounds are inclusive, so 0 (default) and 256 are both accepted.
    return dop >= MIN_DOP && dop <= MAX_DOP;
  }

}
// End BatchInfo.java
