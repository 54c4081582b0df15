/*
 * Records timing metrics for describe-phase requests. getJNICallTasks names the describe request
 * tasks that count as JNI calls, which the base metrics class uses to aggregate them.
 * endAndLogGetInfoTask ends one such subtask and logs its name, duration and output byte count, or
 * "N/A" when no valid figures are available.
 */
package oracle.hadoop.sql;

import java.util.EnumSet;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics.TASK;

public class JXADDescribeMetrics extends JXADMetrics {

    // Aggregate metrics
    static final EnumSet<TASK> JNI_TASKS =
        EnumSet.of(TASK.DESCRIBE__OPEN,
                   TASK.DESCRIBE__GET_JXAD_CONTEXT_REQTYPE,
                   TASK.DESCRIBE__GET_SIZE_DOC_REQTYPE,
                   TASK.DESCRIBE__GET_SPLITS_DOC_REQTYPE,
                   TASK.DESCRIBE__GET_STORAGE_OBJECT_DOC_REQTYPE,
                   TASK.DESCRIBE__GET_STREAM_METADATA_REQTYPE,
                   TASK.DESCRIBE__GET_XADDOC_REQTYPE,
                   TASK.DESCRIBE__CLOSE);

    @Override
    protected EnumSet<TASK> getJNICallTasks() {
        // The same static set is returned on every call.
        return JNI_TASKS;
    }

    public JXADDescribeMetrics() {
        super("JXAD DESCRIBE");
    }

    public void endAndLogGetInfoTask(TaskMetrics.TASK task) {
        String logMsg = "N/A";
        try {
            // A missing subtask throws IllegalStateException, which the catch below passes to
            // handle, so "N/A" is logged.
            TaskMetrics getInfoRootMetric = getSubTask(task);
            if (null == getInfoRootMetric) {
                throw new java.lang.IllegalStateException(
                    "Internal error: no " + task + " found");
            }
            
            // Note: end() must be called regardless isLoggingEnabled.
            getInfoRootMetric.end();
            
            // Don't collect metrics that will not be output to the log.
            if (!TaskMetrics.isLoggingEnabled()) {
                // This early return also skips the final log call, so nothing is logged when
                // logging is off.
                return;
            }
            
            // An invalid metric leaves the message at "N/A".
            if (getInfoRootMetric.isValid()) {
                logMsg =
                    "jxad_task: " + getInfoRootMetric.name
                    + ", time: " + getInfoRootMetric.duration()
                    + ", bytes: " + getInfoRootMetric.getValue(
                        TaskMetrics.METRIC.GETINFO_OUTPUT_BYTES);
            }
        } catch (RuntimeException e) {
            // After handle returns, execution falls through and the default or partly built
            // message is still logged.
            handle(e);
        }

        TaskMetrics.log(logMsg);
    }

}
