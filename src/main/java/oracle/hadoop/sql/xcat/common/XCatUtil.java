/*
 * Builds table metadata (XCatInfo) from either the Hive metastore, through XCatHive, or from HDFS
 * files, through XCatHdfs. It can also hand that metadata back as bytes serialized by JXADContext,
 * and it offers plain Java-serialization helpers for any Serializable object. Every metadata path
 * calls the reader in the same order: construct, open with a database and table name,
 * initPartitions, then getInfo. The Hive paths and getSerializedSchemaFromHDFSMeta rethrow checked
 * failures as RuntimeException, while the HDFS getInfo overloads let XCatException and IOException
 * through.
 */
package oracle.hadoop.sql.xcat.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADContext;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfsPartInput;
import oracle.hadoop.sql.xcat.hive.XCatHive;

import org.apache.hadoop.conf.Configuration;

public class XCatUtil
{
  // Returns the serialized version of the metadata object
  public static byte[] serialize( Serializable metadata )
    throws IOException
  {
    // A null object yields null instead of a byte array.
    if(null == metadata) return null;
      try
      {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       ObjectOutputStream oos = new ObjectOutputStream(baos);
       oos.writeObject(metadata);
       // Closing flushes the object stream's buffer, so toByteArray sees the whole object.
       oos.close();
       return baos.toByteArray();
      }
      catch(Exception e)
      {
        // Any failure, such as a NotSerializableException from a field, becomes an IOException
        // that keeps the original cause.
        throw new IOException("Serialization error: " + e.getMessage(), e);
      }
  }

  public static Object deserialize(byte[] ser) throws IOException
  {
      // Null or empty input returns null, mirroring serialize's null result.
      if (ser == null || ser.length == 0) { return null; }

      try
      {
          ByteArrayInputStream bais = new ByteArrayInputStream(ser);
          ObjectInputStream ois = new ObjectInputStream(bais);
          // A class absent from the classpath raises ClassNotFoundException, which the catch below
          // wraps as IOException.
          return ois.readObject();
      }
      catch(Exception e)
      {
          throw new IOException("Deserialization error: " + e.getMessage(), e);
      }
  }//end deserialize {}

  public static byte[] getSerializedSchemaFromHiveMeta(String db, String tbl,
                                                       Configuration conf,
                                                         Properties props)
  {
    // A null conf or table name returns null before any metastore access; db is passed on as
    // given, even if null.
    if(null == conf) return null;
    if(null == tbl) return null;

    try
    {
        XCatHive xcat = new XCatHive(
                conf, null, props, null);

        // Keeps the open, initPartitions, getInfo order, passing null to initPartitions.
        xcat.open(db, tbl);
        xcat.initPartitions(null);
        XCatInfo xcatInfo = xcat.getInfo();
        // The metadata is wrapped in a JXADContext, and its serialized bytes are what the caller
        // receives.
        JXADContext jxadCtx = new JXADContext(xcatInfo);
        return jxadCtx.serialize();
    }
    catch (Exception ex)
    {
        throw new RuntimeException("XCatUtil.getSerializedSchemaFromHiveMeta: ",ex);
    }
  }

    /**
     * Follows the same steps as the method above but returns the XCatInfo unserialized.
     */
    public static XCatInfo getXCatInfoFromHiveMeta(String db, String tbl,
      Configuration conf,
      Properties props)
    {
    if(null == conf) return null;
    if(null == tbl) return null;

    try
    {
      XCatHive xcat = new XCatHive(conf, null, props, null);

      xcat.open(db, tbl);
      xcat.initPartitions(null);
        return xcat.getInfo();
    }
    catch (Exception ex)
    {
        throw new RuntimeException("XCatUtil.getSerializedSchemaFromHiveMeta: ",ex);
    }
  }

  public static XCatInfo getInfo(List<String> inputUris,
                                      String fields, String rowformat,
                                      String fileformat, String tableproperties,
                                      Properties props)
      throws XCatException, IOException
  {
    // Convenience overload that uses a fresh default Configuration.
    return getInfo(new Configuration(),inputUris, fields, rowformat, fileformat, tableproperties, props);
  }

  public static XCatInfo getInfo(Configuration conf, List<String> inputUris,
      String fields, String rowformat,
      String fileformat, String tableproperties,
      Properties props)
      throws XCatException, IOException
  {
    XCatInfo xcatInfo = null;

    // Only non-null arguments become properties under the com.oracle.bigdata keys, so unset
    // options are absent instead of empty.
    Properties hdfsProps = new Properties();
    if(fields != null)          hdfsProps.setProperty("com.oracle.bigdata.fields",fields);
    if(rowformat != null)      hdfsProps.setProperty("com.oracle.bigdata.rowformat",rowformat);
    if(fileformat != null)        hdfsProps.setProperty("com.oracle.bigdata.fileformat",fileformat);
    if(tableproperties != null)        hdfsProps.setProperty("com.oracle.bigdata.tblproperties",tableproperties);

    List<XCatHdfsPartInput> xinputs = null;
    // Each URI becomes one partition input, kept in list order; a null list passes null to
    // initPartitions.
    if(null != inputUris)
    {
      xinputs = new LinkedList<XCatHdfsPartInput>();
      for(String s: inputUris)
      {
        xinputs.add(new XCatHdfsPartInput(s));
      }
    }

    XCatHdfs xcat = new XCatHdfs(conf, hdfsProps, props, null);

   try {
     // For HDFS input the database and table names are the fixed strings shown.
     xcat.open("hdfs", "hdfsfile");
     xcat.initPartitions(xinputs);
     xcatInfo = xcat.getInfo();
   } finally {
     // The finally block closes the reader even when open, initPartitions or getInfo throws.
     xcat.close();
   }

   return xcatInfo;
      }

    // Metadata is obtained here.
    public static byte[] getSerializedSchemaFromHDFSMeta(List<String> inputUris,
                                                         String fields, String rowformat,
                                                         String fileformat,
                                                         String tableproperties,
                                                         Properties props,
                                                         Configuration conf) throws Exception
    {
       // Any exception from getInfo, checked or not, is rethrown below as a RuntimeException that
       // names this method.
       XCatInfo xcatInfo = null;

       try{
        // Checked errors are wrapped in RuntimeException.
        xcatInfo = getInfo(conf, inputUris, fields, rowformat, fileformat, tableproperties, props);
       }
       catch (Exception ex)
       {
           throw new RuntimeException("XCatUtil.getSerializedSchemaFromHDFSMeta: ",ex);
       }

        JXADContext jxadCtx = new JXADContext(xcatInfo);
        return jxadCtx.serialize();
    }//end getSerializedSchemaFromHDFSMeta

    /**
     * Uses the configuration-only XCatHive constructor, so no extra properties reach the reader;
     * null conf or tbl returns null.
     */
    public static XCatInfo getInfo(String db, String tbl,
                                     Configuration conf)
    {
    if(null == conf) return null;
    if(null == tbl) return null;

    try
    {
      XCatHive xcat = new XCatHive(
              conf);

      xcat.open(db, tbl);
      xcat.initPartitions(null);
        return xcat.getInfo();
    }
    catch (Exception ex)
    {
        throw new RuntimeException("XCatUtil.getInfo: ",ex);
    }
  }
}
