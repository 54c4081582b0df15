package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * XCatMapreduceSplit is serializable via Writable.
 * It wraps the split returned from an underlying MapReduce
 * InputFormat. The split returned when this split is deserialized on
 * the reader side is the split generated on the client side and 
 * not generated from the underlying InputFormat on the reader side.
 */
public class XCatMapreduceSplit extends XCatSplit
  implements Writable
{
  /**
   * Wrapped split is written and read through Writable, so it must implement Writable or
   * serialization fails with a ClassCastException.
   */
  InputSplit mapreduceSplit = null;  // wrapped mapreduce split
  // Default constructor required for deserialization
  public XCatMapreduceSplit() {super(); mrType="M2";};

  @SuppressWarnings("unchecked")
  public XCatMapreduceSplit (int partitionId, InputSplit baseSplit)
  {
    // The base split class name is stored so the reader can build an empty instance of the same
    // class before reading its fields.
    super(partitionId,baseSplit.getClass().getName(),"M2");
    mapreduceSplit = baseSplit;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void write (DataOutput out)
    throws IOException
  { 
    // The parent fields must come first because readFields needs the class name they carry before
    // it can read the wrapped split.
    super.write(out);
    final Writable wbs = (Writable) mapreduceSplit;
    wbs.write(out);
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void readFields (DataInput in)
    throws IOException
  {
    super.readFields(in);
    // A new default Configuration is used, so the split class must be loadable from the reader's
    // own classpath.
    final Configuration conf = new Configuration();
    final String className = baseSplitClassName;
    @SuppressWarnings("unchecked")
    Class<? extends InputSplit> splitClass = null;

    try  {
      splitClass = getMapreduceSplitClass (conf,className);
    } catch (ClassNotFoundException ex)  {
      // Class lookup failure is wrapped so callers see it as a read error.
      throw new IOException (ex);
    }

    mapreduceSplit = ReflectionUtils.newInstance(splitClass, conf);
    Writable bsplit = (Writable) mapreduceSplit;
    bsplit.readFields(in);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends InputSplit> 
    getMapreduceSplitClass (Configuration conf, String className)
    throws ClassNotFoundException
  {
    return (Class<? extends InputSplit>)
      conf.getClassByName(className);
  }

  /**
   * Return the wrapped mapreduce split.
   */
  public InputSplit getBaseSplit () { return mapreduceSplit; }

  /** 
   * {@inheritDoc}
   */
  @Override
  public String toString ()
  {
    // Throws if called on an instance built by the default constructor before readFields.
    return super.toString() + " " + mapreduceSplit.toString();
  }
}
