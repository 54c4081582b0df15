/*
 * Partition input for an HDFS table that holds location URIs alongside the part number and the
 * RFN, AFN and TSN values passed to the superclass. Null URIs are never added, so an input can
 * have an empty location list. The list itself is returned, and XCatHdfs relies on this to trim or
 * check it in place.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.util.LinkedList;
import java.util.List;

import oracle.hadoop.sql.xcat.XCatPartInput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XCatHdfsPartInput extends XCatPartInput {

  private static final Log LOG = LogFactory.getLog(XCatHdfsPartInput.class);

  private final List<String> locList = new LinkedList<String>();

  public XCatHdfsPartInput(final Integer partNum, final Integer rfn, final Integer afn, final Integer tsn) {
    super(partNum, rfn, afn, tsn);
  }

  public XCatHdfsPartInput(final Integer partNum, final Integer rfn, final Integer afn, final Integer tsn, final String uri)
  {
    super(partNum, rfn, afn, tsn);
    addLocation(uri);
  }

  /**
   * Leaves the superclass identifiers to its no-argument constructor.
   */
  public XCatHdfsPartInput( final String uri)
  {
    addLocation(uri);
  }

  public List<String> getLocation()
  {
    return locList;
  }
  
  private void addLocation(final String uri)
  {
    if(null != uri) {
      locList.add(uri);
    }
  }

}
