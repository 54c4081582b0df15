/*
 * Writes and reads the XML document that describes a set of input splits, and writes two small
 * documents that each hold one size value. getSplitsDoc writes an SM root holding the split and
 * host counts, optional filter and bind flags, then one S element per split built by the
 * writeX_TAG helpers. getSplits walks the same layout with a pull reader and hands each start tag
 * to a readX_TAG helper, which reads up to that element's own end tag and fills an XCatSplitInfo.
 * Because each helper leaves the reader just past its end tag, the calling loop sees only sibling
 * or parent events. The writers share one output factory per thread, and the readers share no
 * state.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public final class SplitsDoc {

  private static final Log LOG = LogFactory.getLog(SplitsDoc.class);

  // common to all splits 

  public static final String SC_TAG  = "sC";   // Split count
  public static final String HC_TAG  = "hC";   // Host Count
  public static final String FA_TAG  = "fA";   // Filters Applied
  public static final String BA_TAG  = "bA";   // Binds Applied

  // Split metadata
  public static final String SM_TAG  = "SM";

  // Host and location related data

  public static final String S_TAG   = "S";   // Split
  public static final String SL_TAG  = "sL";   // Split length
  public static final String SP_TAG  = "sP";   // Partition number

  // Oracle specific range related data

  public static final String RFN_TAG = "RFN"; // ROWID file number
  public static final String AFN_TAG = "AFN"; // ASSM File Number
  public static final String TSN_TAG = "TSN"; // Tablespace Number
  public static final String RSN_TAG = "RSN"; // Relative Segment Number
  public static final String RON_TAG = "RON"; // Range start

  /**
   * sO carries the split's serialized form as base64 text, and getSplits rebuilds the split object
   * from it.
   */
  public static final String SO_TAG  = "sO";  // Opaque Split
  public static final String SH_TAG  = "sH";  // InputSplit Location
  public static final String SHC_TAG = "sHC"; // InputSplit Location count

  /**
   * Holds one factory per thread, so no factory instance is used by two threads at once.
   */
  private static final ThreadLocal<XMLOutputFactory> XMLOutputFactoryTL =
    new ThreadLocal<XMLOutputFactory>();

  private static XMLOutputFactory getXMLOutputFactory() 
    throws FactoryConfigurationError
  {
    // The first call on a thread finds null, then creates and stores the factory; later calls on
    // that thread reuse it.
    XMLOutputFactory of = XMLOutputFactoryTL.get();
    if (null == of)
    {
      LOG.debug("creating XMLOutputFactory");
      of = XMLOutputFactory.newFactory();
      XMLOutputFactoryTL.set(of);
    }
    return of;
  }

  /**
   * Writes sHC with the host count, then one sH per host in list order; for hosts [a, b] that
   * gives sHC=2, sH=a, sH=b. An empty list gives sHC=0 and no sH elements.
   */
  private static void writeSH_TAG(XMLStreamWriter wr, XCatSplitInfo split)
    throws XMLStreamException
  {
    ArrayList<String> hosts = split.getHosts();
    int hostCount = hosts.size();

    wr.writeStartElement(SHC_TAG);
    wr.writeCharacters(Integer.toString(hostCount));
    wr.writeEndElement();

    for (String h : hosts)
    {
      wr.writeStartElement(SH_TAG);
      wr.writeCharacters(h);
      wr.writeEndElement();
    }
  }

  private static void writeSL_TAG(XMLStreamWriter wr, XCatSplitInfo split)
    throws Exception
  {
    long length = split.getLength();
    wr.writeStartElement(SL_TAG);
    wr.writeCharacters(Long.toString(length));
    wr.writeEndElement();
  }

  /**
   * A null partition number writes no sP, and the reader then leaves the split's partition unset.
   */
  private static void writeSP_TAG(XMLStreamWriter wr, XCatSplitInfo split)
    throws Exception
  {
    Integer partNumV = split.getPartNum();
    if (null == partNumV)
      return;
    wr.writeStartElement(SP_TAG);
    wr.writeCharacters(partNumV.toString());
    wr.writeEndElement();
  }

  /**
   * The range group depends on RFN: with no RFN, none of the five tags is written. With RFN
   * present, AFN and TSN are optional, while RSN and start are written unconditionally. The reader
   * skips all five.
   */
  private static void writeRFN_TAG(XMLStreamWriter wr, XCatSplitInfo split) 
    throws Exception
  {
    Integer rfn = split.getRFN();
    if (null == rfn)
      return; // just return without writing

    wr.writeStartElement(RFN_TAG);
    wr.writeCharacters(rfn.toString());
    wr.writeEndElement();

    Integer afn = split.getAFN();
    if (null != afn)
    {
      wr.writeStartElement(AFN_TAG);
      wr.writeCharacters(afn.toString());
      wr.writeEndElement();
    }

    Integer tsn = split.getTSN();
    if (null != tsn)
    {
      wr.writeStartElement(TSN_TAG);
      wr.writeCharacters(tsn.toString());
      wr.writeEndElement();
    }

    Integer rsn = split.getRSN(); // this had better not be null
    wr.writeStartElement(RSN_TAG);
    wr.writeCharacters(rsn.toString());
    wr.writeEndElement();

    Long start = split.getStart(); // this had better not be null
    wr.writeStartElement(RON_TAG);
    wr.writeCharacters(Long.toString(start));
    wr.writeEndElement();
  }

  /**
   * Child order inside S is sP, the range tags, sL, sO, sHC, then the sH list; the reader picks
   * handlers by name, so it does not depend on this order. A null entry writes nothing.
   */
  private static void writeS_TAG(XMLStreamWriter wr, XCatSplitInfo split) 
    throws Exception
  {
    if (split == null)
      return;

    wr.writeStartElement(S_TAG);

    writeSP_TAG(wr, split);
    writeRFN_TAG(wr, split);
    writeSL_TAG(wr, split);

    String opaqueSplit = split.getOpaqueSplit();
    wr.writeStartElement(SO_TAG);
    wr.writeCharacters(opaqueSplit);
    wr.writeEndElement();

    writeSH_TAG(wr, split);

    wr.writeEndElement();
  }

  /**
   * The text readers share one pattern: called right after the start tag, they step the reader,
   * act on each text event and stop at the first end tag, which is their own because these
   * elements hold only text. A non-numeric sL makes parseLong throw.
   */
  private static void readSL_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        long len = DatatypeConverter.parseLong(rd.getText());
        split.setLength(len);
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  private static void readSP_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        int partNum = DatatypeConverter.parseInt(rd.getText());
        split.setPartNum(partNum);
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  // extract opaque split
  private static void readSO_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException, IOException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        // Both the base64 text and the split decoded from it are kept on the split info.
        String opaqueSplit = rd.getText();
        split.setOpaqueSplit(opaqueSplit);

        // the opaque split is the base64 form of the serialized split
        byte[] rawSplit = 
          DatatypeConverter.parseBase64Binary(opaqueSplit);
        // The decoded bytes are wrapped in a DataInputStream so XCatSplit.createSplit can
        // deserialize the split from them.
        split.setSplit(
          XCatSplit.createSplit(new DataInputStream( 
              new ByteBufferInputStream(ByteBuffer.wrap(rawSplit)))));
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  /**
   * This must read up to sHC's own end tag; otherwise readS_TAG would take that end tag as the end
   * of S. The host list is rebuilt from the sH elements instead.
   */
  private static void readSHC_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        // host count is not used
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  /**
   * Called once per sH element, passing each host name to setHost in document order.
   */
  private static void readSH_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        String host = rd.getText();
        split.setHost(host);
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  /**
   * Each child reader returns after its own end tag, so the first END_ELEMENT seen here closes S
   * and ends the loop.
   */
  private static void readS_TAG(XMLStreamReader rd, XCatSplitInfo split)
    throws XMLStreamException, IOException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      // Only sL, sP, sO, sHC and sH are read back. Other child elements such as the RFN range tags
      // are read to their end tag, and their text is ignored.
      if (rd.getEventType() == XMLStreamReader.START_ELEMENT)
      {
        switch (rd.getLocalName())
        {
          case SL_TAG: readSL_TAG(rd, split); break;
          case SP_TAG: readSP_TAG(rd, split); break;
          case SO_TAG: readSO_TAG(rd, split); break;
          case SHC_TAG: readSHC_TAG(rd, split); break;
          case SH_TAG: readSH_TAG(rd, split); break;
          // getElementText reads to this element's end tag so that its end tag cannot end S early;
          // it accepts only elements that hold text, which the range tags do.
          default: rd.getElementText(); break;
        }
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  /**
   * Sets the host count on this call's XCatGetSplits, while getSplits returns only the split list.
   */
  private static void readHC_TAG(XMLStreamReader rd, XCatGetSplits gsplits)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        int hostCount = DatatypeConverter.parseInt(rd.getText());
        gsplits.setHostCount(hostCount);
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  private static void skipSC_TAG(XMLStreamReader rd, XCatGetSplits spinfo)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        // the split count is validated but not kept
        DatatypeConverter.parseInt(rd.getText());
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }


  /**
   * FA and BA are read only to move the reader past their end tags; whether filters or binds were
   * applied is not kept.
   */
  private static void readFA_TAG(XMLStreamReader rd, XCatGetSplits spinfo)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        // value is not used
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  private static void readBA_TAG(XMLStreamReader rd, XCatGetSplits spinfo)
    throws XMLStreamException
  {
    while(rd.hasNext()) 
    {
      rd.next();

      if (rd.getEventType() == XMLStreamReader.CHARACTERS)
      {
        // value is not used
      }
      else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
      {
        break;
      }
    }
  }

  /**
   * Parses a document written by getSplitsDoc into split infos in document order. The reader is
   * closed in every case and any close error is dropped; parse and decode errors propagate to the
   * caller.
   */
  public static ArrayList<XCatSplitInfo> getSplits(
    InputStream doc
  ) throws XMLStreamException, IOException
  {
    XMLStreamReader rd = null;
    try
    {
      rd = XadUtils.createXMLStreamReader(doc);

      ArrayList<XCatSplitInfo> splits = new ArrayList<>();

      XCatGetSplits gsplits = new XCatGetSplits(new Configuration());

      // The first events are the document start and the SM start; SM only breaks out of the
      // switch, so its children are read in this same loop. Every child helper reads its own end
      // tag, so the first END_ELEMENT reached here is SM's and ends parsing.
      while(rd.hasNext()) 
      {
        rd.next();

        if (rd.getEventType() == XMLStreamReader.START_ELEMENT)
        {
          switch (rd.getLocalName())
          {
            case SC_TAG: skipSC_TAG(rd, gsplits); break;
            case HC_TAG: readHC_TAG(rd, gsplits); break;
            case FA_TAG: readFA_TAG(rd, gsplits); break;
            case BA_TAG: readBA_TAG(rd, gsplits); break;
            case S_TAG:
              // The info is added to the list before readS_TAG fills it.
              XCatSplitInfo si = new XCatSplitInfo();
              splits.add(si);
              readS_TAG(rd, si);
              break;

            case SM_TAG: // metadata : not interested
              break;
          }
        }
        else if (rd.getEventType() == XMLStreamReader.END_ELEMENT)
        {
          break;
        }
      }
      return splits;
    }
    finally { 
      if (null != rd) {
        try {rd.close();} catch (XMLStreamException xse){}}
    }
  }

  /**
   * @param info - the table info that tells whether filters and binds
   *          were applied. May be null.
   * @param splits - a list of split objects. May be null, in which case
   *          no splits are written.
   * @param hostCount - the host count written to the document.
   */
  public static byte[] getSplitsDoc(XCatTableInfo info, 
    ArrayList<XCatSplitInfo> splits, int hostCount
  ) throws Exception
  {
    // sC counts every list entry, including null entries, which write no S element.
    int splitCount = (null != splits ? splits.size() : 0);
    
    // assume an average split description of 256 bytes
    final long mx = Integer.MAX_VALUE;
    // The initial buffer is 1024 bytes with no splits, otherwise 256 bytes per split capped at
    // Integer.MAX_VALUE. For example, 10 splits give 2560, while 9,000,000 splits give
    // 2,304,000,000, which is capped to 2,147,483,647. The product is taken as a long, so it
    // cannot overflow before the cap.
    int bufSize = 1024;
    if (splitCount > 0)
      bufSize = (splitCount*256L < mx ? (int)(splitCount*256L) : (int)mx);

    XMLOutputFactory xof = getXMLOutputFactory();
    XMLStreamWriter wr = null;
    try
    {
      try (
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);)
      {
        wr = xof.createXMLStreamWriter(bos, "UTF-8");
        wr.writeStartDocument("UTF-8", "1.0");
        wr.writeStartElement(SM_TAG);

        // common to all splits
        wr.writeStartElement(SC_TAG);
        wr.writeCharacters(Integer.toString(splitCount));
        wr.writeEndElement();

        wr.writeStartElement(HC_TAG);
        wr.writeCharacters(Integer.toString(hostCount));
        wr.writeEndElement();

        // BA is written only inside the filters case, so binds without filters leave no flag. Both
        // flags are written as the text true and omitted when false.
        if (null != info) {
          if (info.hasFilters()) {
            wr.writeStartElement(FA_TAG);
            wr.writeCharacters("true");
            wr.writeEndElement();

            if (info.hasSplitBinds()) {
              wr.writeStartElement(BA_TAG);
              wr.writeCharacters("true");
              wr.writeEndElement();
            }
          }
        }

        if (null != splits)
        {
          for (XCatSplitInfo split : splits)
            writeS_TAG(wr, split);
        }
        wr.writeEndElement();
        wr.writeEndDocument();
        // a writer may buffer: all it holds must be in bos before the bytes are taken
        wr.flush();

        if (LOG.isDebugEnabled()) 
           LOG.debug("splitsDoc=" + bos.toString("UTF-8"));

        // The try-with-resources block closes the byte stream after this copy is taken.
        return bos.toByteArray();
      }
    }
    finally
    {
      // The writer is closed only after the output stream's block has ended; close errors are
      // dropped so they cannot replace the method's result or its exception.
      if (null != wr) { 
        try { wr.close(); } catch (XMLStreamException ignore) {}
      }
    }
  }

  /**
   * Writes a StgObj root with one soSize child holding the value as decimal text; for example,
   * 4096 gives StgObj containing soSize with text 4096, after the XML declaration.
   */
  public static byte[] getStgObjDoc(long stgObj) throws Exception
  {
    XMLOutputFactory xof = getXMLOutputFactory();
    XMLStreamWriter wr = null;
    try
    {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream(64);)
      {
        wr = xof.createXMLStreamWriter(bos, "UTF-8");
        wr.writeStartDocument("UTF-8", "1.0");
        wr.writeStartElement("StgObj");

        wr.writeStartElement("soSize");
        wr.writeCharacters(Long.toString(stgObj));
        wr.writeEndElement();

        wr.writeEndElement();
        wr.writeEndDocument();
        wr.flush();

        if (LOG.isDebugEnabled()) 
           LOG.debug("stgObjDoc=" + bos.toString("UTF-8"));

        return bos.toByteArray();
      }
    }
    finally
    {
      if (null != wr) { 
        try { wr.close(); } catch (XMLStreamException ignore) {}
      }
    }
  }

  /**
   * Unlike getStgObjDoc, this writes soSize as the root element itself.
   */
  public static byte[] getSizeDoc(long stgSize) throws Exception
  {
    XMLOutputFactory xof = getXMLOutputFactory();
    XMLStreamWriter wr = null;
    try
    {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream(64);)
      {
        wr = xof.createXMLStreamWriter(bos, "UTF-8");
        wr.writeStartDocument("UTF-8", "1.0");
        wr.writeStartElement("soSize");
        wr.writeCharacters(Long.toString(stgSize));
        wr.writeEndElement();
        wr.writeEndDocument();
        // Here the writer is closed rather than flushed before the bytes are read, and the finally
        // block calls close on it again.
        try { wr.close(); } catch (XMLStreamException ignore) {}

        if (LOG.isDebugEnabled()) 
           LOG.debug("stgSizeDoc=" + bos.toString("UTF-8"));

        return bos.toByteArray();
      }
    }
    finally
    {
      if (null != wr) 
      {
        try { wr.close(); } catch (XMLStreamException ignore) {}
      }
    }
  }

}
