/*
 * Produces the same file splits as the plain text input format but with their host locations
 * replaced, so split placement can be exercised against chosen host names. getSplits lets the
 * parent compute the splits, then rebuilds each one as a new FileSplit with the same path, start
 * and length and a host list taken from the job setting com.oracle.bigdata.test.hosts, or from
 * FAKE_HOSTS when that setting is absent.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Test - InputFormat derived from TextInputFormat that add hosts
 * to the splits.
 *
 */
public final class FakeHostTextInputFormat extends TextInputFormat 
{

  private final static Log LOG = LogFactory.getLog(FakeHostTextInputFormat.class);

  /**
   * Default host names, used when the job sets no test host list.
   */
  private static String[] FAKE_HOSTS = {"Cheese", "Pepperoni"};

  public FakeHostTextInputFormat()
  {
    super();
  }

  @Override
  public InputSplit[] getSplits(final JobConf job, final int numSplits)
    throws IOException
  {
    InputSplit[] realSplits = super.getSplits(job, numSplits);

    if (LOG.isDebugEnabled())
    {
      if (null == realSplits)
      {
        LOG.debug("TextInputFormat returned null InputSplit[]");
      }
      else
      {
        LOG.debug("TextInputFormat returned numSplits="+realSplits.length);
      }
    }

    /*
     * Add some fake hosts here
     */
    String hosts = job.get("com.oracle.bigdata.test.hosts");
    // The setting is split on commas with no trimming, so "a, b" yields the hosts "a" and " b";
    // every split gets this same array.
    String[] hostStrArray = (null != hosts ? hosts.split(",") : FAKE_HOSTS);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("replacing split hosts with "+Arrays.toString(hostStrArray));
    }

    InputSplit[] fakeSplits = new InputSplit[realSplits.length];

    int ic =0;
    for (InputSplit realSplit : realSplits)
    {
      // The cast relies on the parent, a FileInputFormat, returning FileSplits.
      FileSplit inputSplit = (FileSplit)realSplit;
      fakeSplits[ic++] = new FileSplit(inputSplit.getPath(),
                                       inputSplit.getStart(),
                                       inputSplit.getLength(),
                                       hostStrArray);
    }

    return fakeSplits;
  }

}  // FakeHostTextInputFormat
