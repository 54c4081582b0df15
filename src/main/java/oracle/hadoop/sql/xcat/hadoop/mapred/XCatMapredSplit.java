package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * This class wraps, marshals and unmarshals a Hadoop 
 * mapred InputSplit.
 * An xcat base split is normally serialized via a call on the write method.
 * On deserialization of the split, a call is made to <code>readFields()</code> 
 * method to pick up the subordinate {@code inputSplit}.
 *
 */
public class XCatMapredSplit extends XCatSplit 
  implements Writable
{
  /**
   * underlying split wrapped by this xcat split
   */
  InputSplit mapredSplit = null;

  public XCatMapredSplit()
  {
    super();
    // "M1" tags the split as a mapred type; it must match the value the other constructor passes
    // to super.
    this.mrType = "M1";
  } // XCatMapredSplit

  /**
   * Create an XCat mapreduce split
   * @param partId - partition id
   * @param inputSplit - MapReduce InputSplit that this xcat 
   *                     split will wrap
   */
  public XCatMapredSplit(final int partId, final InputSplit inputSplit)
  {
    // The split's class name is stored so readFields can create the same split class again.
    super(partId, inputSplit.getClass().getName(), "M1");
    this.mapredSplit   = inputSplit;
  }  // XCatMapredSplit

  /**
   * Writes the split to output stream.
   * First writes out the super class fields followed
   * by the wrapped split.
   * @param out output stream
   * @throws IOException
   */
  public void write(final DataOutput out) throws IOException
  {
    super.write(out);
    mapredSplit.write(out);
  }  // write

  /**
   * Gets serialized split from a serialized stream and builds 
   * the wrapped xcat split. The first part of the stream contains the 
   * super xcat split fields. <code>super.write(out)</code> has been 
   * called by <code>write(out)</code> to serialize the super class.
   * <p>
   * Once the super class fields have been booted in, we get the base 
   * split class name and use it to boot in the split that is being wrapped.
   * @param in input stream
   * @throws IOException
   */
  public void readFields(final DataInput in) throws IOException
  {
    // Fields must be read in the order write produced them: first the superclass fields, then the
    // wrapped split.
    super.readFields(in);

    // MapRed InputSplit implements Writable

    Configuration conf = new Configuration();
    Class<? extends InputSplit> splitClass;
    try
    {
      splitClass = 
        getMapredSplitClass(conf, this.baseSplitClassName);
    }
    catch (ClassNotFoundException e)
    {
      // ClassNotFoundException is wrapped so that readFields only throws IOException.
      throw new IOException(e);
    }

    this.mapredSplit = ReflectionUtils.newInstance(splitClass, conf);
    mapredSplit.readFields(in);

  }  // readFields

  /**
   * Get MapRed splitclass - from className
   * @param conf - Configuration
   * @param className - from baseSplitClassName - only deserializer gets
   * @throws ClassNotFoundException
   */
  private static Class< ? extends InputSplit> 
    getMapredSplitClass(final Configuration conf,
                        final String className)
    throws ClassNotFoundException
  {
    return conf.getClassByName(className).asSubclass(InputSplit.class);
  }

  public InputSplit getBaseSplit()
  {
    return this.mapredSplit;
  }

  public String toString()
  {
    // Throws NullPointerException if no split has been wrapped or read yet.
    return super.toString() + " " + this.mapredSplit.toString();
  }

}  // XCatMapredSplit
