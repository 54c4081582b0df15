package oracle.hadoop.sql.xcat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// partInput provides info.
public class XCatPartInput
{

  private static final Log LOG = LogFactory.getLog(XCatPartInput.class);

  /**
   * A null value means the partition has no external number of its own.
   */
  protected final Integer partNum;  // may be null
  // oracle-specific partitioning info
  protected final Integer rfn;            // may be null
  protected final Integer afn;            // may be null
  protected final Integer tsn;            // may be null

  /**
   * Every field is null, which is the form used when no external partitioning info exists.
   */
  protected XCatPartInput()
  {
    partNum = null;
    rfn = null;
    afn = null;
    tsn = null;
  }

  protected XCatPartInput(Integer partnum, 
                          Integer rfn, Integer afn, Integer tsn)
  {
    this.partNum = partnum;
    this.rfn = rfn;
    this.afn = afn;
    this.tsn = tsn;
  }

  public Integer getPartNum() {return partNum;}
  public Integer getRFN() {return rfn;}
  public Integer getAFN() {return afn;}
  public Integer getTSN() {return tsn;}

}
