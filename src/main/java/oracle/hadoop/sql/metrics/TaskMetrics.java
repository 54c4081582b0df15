/*
 * Records a tree of timed tasks, where each node holds counters, value tallies and interval
 * tallies keyed by task. A node is created by startSubTask on its parent and times itself from
 * construction. When it ends, it pushes its own interval and all its aggregates into the parent,
 * so totals roll up the tree as subtasks finish. Errors are either rethrown in strict mode or
 * logged and mark the node invalid. Both the strict flag and invalidity spread to the whole
 * connected tree.
 */
package oracle.hadoop.sql.metrics;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import oracle.hadoop.sql.metrics.TimeInterval.IntervalTally;
import oracle.hadoop.sql.metrics.TimeInterval.NonOverlappingIntervalTally;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hierarchical task metrics
 */
public class TaskMetrics {
  public enum METRIC {
    FETCH__RECORDS,
    FETCH__OUTPUT_BYTES,
    GETINFO_OUTPUT_BYTES
  };

  public enum TASK {
    // Reader tasks
    READER__OPEN,
    READER__CLOSE,
    READER__SKIP,
    READER__GRANULE,
    READER__FETCH,
    READER__FETCH_INIT,
    READER__GET_PARTKEY_NAMES,
    READER__GET_PARTKEY_VALUES,

    // Describe tasks
    DESCRIBE__OPEN,
    DESCRIBE__CLOSE,
    DESCRIBE__GET_JXAD_CONTEXT_REQTYPE,
    DESCRIBE__GET_SPLITS_DOC_REQTYPE,
    DESCRIBE__GET_STORAGE_OBJECT_DOC_REQTYPE,
    DESCRIBE__GET_STREAM_METADATA_REQTYPE,
    DESCRIBE__GET_SIZE_DOC_REQTYPE,
    DESCRIBE__GET_XADDOC_REQTYPE,

    // Some statistics on the cache
    BLOCKMGR__CACHE_BLOCKS,

    // general
    SPLITINFO_BUILD,
    GETINFO_BUILD,
    SERDE_PROPCACHE,
    DESCRIBE__INVALID_GET_REQTYPE
  }

  private static final Log LOG = LogFactory.getLog(TaskMetrics.class);
  public static boolean isLoggingEnabled() {
    return LOG.isDebugEnabled();
  }

  public static void log(Object msg) {
    LOG.debug(msg);
  }

  public static void debug(Object msg, Throwable t) {
    LOG.debug(msg, t);
  }

  /**
   * Value tallies, filled from the counters and tallies that ended subtasks merge up into this
   * node.
   */
  protected final EnumMap<METRIC, Tally> tallies = new EnumMap<METRIC, Tally>(METRIC.class);
  /**
   * Holds the durations of ended direct subtasks under their own task names, plus whatever those
   * subtasks rolled up from below.
   */
  protected final EnumMap<TASK, IntervalTally> intervalTallies = new EnumMap<TASK, IntervalTally>(TASK.class);
  protected final EnumMap<TASK, TaskMetrics> subtasks = new EnumMap<TASK, TaskMetrics>(TASK.class);
  private boolean lenient = true;

  /**
   * Turns strict mode on here, in every subtask and in the parent; the lenient check stops the
   * recursion from bouncing back between nodes already switched.
   */
  public void setStrictMode() {
    if (lenient) {
      lenient = false;
      for(TaskMetrics subtask : subtasks.values()) {
        subtask.setStrictMode();
      }

      if (parent != null && parent.lenient) {
        parent.setStrictMode();
      }
    }
  }

  protected boolean valid = true;

  /**
   * @return true iff upto now the task was executed with no errors,
   *              a false value indicates the metrics on this task should be ignored
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Marks this task metrics as invalid => (upto now, under this node) this task instance was in error
   * Note that if an exception is reported at an ancestor, then it will be invalidated too.
   */
  private void invalidate() {

    // Checking valid first ends the mutual recursion between child and parent. Because a parent
    // also invalidates its subtasks, an error anywhere invalidates every node in the tree,
    // siblings included.
    if (valid) {

      valid = false;
      for(TaskMetrics subtask : subtasks.values()) {
        subtask.invalidate();
      }

      // invalidate parents
      if (parent != null && parent.valid) {
        parent.invalidate();
      }
    }
  }

  /**
   * Starting the same task a second time replaces the earlier child in the map; the new child
   * copies this node's current lenient and valid flags.
   */
  public TaskMetrics startSubTask(TASK task) {
    TaskMetrics sub = new TaskMetrics(task, this);
    subtasks.put(task, sub);
    return sub;
  }

  public TaskMetrics getSubTask(TASK task) {
    return subtasks.get(task);
  }

  protected void updateTally(METRIC metric, long val) {
    getTally(metric).update(val);
  }

  protected void updateTally(METRIC metric, Tally val) {
    getTally(metric).update(val);
  }

  protected void updateTally(TASK task, IntervalTally val) {
    getIntervalTally(task).update(val);
  }

  protected void updateTally(TASK task, TimeInterval interval) {
    getIntervalTally(task).update(interval);
  }

  /**
   * Creates the tally lazily on first access, so reading a task never seen gives an empty tally
   * rather than null.
   */
  public IntervalTally getIntervalTally(TASK task) {
    IntervalTally t = intervalTallies.get(task);
    if (t == null) {
      t = makeIntervalTally();
      intervalTallies.put(task, t);
    }
    return t;
  }

  public Collection<IntervalTally> getAllIntervalTallies() {
    return intervalTallies.values();
  }

  protected IntervalTally makeIntervalTally() { return new NonOverlappingIntervalTally();  }

  public Tally getTally(METRIC metric) {
    Tally t = tallies.get(metric);
    if (t == null) {
      t = makeTally();
      tallies.put(metric, t);
    }
    return t;
  }

  protected Tally makeTally() { return new Tally(); }

  public final TASK name;
  private final TimeInterval interval = new TimeInterval();
  private final TaskMetrics parent;

  private final EnumMap<METRIC, Long> counters = new EnumMap<METRIC, Long>(METRIC.class);

  public String displayName;

  private TaskMetrics(TASK name, TaskMetrics parent) {
    this.name = name;
    this.parent = parent;
    if (parent != null) {
      this.lenient = parent.lenient;
      this.valid = parent.valid;
    }
  }

  public TaskMetrics() {
    this(null, null);
  }

  public void setDisplayName(String name) {
    displayName = name;
  }

  public void incrementCounter(METRIC metric, long delta) {
    // Absent counters read as 0, so the first increment stores delta itself.
    counters.put(metric, getValue(metric)+delta);
  }

  public long getValue(METRIC metric) {
    Long value = counters.get(metric);
    return (value != null) ? value : 0;
  }

  public boolean hasEnded() { return interval.hasEnded(); }
  public long duration() { return interval.duration(); }
  /**
   * Fails if this task already ended or any subtask is still open. The parent then gets one
   * interval sample under this task's name, the merged interval tallies, each counter as a single
   * value sample and the merged value tallies; a FETCH__RECORDS counter of 500 becomes one sample
   * of 500 in the parent's tally.
   */
  private void _end() {
    if (interval.hasEnded()) {
      throw new IllegalStateException("Internal error: task already ended");
    }

    for(TaskMetrics subtask: subtasks.values()) {
      if (!subtask.hasEnded()) {
        throw new IllegalStateException("Internal error: subtask not ended");
      }
    }
    interval.end();

    // aggregate in parents
    if (parent != null) {
      parent.updateTally(name, interval);

      for(Map.Entry<TASK, IntervalTally> e : intervalTallies.entrySet()) {
        parent.updateTally(e.getKey(), e.getValue());
      }

      for(Map.Entry<METRIC, Long> e : counters.entrySet()) {
        parent.updateTally(e.getKey(), e.getValue());
      }

      for(Map.Entry<METRIC, Tally> e : tallies.entrySet()) {
        parent.updateTally(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Any RuntimeException from ending, including the state checks, goes through handle; when it
   * comes from a state check, the interval stays open.
   */
  public void end() {
    try {
      _end();
    } catch(RuntimeException rte) {
      handle(rte);
    }
  }

  /**
   * @param rte Exception encountered for this task
   */
  public void handle(RuntimeException rte) {
    // Lenient mode swallows the exception after logging it and invalidating the tree; strict mode
    // rethrows it unchanged.
    if (lenient) {
      LOG.error("Invalidating metrics due to exception", rte);
      invalidate();
    } else {
      throw rte;
    }
  }
}
