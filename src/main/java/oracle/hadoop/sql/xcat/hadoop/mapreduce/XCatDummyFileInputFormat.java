package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * This is used to just invoke the protected listStatus method.
 */
public class XCatDummyFileInputFormat extends FileInputFormat {

  /**
   * not used
   */
  @Override
  public RecordReader createRecordReader(InputSplit split,
          TaskAttemptContext context) {
    // Record reading is never done through this class; it exists only to reach listStatus, so any
    // attempt to read records fails fast.
    throw new UnsupportedOperationException();
  }
  /**
   * not used 
   */
  @Override
  public List<InputSplit> getSplits(JobContext context) {
    // Split computation is left to the real input format; this class must not be used as a job's
    // input format.
    throw new UnsupportedOperationException();
  }

  /**
   * calling the protected listStatus method to get the list of files
   * associated with the job.
   * 
   * @param job - the job.
   * 
   * @return the list of file statuses
   * @throws IOException
   */
   public List<FileStatus> getFileStatus (Job job) throws IOException {
      // listStatus is protected in FileInputFormat, so this public wrapper is the only way to list
      // the job's input files from outside a subclass.
      return listStatus (job);
   }
}
