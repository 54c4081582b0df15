/*
 * Times a JXAD object's work as task metrics and logs a one-line summary when it ends. Subclasses
 * name their JNI call tasks, and getOCIntervalTally merges those tasks' interval tallies into the
 * span and covered times that endAndLog reports.
 */
package oracle.hadoop.sql;

import java.util.EnumSet;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TimeInterval;

/* Task metrics for a JXAD object, with summary logging of the time
 * spent in its JNI call tasks.
 */
public abstract class JXADMetrics extends TaskMetrics {

  /**
   * @return The set of JNI call tasks for this object.
   */
  protected abstract EnumSet<TASK> getJNICallTasks();

  public JXADMetrics(
          String name) {
    this.setDisplayName(name);
  }

  /**
   * The call to end runs before the logging check, so timing stops even when logging is off. The
   * summary stays "N/A" when the metrics are invalid or a RuntimeException is passed to handle.
   */
  public void endAndLog() {
    this.end();

    if (!JXADMetrics.isLoggingEnabled()) {
      return;
    }

    String jxadSummary = "N/A";
    if (this.isValid()) {
      try {
        TimeInterval.IntervalTally jniTally = this.getOCIntervalTally();
        jxadSummary = "jxad_object: " + displayName
                + ", total_time: "+jniTally.getSpanDuration()
                + ", java_time: "+jniTally.getCoveredTime();
      } catch (RuntimeException ex) {
        this.handle(ex);
      }
    }
    log(jxadSummary);
  }

  /**
   * Same flow as endAndLog, but for any TaskMetrics, logging its name and duration.
   */
  public static void endAndLog(TaskMetrics tm) {
    tm.end();

    if (!JXADMetrics.isLoggingEnabled()) {
      return;
    }

    String jxadSummary = "N/A";
    if (tm.isValid()) {
      try {
        jxadSummary = "jxad_task: " + tm.name
                + ", time: " + tm.duration();
      } catch (RuntimeException ex) {
        tm.handle(ex);
      }
    }
    log(jxadSummary);
  }

  public TimeInterval.IntervalTally getOCIntervalTally() {
    TimeInterval.IntervalTally it = this.makeIntervalTally();
    // Tasks without a tally are skipped, so an empty task set returns the fresh tally unchanged.
    for (TASK task : this.getJNICallTasks()) {
      TimeInterval.IntervalTally itTask = this.getIntervalTally(task);
      if (itTask != null) {
        it.update(itTask);
      }
    }
    return it;
  }
}
