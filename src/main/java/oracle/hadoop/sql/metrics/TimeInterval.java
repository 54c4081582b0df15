/*
 * Measures wall-clock intervals in milliseconds, each started at construction and closed once by
 * end, and aggregates closed intervals in two kinds of tally. NonOverlappingIntervalTally keeps
 * only the earliest start, the latest stop and a tally of durations, so overlapping time is
 * counted twice. OverlappingIntervalTally keeps a begin-ordered set of disjoint merged intervals,
 * so covered time counts overlaps once. Each tally merges only with a tally of its own kind.
 */
package oracle.hadoop.sql.metrics;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A time interval, with aggregation offered through IntervalTallies.
 */
public class TimeInterval {
  private final long beginTime;
  private Long endTime = null;

  private TimeInterval(long beginTime) {
    this.beginTime = beginTime;
  }

  /**
   * Copy constructor used by the overlapping tally, so it can extend its stored intervals without
   * touching the caller's.
   */
  private TimeInterval(TimeInterval other) {
    this.beginTime = other.beginTime;
    this.endTime = other.endTime;
  }

  public TimeInterval() {
    this(System.currentTimeMillis());
  }

  public boolean hasEnded() {
    return endTime != null;
  }

  public void end() {
    if (hasEnded()) {
      throw new IllegalStateException("Interval already closed");
    }
    this.endTime = System.currentTimeMillis();
  }

  /**
   * Throws until end has been called, and end itself throws on a second call.
   */
  public long duration() {
    if (!hasEnded()) {
      throw new IllegalStateException("Interval not yet closed");
    }
    return (endTime - beginTime);
  }

  public static abstract class IntervalTally {
    public abstract boolean isEmpty();
    public abstract void update(TimeInterval interval);
    public abstract void update(IntervalTally tally);
    public abstract long getSpanDuration();
    public abstract long getCoveredTime();
  }

  public static class NonOverlappingIntervalTally extends IntervalTally {
    /**
     * Sentinel start and stop values; the empty checks in update let the first interval overwrite
     * them directly.
     */
    long minStart = Long.MAX_VALUE;
    long maxStop = Long.MIN_VALUE;
    Tally durations = new Tally();

    public void update(TimeInterval i) {
      if (!i.hasEnded()) {
        throw new IllegalStateException("Internal error: interval not ended");
      }
      boolean empty = isEmpty();

      if (empty || i.beginTime < minStart) {
        minStart = i.beginTime;
      }

      if (empty || i.endTime > maxStop) {
        maxStop = i.endTime;
      }

      durations.update(i.duration());
    }

    public void update(IntervalTally intervalTally) {
      if (intervalTally.isEmpty()) {
        return;
      }
      if (!(intervalTally instanceof NonOverlappingIntervalTally)) {
        throw new IllegalStateException("Internal error: NonOverlappingIntervalTally expected");
      }
      NonOverlappingIntervalTally other = (NonOverlappingIntervalTally) intervalTally;

      boolean empty = isEmpty();

      if (empty || other.minStart < minStart) {
        minStart = other.minStart;
      }

      if (empty || other.maxStop > maxStop) {
        maxStop = other.maxStop;
      }

      durations.update(other.durations);
    }

    public boolean isEmpty() {
      return durations.getNumSamples() == 0;
    }

    /**
     * For intervals [0,10] and [5,20], the span is 20 while the covered time is 10+15 = 25.
     */
    public long getSpanDuration() {
      return (maxStop - minStart);
    }

    public long getCoveredTime() {
      return durations.getSum();
    }
  }

  public static class OverlappingIntervalTally extends IntervalTally {
    /**
     * Note that the tree is identified with the interval coverage,
     *    but all we need is the begin time for locating a new interval
     */
    public static final Comparator<TimeInterval> BEGIN_TIME_INCREASING_ORDER = new Comparator<TimeInterval>() {

      public int compare(TimeInterval o1, TimeInterval o2) {
        return Long.signum(o1.beginTime - o2.beginTime);
      }
    };

    // we order by increasing beginTime
    TreeSet<TimeInterval> bst = new TreeSet<TimeInterval>(BEGIN_TIME_INCREASING_ORDER);

    public void update(TimeInterval i) {
      if (!i.hasEnded()) {
        throw new IllegalStateException("Internal error: interval not ended");
      }

      // The set keeps copies, as it extends its intervals in place.
      if (isEmpty()) {
        bst.add(new TimeInterval(i));
        return;
      }

      // floor gives the stored interval with the greatest begin not after i's begin; since the
      // stored intervals are disjoint, it is the only one that can already contain i's start.
      TimeInterval before = bst.floor(i);
      if (before != null && before.endTime >= i.endTime) {
        // the new interval i is already fully covered
        return;
      }

      TimeInterval combined;
      // If that interval touches or overlaps i's start, it is extended in place, which keeps its
      // position in the set because its begin is unchanged.
      if (before != null && before.endTime >= i.beginTime) {
        combined = before;
        combined.endTime = i.endTime;
      }  else  {
        combined = new TimeInterval(i);
        bst.add(combined);
      }

      // Absorbs the following intervals that start within the combined range. The set
      // {[0,5],[8,12],[14,20]} plus [3,15] extends [0,5] to [0,15], drops [8,12], then drops
      // [14,20] and ends at 20, leaving {[0,20]}.
      SortedSet<TimeInterval> after = bst.tailSet(combined, false);
      // starting from the immediately next
      while (!after.isEmpty()) {
        TimeInterval next = after.first();
        if (next.beginTime > combined.endTime) {
          return;
        }

        after.remove(next);
        // Once a removed interval reaches past the combined end, no later one can overlap, because
        // the set was disjoint.
        if (combined.endTime <= next.endTime) {
          combined.endTime = next.endTime;
          break;
        }
      }
    }

    public void update(IntervalTally other) {
      if (other.isEmpty()) {
        return;
      }

      if (!(other instanceof OverlappingIntervalTally)) {
        throw new IllegalStateException("Internal error: OverlappingIntervalTally expected");
      }
      OverlappingIntervalTally otherTally = (OverlappingIntervalTally) other;

      // Replays each of the other tally's intervals; new ones are stored as copies, so the other
      // tally's set is left unchanged.
      for(TimeInterval interval: otherTally.bst) {
        update(interval);
      }
    }

    public boolean isEmpty() {
      return bst.size() == 0;
    }

    /**
     * On an empty tally, TreeSet.first throws NoSuchElementException.
     */
    public long getSpanDuration() {
      return (bst.last().endTime - bst.first().beginTime);
    }

    /**
     * Sums the merged disjoint intervals, so overlapping time counts once; [0,10] and [5,20] give
     * 20.
     */
    public long getCoveredTime() {
      long covered =0;
      for(TimeInterval interval : bst) {
        covered += interval.duration();
      }
      return covered;
    }
  }
}
