package oracle.hadoop.sql.metrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Interval tallies merge overlapping intervals without changing the intervals handed in. */
public class TimeIntervalTest
{
  @Test
  public void overlappingTallyKeepsCallersIntervals() throws Exception
  {
    TimeInterval first = new TimeInterval();
    TimeInterval second = new TimeInterval();
    // The sleeps make both durations nonzero. second starts with first and ends later, so first
    // lies inside second.
    Thread.sleep(5);
    first.end();
    Thread.sleep(5);
    second.end();
    long firstDuration = first.duration();

    TimeInterval.OverlappingIntervalTally tally = new TimeInterval.OverlappingIntervalTally();
    tally.update(first);
    tally.update(second);
    // update must leave first's duration as it was.
    assertEquals(firstDuration, first.duration());
    // and merges the two into one
    assertEquals(tally.getSpanDuration(), tally.getCoveredTime());
  }
}
