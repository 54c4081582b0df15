package oracle.hadoop.sql.xcat.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * XCatSplit is the base class for a split of a table partition.
 * It is wrapped in an XCatSplitInfo.
 */
public class XCatSplit implements Writable
{
  private static final Log LOG=
    LogFactory.getLog( XCatSplit.class );

  // mrType for mapred split
  public static final String mapredSplitType="M1";

  // mrType for mapreduce split
  public static final String mapreduceSplitType="M2";
  
  // pid represents table partition
  protected String mrType;
  protected int pid;
  protected long blockId;
  protected String baseSplitClassName;

  /** default constructor...used for reconstruction of split.
   */
  public XCatSplit(){}

  /**
   *@param aPid the table partition id.
   *@param aClassString the class name of the base split.
   *@param myMRType the split type, mapredSplitType or mapreduceSplitType.
   */
  public XCatSplit( int aPid, String aClassString,
    String myMRType )
  {
    pid=aPid;
    baseSplitClassName=aClassString;
    mrType=myMRType;
    // A blockId of 0 means no block is set; toString and getBlockId treat 0 that way.
    blockId=0L;
  }

  @Override
  public String toString()
  {
    return mrType+
      " "+String.valueOf( pid )+
      ((0L!=blockId) ? " " : "")+
      ((0L!=blockId) ? " "+String.valueOf( blockId ) : "")+
      " "+baseSplitClassName;
  }

  /**
   * returns the partition id for an external table
   */
  public int getPartitionId()
  {
    return this.pid;
  }

  /**
   * returns the name of the baseSplit.
   */
  public String getBaseSplitClassName()
  {
    return baseSplitClassName;
  }

  /**
   * mrType is not read here because createSplit has already consumed it to choose the subclass;
   * the field order must match write after that string.
   */
  @Override
  public void readFields(DataInput in) throws IOException
  {
    this.pid=WritableUtils.readVInt( in );
    this.blockId=WritableUtils.readVLong( in );
    this.baseSplitClassName=WritableUtils.readString( in );
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // Field order is mrType, pid, blockId, class name; readFields and createSplit depend on this
    // order.
    WritableUtils.writeString( out, this.mrType );
    WritableUtils.writeVInt(out, this.pid);
    WritableUtils.writeVLong(out, this.blockId);
    WritableUtils.writeString(out, this.baseSplitClassName );
  }

  public boolean isMapreduce()
  {
    return this.mrType.equals( mapreduceSplitType );
  }

  public boolean isMapred()
  {
    return this.mrType.equals( mapredSplitType );
  }

  public static XCatSplit createSplit( DataInput in )
    throws IOException
  {
    String mrType=WritableUtils.readString( in );

    if( mrType.equals( mapredSplitType ) )
    {
      XCatMapredSplit xinSplit=new XCatMapredSplit();
      xinSplit.readFields( in );
      if( LOG.isDebugEnabled() )
        LOG.debug( xinSplit.toString() );
      return xinSplit;

    }
    
    // Any type string other than "M1" is read as a mapreduce split, with no check that it is "M2".
    XCatMapreduceSplit xinSplit=new XCatMapreduceSplit();
    xinSplit.readFields( in );
    if( LOG.isDebugEnabled() )
      LOG.debug( xinSplit.toString() );
    return xinSplit;
    
  }

  public void setBlockId( long blockId )
  {
    this.blockId=blockId;
  }

  /**
   * Returns the block id, or 0 if it is not set.
   */
  public long getBlockId()
  {
    return this.blockId;
  }
  
}
