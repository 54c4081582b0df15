package oracle.hadoop.sql.xcat.hadoop;

import java.util.ArrayList;

/**
 * XCatSplitInfo holds an {@link XCatSplit} together with its length,
 * encoded form, preferred hosts and storage IDs.
 */
public class XCatSplitInfo implements Comparable<XCatSplitInfo>
{
  private XCatSplit split;
  private long length;

  // encoded split, could be null if the specific
  // type of hadoop does not support "opaque" split
  private String opaqueSplit;

  // partition and block location info
  private Integer partNum;
  private Integer rfn;
  private Integer afn;
  private Integer tsn;
  private int rsn=-1;
  private long start=-1;
  
  private boolean hasBinds=false;
  // where the actual split is calc
  private String label;
    
  // this split has already been assigned to a thread
  private boolean assigned=false;

  // weight of this split based on load factor
  private long weight;

  // true indicates that the storageIDs are preferred
  // over the hosts of this split.
  private boolean usedStorageIDs=false;
  
  private ArrayList<String> hosts = null;
  private ArrayList<String> storageIDs = null;

  /** Constructor. */
  public XCatSplitInfo(){}

  /**
   * orders by descending weight.
   */
  @Override
  public int compareTo(XCatSplitInfo o)
  {
    // Larger weight sorts first; equal weights compare as 0, so sorting keeps their relative order
    // only if the sort is stable.
    if( weight < o.getWeight() )
      return 1;
    else if( weight == o.getWeight() )
      return 0;
    else
      return -1;
  }
  
  public void setPartNum( Integer partNum )
  {
    this.partNum=partNum;
  }

  public void setRFN( Integer rfn )
  {
    this.rfn=rfn;
  }

  public void setAFN( Integer afn )
  {
    this.afn=afn;
  }

  public void setTSN( Integer tsn )
  {
    this.tsn=tsn;
  }

  public void setRSN( int rsn )
  {
    this.rsn=rsn;
  }

  public void setStart( long start )
  {
    this.start=start;
  }
  
  public Integer getPartNum()
  {
    return this.partNum;
  }
  
  public Integer getRFN()
  {
    return this.rfn;
  }

  public Integer getAFN()
  {
    return this.afn;
  }

  public Integer getTSN()
  {
    return this.tsn;
  }

  public int getRSN()
  {
    return this.rsn;
  }

  public long getStart()
  {
    return this.start;
  }

  private void initHosts( String[] myHosts, String[] myStorageIDs )
  {
    if( null != myHosts && myHosts.length > 0 )
    {
      int myHostLen=myHosts.length;

      // If lengths are different, then do not capture the
      // incoming storage IDs!
      int myLen=0;
      if( null != myStorageIDs )
        myLen=myStorageIDs.length;
      // Storage IDs are kept only when they match the hosts one to one; otherwise storageIDs stays
      // an empty list.
      if( myLen != myHostLen )
        myLen=0;
      hosts = new ArrayList<String>(myHostLen);
      this.storageIDs=new ArrayList<String>(myHostLen);

      for( int i=0 ; i < myHostLen ; i++ )
      {
        String host=myHosts[i];
        // A null host is skipped together with the storage ID at the same index, so the two lists
        // stay aligned.
        if( host == null )
        {
          continue;
        }
        hosts.add(host);
        if( 0 != myLen )
          this.storageIDs.add(myStorageIDs[i]);
      }
    }
    else
    {
      // init to 0 element array
      hosts = new ArrayList<String>(0);
      storageIDs = new ArrayList<String>(0);
    }
  }
  
  /**
   * partNum starts null, and rsn and start stay at -1 until set.
   */
  public XCatSplitInfo( XCatSplit mySplit, long lengthV, String[] myHosts,
    String[] myStorageIDs, String myOpaqueSplit )
  {
    this.split=mySplit;
    this.length=lengthV;
    this.opaqueSplit=myOpaqueSplit;
    this.partNum=null;
    initHosts( myHosts, myStorageIDs );
  }

  public XCatSplit getSplit()
  {
    return this.split;
  }

  public long getLength()
  {
    return length;
  }

  public int getNumHosts()
  {
    if(null!=hosts)
      return hosts.size();
    else
      return 0;
  }
    
  public ArrayList<String> getHosts()
  {
    return this.hosts;
  }

  public ArrayList<String> getStorageIDs()
  {
    return this.storageIDs;
  }

  public void setStorageIDs( ArrayList<String> storageIDsV )
  {
    this.storageIDs=storageIDsV;
  }

  public String getOpaqueSplit()
  {
    return this.opaqueSplit;
  }

  public void setLabel( String myLabel )
  {
    this.label=myLabel;
  }

  public String getLabel()
  {
    return this.label;
  }
  
  /**
   * Adds a host without a storage ID, so hosts and storageIDs may no longer line up.
   */
  public void setHost( String host )
  {
    if(hosts == null)
    {
      hosts = new ArrayList<String>();
    }
    hosts.add(host);
  }

  /**
   * Replaces the list without touching storageIDs, so the two can differ in length.
   */
  public void setHosts( ArrayList<String> hosts )
  {
    this.hosts=hosts;
  }
  
  public void setSplit( XCatSplit split ) 
  {
    this.split=split;
  }

  public void setLength( long length )
  {
    this.length=length;
  }

  public void setOpaqueSplit( String opaqueSplit )
  {
    this.opaqueSplit=opaqueSplit;
  }

  public long getWeight()
  {
    return this.weight;
  }

  public void setWeight( long weightV )
  {
    this.weight=weightV;
  }

  public void setAssigned( boolean myAssigned )
  {
    this.assigned=myAssigned;
  }

  public boolean isAssigned()
  {
    return this.assigned;
  }

  public void setHasBinds(boolean binds)
  {
    this.hasBinds=binds;
  }

  public boolean hasBinds()
  {
    return this.hasBinds;
  }

  /**
   * sets whether the storageIDs are preferred over the hosts.
   */
  public void setUsedStorageIDs( boolean usedStorageIDs )
  {
    this.usedStorageIDs=usedStorageIDs;
  }

  public boolean usedStorageIDs()
  {
    return this.usedStorageIDs;
  }

  public void setMiscSplitInfoFields( Integer partNum, Integer rfn, Integer afn,
    Integer tsn, Integer rsn, long start )
  {
    this.partNum=partNum;
    this.rfn=rfn;
    this.afn=afn;
    this.tsn=tsn;
    this.rsn=rsn;
    this.start=start;
  }

}
