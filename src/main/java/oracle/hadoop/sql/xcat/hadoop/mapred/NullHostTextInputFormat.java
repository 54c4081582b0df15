/*
 * Produces the text input format's file splits with their host locations removed, for exercising
 * code that must cope with splits naming no host. getSplits lets the parent compute the splits and
 * rebuilds each one as a FileSplit with the same path, start and length but a null host array.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Test - TextInputFormat that sets host field to null.
 *
 */
public final class NullHostTextInputFormat extends TextInputFormat
{

  private final static Log LOG = LogFactory.getLog(NullHostTextInputFormat.class);

  public NullHostTextInputFormat()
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
      LOG.debug("replacing hosts with null hosts");

      if (null == realSplits)
      {
        LOG.debug("TextInputFormat returned null InputSplit[]");
      }
      else
      {
        LOG.debug("TextInputFormat returned numSplits="+realSplits.length);
      }
    }

    // NULL/Zero locations
    InputSplit[] fakeSplits = new InputSplit[realSplits.length];

    int ic =0;

    for (InputSplit realSplit : realSplits)
    {
      FileSplit inputSplit = (FileSplit)realSplit;
      // The cast to String[] selects the FileSplit constructor that takes a host array, since a
      // bare null would match more than one overload.
      fakeSplits[ic++] = new FileSplit(inputSplit.getPath(),
                                       inputSplit.getStart(),
                                       inputSplit.getLength(),
                                       (String[])null);
    }

    return fakeSplits;

  }  // getSplits

} // NullHostTextInputFormat
