/*
 * Stand-in for the loader-side library's oracle.hadoop.utils.HadoopCompatibility (not served by
 * any registry). Only the member this project calls, for Hadoop 2 (mapreduce) APIs.
 */
package oracle.hadoop.utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public final class HadoopCompatibility
{
  private HadoopCompatibility()
  {}

  public static TaskAttemptContext makeTaskAttemptContext(Configuration conf, TaskAttemptID id)
  {
    return new TaskAttemptContextImpl(conf, id);
  }
}
