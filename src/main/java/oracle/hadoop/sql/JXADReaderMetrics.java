/*
 * Ends and logs a reader's timing subtasks: a fetch subtask nested under the granule subtask, and
 * the granule subtask itself. Each end method ends its subtask before checking whether TaskMetrics
 * logging is on, so the timing is recorded even when nothing is logged. If logging is on, a
 * summary line is logged when the subtask is valid; otherwise the message stays "N/A". A
 * RuntimeException while building the line is passed to a handler, and "N/A" is logged.
 */
package oracle.hadoop.sql;

import java.util.EnumSet;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics.METRIC;
import oracle.hadoop.sql.metrics.TimeInterval.IntervalTally;

import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__CLOSE;
import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__FETCH;
import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__FETCH_INIT;
import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__GRANULE;
import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__OPEN;
import static oracle.hadoop.sql.metrics.TaskMetrics.TASK.READER__SKIP;

public class JXADReaderMetrics extends JXADMetrics
{
  /**
   * READER__GRANULE is left out of this set; it serves only as the parent under which the fetch
   * subtask is found.
   */
  static final EnumSet<TaskMetrics.TASK> JNI_TASKS = EnumSet.of(READER__OPEN,
        READER__FETCH_INIT, READER__FETCH, READER__SKIP, READER__CLOSE);

  @Override
  protected EnumSet<TaskMetrics.TASK> getJNICallTasks() {
    return JNI_TASKS;
  }
  
  public JXADReaderMetrics()
  {
    super("JXAD READER");
  }

  public void endAndLogFetchSubTask()
  {
    String message = "N/A";
    try
    {
      // The fetch subtask lives two levels down: the granule subtask of this object, then its
      // fetch child. If either is missing, the throw is caught below and "N/A" is logged.
      TaskMetrics granuleSubTask = getSubTask(READER__GRANULE);
      if(granuleSubTask == null)
      {
        throw new IllegalStateException(
              "Internal error: no TASK."+READER__GRANULE.name()+" found");
      }
      TaskMetrics fetchSubTask = granuleSubTask.getSubTask(READER__FETCH);
      if(fetchSubTask == null) 
      {
        throw new IllegalStateException(
              "Internal error: no TASK."+READER__FETCH.name()+" found");
      }
      // set counters for fetch task in case not set yet
      fetchSubTask.incrementCounter(METRIC.FETCH__OUTPUT_BYTES, 0L);
      fetchSubTask.incrementCounter(METRIC.FETCH__RECORDS, 0L);

      fetchSubTask.end();
      if(!TaskMetrics.isLoggingEnabled())
      {
        return;
      }
      if(fetchSubTask.isValid()) 
      {
        message = "jxad_task: "+fetchSubTask.name+
                          ", time: "+fetchSubTask.duration()+
                          ", records: "+fetchSubTask.getValue(METRIC.FETCH__RECORDS)+
                          ", bytes: "+fetchSubTask.getValue(METRIC.FETCH__OUTPUT_BYTES);
      }
    }
    catch(RuntimeException rE)
    {
      handle(rE);
    }

    TaskMetrics.log(message);
  }

  public void endAndLogGranuleSubTask()
  {
    // Unlike the fetch path, a missing granule returns silently and logs nothing.
    TaskMetrics granuleSubTask = getSubTask(READER__GRANULE);
    if(granuleSubTask == null)
    {
      return;
    }
    granuleSubTask.end();
    if(!TaskMetrics.isLoggingEnabled())
    {
      return;
    }
    
    String message = "N/A";
    try
    {
      if(granuleSubTask.isValid())
      {
        // Both total_time and java_time come from these totals, which combine every interval tally
        // of the granule.
        final IntervalTally totals = makeIntervalTally();
        for(IntervalTally tally : granuleSubTask.getAllIntervalTallies())
        {
          totals.update(tally);
        }
        message = "jxad_task: "+granuleSubTask.name+
                    ", id: "+granuleSubTask.displayName+
                    ", total_time: "+totals.getSpanDuration()+
                    ", java_time: "+totals.getCoveredTime()+
                    ", number_fetches: "+granuleSubTask.getTally(METRIC.FETCH__RECORDS).getNumSamples()+
                    ", total_records: "+granuleSubTask.getTally(METRIC.FETCH__RECORDS).getSum()+
                    ", total_bytes: "+granuleSubTask.getTally(METRIC.FETCH__OUTPUT_BYTES).getSum();
      }
    }
    catch(RuntimeException rE)
    {
      // This error goes to the granule subtask's handler, not this object's as in the fetch path.
      granuleSubTask.handle(rE);
    }

    TaskMetrics.log(message);
  }
}
