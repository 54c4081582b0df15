/*
 * Stand-in for the loader library's oracle.hadoop.loader.lib.input.GranuleSplit (no registry
 * serves it): a byte range of a Data Pump file that holds whole rows.
 */
package oracle.hadoop.loader.lib.input;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;

public class GranuleSplit extends FileSplit
{
  /** For readFields. */
  public GranuleSplit()
  {
  }

  public GranuleSplit(Path path, long start, long length, String[] hosts)
  {
    super(path, start, length, hosts);
  }
}
