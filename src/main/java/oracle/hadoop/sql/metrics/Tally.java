/*
 * Accumulates the count, sum and sum of squares of long samples, so the mean and the population
 * variance can be derived without storing the samples. Two tallies merge by adding those three
 * totals.
 */
package oracle.hadoop.sql.metrics;

/**
 * Tracks aggregated stats: average, sums, variance
 */
public class Tally {
  private long sumX;
  private long sumSquareX;
  private int numX;
  static final int VAR_MIN_SAMPLES = 10;
  private static final double INIT_VAR = 0.0;
  final int varMinSamples;

  public Tally() {
    this(VAR_MIN_SAMPLES);
  }

  /**
   * Resets the totals first, then rejects a minimum below 1, so Tally(0) throws
   * IllegalArgumentException.
   */
  public Tally(int minSamples) {
    resetStats();
    if (minSamples < 1) {
      throw new IllegalArgumentException("minimum number of samples must be strictly positive");
    }
    this.varMinSamples = minSamples;
  }

  public void update(long val) {
    sumX += val;
    sumSquareX += (val * val);
    numX++;
  }

  public void update(Tally other) {
    sumX += other.sumX;
    sumSquareX += other.sumSquareX;
    numX += other.numX;
  }

  /**
   * Multiplies the sum by factor and the sum of squares by its square, leaving the count
   * unchanged, so the average scales by factor and the variance by factor squared.
   */
  public void scale(long factor) {
    sumX *= factor;
    sumSquareX *= factor*factor;
  }

  public int getNumSamples() {
    return numX;
  }

  public long getSum() {
    return sumX;
  }

  public long getSumSquareX() {
    return sumSquareX;
  }

  public double getAvg() {
    if (numX == 0) {
      return 0;
    }  else {
      return (double) sumX / numX;
    }
  }

  /**
   * Returns 0.0 until the count reaches the minimum, otherwise E[x²] - (E[x])²; with a minimum of
   * 3, samples 1, 2, 3 give 14/3 - 4 = 0.667.
   */
  public double getVar() {
    if (numX >= varMinSamples) {
      double nX = (double) numX;
      return (sumSquareX/nX) - (sumX/nX)*(sumX/nX);
    } else {
      return INIT_VAR;
    }
  }

  public void resetStats() {
    this.sumSquareX= 0;
    this.sumX = 0;
    this.numX = 0;
  }
}
