package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredInfm;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceInfm;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;

public final class XCatHadoopUtil
{
  private static final Log LOG=
    LogFactory.getLog( XCatHadoopUtil.class );

  /**
   * Gets the type of XCatInfm determined by the part info indicated by
   * pInfo.
   *
   * <p>
   *
   * The type of XCatInfm which is returned is based on the interface
   * which is implemented by the InputFormatClass of the part, which is
   * either mapred.InputFormat or mapreduce.InputFormat.  The returned
   * XCatInfm will be either an XCatMapredInfm or an XCatMapreduceInfm.
   *
   * @param conf the {@link Configuration} for this application.
   * @param pInfo the {@link XCatPartInfo} for the part to be processed.
   *
   * @return the XCatInfm which can be used for processing this
   *   partition of the XCatTable, or null if the input format class
   *   implements neither interface.
   */
  public static XCatInfm getInfm(Configuration conf, XCatPartInfo pInfo)
    throws ClassNotFoundException, IOException
  {
    XCatInfm infm=null;

    Class inFmClass=
      conf.getClassByName( pInfo.getInputFormatClassName() );

    // The mapred interface is tested first, so a class implementing both APIs is treated as
    // mapred.
    if( InputFormat.class.isAssignableFrom( inFmClass ) )
    {
      if( LOG.isDebugEnabled() )
        LOG.debug( "XCatHadoopUtil.getInfm=mapred" );
      infm=new XCatMapredInfm( conf, pInfo );
    }
    else if (
      org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(inFmClass))
    {
      if( LOG.isDebugEnabled() )
        LOG.debug( "XCatHadoopUtil.getInfm=mapreduce" );
      infm=new XCatMapreduceInfm( conf, pInfo );
    }
    
    // Null when the class implements neither InputFormat interface; callers must check for it.
    return infm;
  }

  /**
   * Returns a base64 encoded opaque split that represents
   * {@link XCatSplit}.
   */
  public static String getOpaqueSplit( XCatSplit xsplit )
  {
    String encodedStr=null;

    ByteArrayOutputStream baos=null;
    DataOutputStream dos=null;
    try
    {
      baos=new ByteArrayOutputStream();
      dos=new DataOutputStream(baos);
      // The output starts with the mrType string written by XCatSplit.write, so getXCatSplit can
      // pick the subclass before reading the rest.
      xsplit.write(dos);
    }
    catch( IOException ioe )
    {
      throw new RuntimeException( "XCatGetSplits.getOpaqueSplit:ioe ",ioe);
    }

    try
    {
      // Flushing is harmless to skip on failure because the byte array was already filled by
      // write; a flush error is ignored rather than failing the split.
      dos.flush();
    }
    catch( IOException ioe )
    {
      /* do nothing */
    }

    // The bytes are taken after the flush so that anything still buffered in the DataOutputStream
    // is included in the encoding.
    encodedStr=
      javax.xml.bind.DatatypeConverter.printBase64Binary(baos.toByteArray());

    if(baos!=null)
    {
      try
      {
        baos.close();
      }
      catch( IOException ioe )
      {
        // ignore close error
      }
    }

    if( dos != null )
    {
      try
      {
        dos.close();
      }
      catch( IOException ioe )
      {
        // ignore close error
      }
    }
    
    return encodedStr;
  }

  /**
   * breaks the Base64 bytes back to {@link XCatSplit}.
   */
  public static XCatSplit getXCatSplit(ByteBuffer bb)
    throws IOException
  {
    // The buffer is read as UTF-8 text holding base64, the reverse of getOpaqueSplit; decoding
    // consumes bb, so its position ends at its limit.
    byte[] b64bytes=
      javax.xml.bind.DatatypeConverter.parseBase64Binary(
        Charset.forName("UTF-8").decode(bb).toString());
    ByteBuffer deBB=ByteBuffer.wrap(b64bytes);
    ByteBufferInputStream bbis=new ByteBufferInputStream(deBB);
    DataInputStream dis=new DataInputStream(bbis);
    // createSplit reads the leading mrType and chooses the mapred or mapreduce subclass from it.
    return XCatSplit.createSplit(dis);
  }

  /**
   * returns the input path from an XCatSplit or null if can not determine.
   */
  public static Path getPathFromXCatSplit(XCatSplit xsplit)
  {
    Path ret=null;

    if( null==xsplit )
      throw new java.lang.IllegalArgumentException( "null xcat split" );

    // Any split that is not mapred is cast to XCatMapreduceSplit, so a split of another type fails
    // here with ClassCastException.
    if( xsplit.isMapred() )
    {
      XCatMapredSplit xmrSplit=
        (XCatMapredSplit)xsplit;

      InputSplit mrSplit=
        xmrSplit.getBaseSplit();

      if( null==mrSplit )
        return null;

      // Only file based splits carry a path; other base split types yield null rather than an
      // error.
      if( !( mrSplit instanceof FileSplit ) )
        return null;

      FileSplit fileSplit=
        (FileSplit)mrSplit;

      ret=fileSplit.getPath();
    }
    else
    {
      XCatMapreduceSplit xmrSplit=
        (XCatMapreduceSplit)xsplit;

      org.apache.hadoop.mapreduce.InputSplit mrSplit=
        xmrSplit.getBaseSplit();
          
      if( null==mrSplit )
        return null;

      if( !( mrSplit instanceof org.apache.hadoop.mapreduce.lib.input.FileSplit ) )
        return null;

      org.apache.hadoop.mapreduce.lib.input.FileSplit fileSplit=
        (org.apache.hadoop.mapreduce.lib.input.FileSplit)mrSplit;

      ret=fileSplit.getPath();
    }

    return ret;
  }
  
}
