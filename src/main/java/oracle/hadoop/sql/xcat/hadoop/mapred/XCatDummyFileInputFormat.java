/*
 * A FileInputFormat used only to list the files under a job's input paths: getFileStatus runs the
 * inherited listStatus and returns the result as a list. Reading records and computing splits both
 * throw UnsupportedOperationException.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public
class   XCatDummyFileInputFormat<K, V> extends FileInputFormat<K, V>
{

  public XCatDummyFileInputFormat() 
  {
  }

  @SuppressWarnings("unchecked")
  @Override
  public  RecordReader<K, V> getRecordReader(final InputSplit split,
                                             final JobConf job,
                                             final Reporter reporter)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public InputSplit[] getSplits(final JobConf job, final int numSplits)
  {
    throw new UnsupportedOperationException();
  }

  public List<FileStatus> getFileStatus(final JobConf job)
    throws IOException
  {
    FileStatus inputPaths[] = this.listStatus(job);

    // Arrays.asList wraps the array, so the returned list is fixed-size and adding or removing
    // entries throws.
    return Arrays.asList(inputPaths);
  }

}  // XCatDummyFileInputFormat
