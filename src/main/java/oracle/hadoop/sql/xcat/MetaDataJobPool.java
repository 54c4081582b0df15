package oracle.hadoop.sql.xcat;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 *
 * A thread pool with support for Future. The thread pool feature
 * is designed to parallelize mechanical and local processing
 * operating on some internal structure, and not to parallelize worker
 * executions which may cause side-effects (like changing memory or data
 * structures by thread i, and accessed by worker k). This class
 * wraps a fixed thread pool and provides callables a functional way
 * of submitting jobs for processing and retrieving the Future
 * output(s) such that the
 * calling task waits until all futures submitted have returned
 * or failed with an exception. In the failed case, the calling task
 * is expected to know the Error and abort operations, or clean up
 * memory related to work performed where possible.
 * In practice, exceptions, like OutOfMemory or Parsing failures are
 * typically not recoverable at application level for callable work
 * tasks.
 */
public class MetaDataJobPool extends Configured {

  private static final Log LOG = LogFactory.getLog(MetaDataJobPool.class);

  private static String DEFAULT_NAME = "MetaDataJobPool";

  private static String POOLNUM = " #%d";

  /**
   * Executor service field.
   */
  private ExecutorService rawExec;
  /**
   * wrapped Executor service allowing for Future's to be returned
   * from submit operation.
   */
  private ListeningExecutorService exec;

  private boolean isOpen = false;

  /**
   * Create a thread pool with the number of pool threads configured
   * based on the supplied number of threads.  If 0 is supplied, then
   * the thread pool uses an element of parallelism equal to the
   * number of cores on the system.
   *
   * @param conf       configuration hint
   * @param numThreads number of threads in the pool.
   * @param name       thread pool name
   * @throws java.lang.IllegalArgumentException when the conf object is null,
   *                                            numThreads is negative
   */
  public MetaDataJobPool(Configuration conf, int numThreads, String name) {
    // super(conf) runs before the null check because Java requires it first; a null conf is still
    // rejected right after.
    super(conf);
    if (null == conf) {
      throw new IllegalArgumentException("null conf");
    }

    if (numThreads < 0) {
      throw new IllegalArgumentException("numThreads=" + numThreads);
    }

    // if unspecified, use the number of cores as parallelism default
    int poolNumThreads = 0 != numThreads ? numThreads :
      Runtime.getRuntime().availableProcessors();

    if (LOG.isInfoEnabled()) {
      LOG.info("number of job threads=" + poolNumThreads);
    }

    String threadName = null != name ? name : DEFAULT_NAME;

    // Daemon threads keep the pool from blocking JVM exit if close is never called; " #%d" numbers
    // each thread after the pool name.
    rawExec = Executors.newFixedThreadPool(poolNumThreads,
      new ThreadFactoryBuilder().setDaemon(true).
        setNameFormat(threadName + POOLNUM).build());

    // The decorator wraps rawExec so submit returns ListenableFuture, which Futures.addCallback
    // and successfulAsList need.
    exec = MoreExecutors.listeningDecorator(rawExec);
    isOpen = true;
  }

  /**
   * Stop the thread pool immediately, interrupting work still running.
   * <p/>
   * Invoking threadpool methods after shutdown is not supported.
   */
  public void close() {
    // Repeat calls are no-ops; after close exec is null, so submit would throw
    // NullPointerException.
    if (!isOpen) {
      return;
    }
    isOpen = false;
    // shutdown the thread pool so threads do not remain dangling
    try {
      // shutdownNow interrupts running jobs and drops queued ones; any failure is swallowed so
      // close always finishes clearing the fields.
      exec.shutdownNow();
    } catch (Exception ignore) {
    }
    exec = null;
    rawExec = null;
  }

  /**
   * Submit callable work to the thread-pool of fixed sized threads
   * and return the ListenableFuture of the executed JobResult of future
   * <p/>
   * The JobResult Callable return value may, or may not be, used. Caller is
   * responsible for past side-effects related to memory modified of
   * submitted job worker tasks.
   *
   * @param callable Work to be executed.
   * @return ListenableFuture the Future object
   */
  ListenableFuture<JobResult> submit(Callable<JobResult> callable) {
    // Package-private: clients submit through JobClient, which tracks the future and registers the
    // failure callback.
    return exec.submit(callable);
  }

  /**
   * Clients can define derived class instantiations of the
   * JobResult interface, and support rolling up thread pool job execution
   * into an aggregate. Job Callable users are responsible for execution
   * side-effects that modify specific output in parallel executions,
   * and not on the same memory locations.
   */
  public static class JobResult {
    /**
     * Derived class calls this method and return
     * true when work associated with job executed completed normally.
     * or false as result of work executed in
     * job is invalid, out-of-date, so clients know not to waste time
     * retrieving invalid job output.
     * <p/>
     * This method can be ignored by a derived class simply returning
     * true by default.
     *
     * @return the status of completion.
     */
    protected boolean checkCompletion() {
      // Default marks every result valid; returning false from an override makes checkJobResults
      // discard the whole result set.
      return true;
    }
  }

  /**
   * JobClient class interface to the MetaDataPool.
   * Derived classes provide custom implementations
   * initialized with JobOutPut derived classes
   * parameterized. Generic class implementation supplied since
   * applications MetaData schemes may require custom processing
   * goals constituting varying customized outputs.
   * <p/>
   * Additionally, a means for capturing thrown exceptions and target
   * for the input callables, and output futures, are provided for the
   * application layer to gain fine-grained control.
   * <p/>
   * This class is not thread safe. It would be bad to share the instance
   * of a single JobClient across threads.
   */
  public static class JobClient {

    private static final Log LOG = LogFactory.getLog(JobClient.class);

    /**
     * MetaDataJobPool target for execution of the job futures.
     */
    private final MetaDataJobPool jobPool;
    /**
     * Exceptions thrown by worker tasks, exposed by this class,
     * so calling applications can handle failures appropriately
     */
    private List<Throwable> exceptions = null;
    /**
     * Non-blocking callback registered with the MetaDataPool having
     * the same lifecycle as this object.
     */
    private JobClientCallback cb = null;
    /**
     * Output collection of job results.
     */
    private final JobOutput jobOutput;
    /**
     * Collection of callable futures submitted and not yet retrieved.
     */
    private final List<ListenableFuture<JobResult>> futures;

    /**
     * Job Client constructor for instantiation of callable future thread pool
     * submissions.
     *
     * @param jobPool target for execution of the job futures
     */
    public JobClient(MetaDataJobPool jobPool) {
      this(jobPool, null);
    }

    /**
     * Job Client constructor for instantiation of callable future thread pool
     * submissions and JobOutput results sink.
     *
     * @param jobPool   target for execution of the job futures
     * @param jobOutput target output of the results of the job executions
     * @throws java.lang.IllegalArgumentException when jobPool is null
     */
    public JobClient(MetaDataJobPool jobPool, JobOutput jobOutput) {
      if (null == jobPool) {
        throw new IllegalArgumentException("null jobPool");
      }

      this.jobPool = jobPool;
      this.jobOutput = jobOutput;
      // jobOutput may be null; getJobOutput then returns null after collecting results.
      futures = new ArrayList<ListenableFuture<JobResult>>();
    }

    /**
     * Submit the list of callables to the job pool.
     * <p/>
     * Warning: this class is not thread safe.
     *
     * @param callables list of callables submitted for execution.
     */
    public void submit(List<Callable<JobResult>> callables) {
      // A null list throws NullPointerException; each element goes through the single submit, so
      // one null callable stops the loop partway with earlier ones already running.
      for (Callable<JobResult> callable : callables) {
        submit(callable);
      }
    }

    /**
     * Submit a callable task to the job pool for future processing
     * <p/>
     * Warning: this class is not thread safe.
     *
     * @param callable work executed asynchronously when resources become available
     */
    public void submit(Callable<JobResult> callable) {
      if (null == callable) {
        throw new IllegalArgumentException("null worker");
      }
      ListenableFuture<JobResult> future = jobPool.submit(callable);
      futures.add(future);
      // One callback is created lazily and shared by every future this client submits.
      if (null == cb) {
        // setup a callback for when futures fail
        cb = new JobClientCallback(this);
      }
      // The callback can run on a pool thread, which is why addException synchronizes.
      Futures.addCallback(future, cb);
    }

    /**
     * If the exception list is not empty
     * check the first exception and throw it, wrapping it
     * in an IOException if it is not a catchable exception
     */
    protected void checkThrowable() throws IOException, InterruptedException,
      CancellationException, ExecutionException {
      List<Throwable> exceptions = getExceptions();
      if (null != exceptions && !exceptions.isEmpty()) {
        // Only the first recorded failure is rethrown; others stay available through
        // getExceptions.
        Throwable ex = exceptions.get(0);
        if (ex instanceof Error) {
          throw (Error) ex;
        } else if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else if (ex instanceof IOException) {
          throw (IOException) ex;
        } else if (ex instanceof InterruptedException) {
          throw (InterruptedException) ex;
        } else if (ex instanceof CancellationException) {
          throw (CancellationException) ex;
        } else if (ex instanceof ExecutionException) {
          throw (ExecutionException) ex;
        } else {
          // Checked throwables not declared by this method are wrapped in JobClientException, an
          // IOException.
          throw new JobClientException(ex);
        }
      }
    }

    /**
     * Returns null when the list is null, holds a null entry, or any result fails checkCompletion;
     * otherwise returns the same list.
     */
    protected List<JobResult> checkJobResults(List<JobResult> jobResults)
      throws IOException, InterruptedException,
      CancellationException, ExecutionException {

      boolean invalidResults = false;

      if (null != jobResults) {
        for (JobResult result : jobResults) {
          if (null == result) {
            // a failed or cancelled job leaves a null result
            if (LOG.isDebugEnabled()) {
              LOG.debug("job result is null");
            }
            invalidResults = true;
            break;
          }
          // a job not marked completed invalidates the whole result set
          if (!result.checkCompletion()) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("job result not markred completed by user, return null results");
            }
            // Returns before checkThrowable, so a recorded worker exception is not rethrown in
            // this case.
            return null;
          }
        }
      } else {
        invalidResults = true;
      }

      // Runs after the scan so a failed job surfaces as its exception instead of only a null
      // result list.
      checkThrowable();

      if (invalidResults) {
        return null;
      }
      return jobResults;
    }

    /**
     * Get Job output of work submitted for processing.
     * <p/>
     * This method waits until the task completes and associated output
     * reductions have been invoked.
     * By the time this is done, all callables have either
     * been computed or cancelled (unless you have called some own task/callable
     * side-effect method to cause failures, cancellations, etc.)
     *
     * @return job output reduction which is application specific and subclasses
     * MetaDataJobClient have intimate knowledge of its structure
     * @throws IOException          JOBClient Exception captured by the caller
     * @throws InterruptedException thread interrupt during processing
     * @throws java.util.concurrent.CancellationException
     *                              Job task cancellation
     * @throws java.util.concurrent.ExecutionException
     *                              Job task execution exception
     */
    public JobOutput getJobOutput()
      throws IOException, InterruptedException,
      CancellationException, ExecutionException {

      List<JobResult> results = getResults();
      if (null == results) {
        // Null covers no submitted jobs as well as invalid results; in both cases jobOutput.reduce
        // is not called.
        return null;
      }

      if (this.jobOutput != null) {
        this.jobOutput.reduce(results);
      }
      return this.jobOutput;
    }

    /**
     * Get MetaDataPool client job results, waiting for all submitted jobs.
     *
     * @return List results of job invocations or null if none.
     * @throws java.util.concurrent.CancellationException
     *                              If a task was cancelled
     * @throws java.util.concurrent.ExecutionException
     *                              If a task raised an exception at some point
     * @throws java.io.IOException  If a client had an exception
     * @throws java.lang.InterruptedException
     *                              thread interrupted, warning, a NULL returned
     *                              list will be returned to the client (simplifies client workflow error handling)
     */
    public List<JobResult> getResults()
      throws IOException, InterruptedException,
      CancellationException, ExecutionException {

      if (this.futures.isEmpty()) {
        // With nothing submitted, getResults returns null and does not check earlier exceptions.
        return null;
      }

      // bulk submitted callables are likely to be a mix of completions and failures;
      // failed futures yield null entries in the combined list
      ListenableFuture<List<JobResult>> future = Futures.successfulAsList(futures);
      List<JobResult> results = null;
      try {
        // wait for all submitted jobs
        results = future.get();
      } catch (Exception e) {
        // Reached mainly when the waiting thread is interrupted; the exception is recorded and
        // checkThrowable rethrows the first stored one, which may be an earlier job failure.
        addException(e);
        checkThrowable();
        return null;
      } finally {
        // Futures are cleared on every path, so a second call returns null unless new work is
        // submitted; recorded exceptions are not cleared.
        this.futures.clear();
      }

      // return all successfully processed loader jobs
      if (null != results) {
        results = checkJobResults(results);
      }
      return results;
    }

    private void addException(Throwable ex) {
      // Synchronized because pool callback threads may add concurrently; getExceptions reads the
      // list without this lock.
      synchronized (this) {
        if (null == this.exceptions) {
          this.exceptions = new LinkedList<Throwable>();
        }
        this.exceptions.add(ex);
      }
    }

    /**
     * Get Job task Throwables thrown by MetaDataJobPool client job execution
     *
     * @return List of Throwables thrown by client job
     * invocations or null if none.
     */
    public List<Throwable> getExceptions() {
      // Returns the live list or null, not a copy, so callers see later additions.
      return this.exceptions;
    }

    /**
     * Wraps a job failure that is not one of the exception types rethrown directly.
     */
    public static class JobClientException extends IOException {
      private static final long serialVersionUID = 1L;

      public JobClientException(Throwable cause) {
        super(cause);
      }
    }
  }

  /**
   * Non blocking Async capture of failures
   */
  private static class JobClientCallback implements FutureCallback<JobResult> {
    private final JobClient jobClient;

    public JobClientCallback(JobClient jc) {
      this.jobClient = jc;
    }

    @Override
    public void onSuccess(JobResult result) {
    }

    @Override
    public void onFailure(Throwable t) {
      // Only failures are recorded; success results are collected through getResults.
      this.jobClient.addException(t);
    }
  }

  /**
   * Clients can provide reducer aggregator behavior for job futures.
   */
  public static class JobOutput {
    private List<JobResult> jobResult;

    /**
     * Merge/collect the input results into a set of derived-class specific JobOutput
     *
     * @param jobResults the JobResult list to be merged.
     */
    protected void reduce(List<JobResult> jobResults) {
      // The default reducer keeps a reference to the list; subclasses override this to aggregate.
      this.jobResult = jobResults;
    }

    /**
     * Get JobResults
     *
     * @return List of JobResult
     */
    public List<JobResult> getJobResults() {
      return this.jobResult;
    }
  }

}
// End MetaDataJobPool.java
