/*
 * Describes one table by database and table name and carries its metadata: a table-info object and
 * a list of partition infos. Java serialization writes the two names plainly and packs the
 * metadata into a compressed block. The split methods hand this object to XCatGetSplits, which
 * computes either full splits or only lengths, and turn its results into byte documents. Full
 * splits are computed once and cached on the instance, while the size and storage-object documents
 * recompute each time. Static debug helpers log schemas, partitions and parameters only when debug
 * logging is on.
 */
package oracle.hadoop.sql.xcat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hadoop.XCatGetSplits;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.Partition;

public class XCatInfo implements Serializable
{

  protected static final long serialVersionUID = 1L;

  private static final Log LOG = LogFactory.getLog(XCatInfo.class);

  /**
   * These are the only fields that default serialization writes. The table-info constructor leaves
   * both null.
   */
  protected final String    databaseName, tableName;

  /**
   * readObject never restores this field, so it is null after deserialization.
   */
  protected transient XCat                  xcat;
  /**
   * This field and the partitions field are written inside the compressed block, not by default
   * serialization.
   */
  protected transient XCatTableInfo         tableInfo;
  protected transient List<XCatPartInfo>    partitions;

  /**
   * Transient, so a deserialized copy starts with no cached splits and computes them again.
   */
  protected transient XCatGetSplits cachedGetSplits = null;

  protected transient TaskMetrics getInfoMetrics = null;
  
  /**
   * With both names null, toString shows the header as "null.null".
   */
  public XCatInfo(XCatTableInfo tableinfo)
  {
    this.tableInfo = tableinfo;
    databaseName = null;
    tableName = null;
  }

  public XCat getXCat()
  {
    return xcat;
  }

  @Override
  public String toString()
  {
    // For table "t" in "default", with no metadata set, the result is
    // "XCatInfo{header{default.t}:tableInfo=null:partitions=null}".
    String s = "XCatInfo{header{" + databaseName + "." + tableName + "}";
    if (tableInfo != null)
    {
      s += "\ntableinfo{" + tableInfo.toString() + "}";
    }
    else
      s += ":tableInfo=null";

    if (partitions != null)
    {
      s += "\npartitions{";
      for (XCatPartInfo pi : partitions)
        s += pi.toString();
      s += "}";
    }
    else
      s += ":partitions=null";
    s += "}";
    return s;
  }

  public XCatInfo(String dbName, String tableName)
  {
    // A null database name becomes "default"; a null table name is kept as is.
    databaseName = (dbName != null)? dbName : "default";
    this.tableName = tableName;
  }

  public String getDatabaseName()
  {
    return databaseName;
  }

  public String getTableName()
  {
    return tableName;
  }

  public XCatTableInfo getTableInfo()
  {
    return tableInfo;
  }

  public void setTableInfo(XCatTableInfo tableinfo)
  {
    this.tableInfo = tableinfo;
  }

  public List<XCatPartInfo> getPartitions()
  {
    return partitions;
  }

  /**
   * Looks up the partition by list position and then checks that its stored id equals that
   * position. For example, asking for 2 when element 2 has id 3 throws "mismatched partition 2 vs.
   * 3" with the internal error code 5000. A null list or an index out of range fails before that
   * check.
   */
  public XCatPartInfo getPartitionInfo(int partid) throws XCatException
  {
    XCatPartInfo retnpartitioninfo = partitions.get(partid);
    if (retnpartitioninfo.getPartitionId()!=partid)
    {
      throw new XCatException("getPartitionInfo: mismatched partition "
                 + partid + " vs. " + retnpartitioninfo.getPartitionId());
    }
    else
      return retnpartitioninfo;
  }

  public void setPartitions(List<XCatPartInfo> partitions)
  {
    // Stores the given list reference as is; it is not copied.
    this.partitions = partitions;
  }

  /**
   * Writes the names first, then the compressed payload, and readObject must read them in that
   * same order. Finishing the deflater stream completes the compressed data and leaves the outer
   * stream open, so more objects can be written after this one.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    DeflaterOutputStream dos = new DeflaterOutputStream(out, deflater);
    ObjectOutputStream os = new ObjectOutputStream(dos);
    os.writeObject(tableInfo);
    os.writeObject(partitions);
    // Pushes object data still buffered in the inner stream into the deflater before finish()
    // writes the compressed trailer.
    os.flush();
    dos.finish();
    // Releases the deflater's native memory, since nothing closes the streams that use it.
    deflater.end();
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The inner stream is never closed here, so the outer stream stays usable; the inflater is
    // ended instead.
    Inflater inflater = new Inflater();
    ObjectInputStream is = new ObjectInputStream(new InflaterInputStream(in, inflater));
    // Reads in the same order writeObject wrote: table info first, then partitions.
    tableInfo = (XCatTableInfo) is.readObject();
    partitions = (List<XCatPartInfo>) is.readObject();
    inflater.end();
  }

  public XCatGetSplits getSplits(Configuration conf) throws Exception
  {
    // After the first call, the cached result is returned and the conf argument is ignored.
    if (null != cachedGetSplits)
      return cachedGetSplits;
    else
    {
      XCatGetSplits gs = new XCatGetSplits(conf,this);
      // Passes true, the full computation, unlike getSplitLength, which passes false.
      gs.computeSplits(this,true);
      cachedGetSplits=gs;
      return gs;
    }
  }

  public XCatGetSplits getCachedSplits()
  {
    // return null if there's no cached version
    return cachedGetSplits;
  }

  public byte[] getSplitsDoc(Configuration conf) throws XCatException
  {
    try
    {
      XCatGetSplits gs = this.getSplits(conf);
      // Reorders the cached splits in place, so each call acts on the same object.
      gs.reorderSplits();
      return gs.getSplitsDoc();
    }
    catch (Exception e)
    {
      // Any failure, including from computing the splits, is wrapped with code 1001.
      throw new XCatException(ErrorType.ERROR_GET_SPLITS_DOC, e);
    }
  }

  public XCatGetSplits getSplitLength(Configuration conf) throws Exception
  {
    // Not cached: each call builds and computes a new instance.
    XCatGetSplits gs = new XCatGetSplits(conf,this);
    gs.computeSplits(this,false);
    return gs;
  }

  public byte[] getSizeDoc(Configuration conf) throws XCatException
  {
    try
    {
      XCatGetSplits gs = this.getSplitLength(conf);
      return gs.getSizeDoc();
    }
    catch (Exception e)
    {
      // Wrapped with code 1002.
      throw new XCatException(ErrorType.ERROR_GET_SIZE_DOC, e);
    }
  }

  public byte[] getStorageObjectDoc(Configuration conf) throws XCatException
  {
    try
    {
      XCatGetSplits gs = this.getSplitLength(conf);
      return gs.getStgObjDoc();
    }
    catch (Exception e)
    {
      // Wrapped with code 1003.
      throw new XCatException(ErrorType.ERROR_GET_STG_DOC, e);
    }
  }

  protected static void logSchema(XCatSchema schema)
  {
    // A null schema is skipped; otherwise each field logs its name, type string and comment.
    if (LOG!=null && LOG.isDebugEnabled())
    {
      if (schema != null)
      {
        List<XCatFieldSchema> xcatfieldschemas = schema
            .getFieldSchema();
        LOG.debug("-----field schema----------------------");
        for (XCatFieldSchema f : xcatfieldschemas)
        {
          LOG.debug("name      =" + f.getName());
          LOG.debug("type string =" + f.getTypeString());
          LOG.debug("comment   =" + f.getComment());
        }
      }
    }
  }

  static protected void logPartId(int parid)
  {
    if (LOG!=null && LOG.isDebugEnabled())
    {
      if (LOG.isDebugEnabled())
        LOG.debug("-----partInfo parId ="+parid);
    }
  }

  /**
   * Logs only the partition count, not the partitions themselves.
   */
  static protected void logParts(List<Partition> parts)
  {
    if (LOG != null && LOG.isDebugEnabled())
    {
      if (parts != null)
      {
        LOG.debug("-----XCAT PARTITIONS:-----------");
        LOG.debug("XCatInitInput: number of partitions = "
            + parts.size());
      }
    }
  }

  static protected void logPartInfo(XCatTableInfo xtf,XCatPartInfo partinfo
                                   ,boolean unpartitioned_table)
  {
    if (LOG!=null && LOG.isDebugEnabled())
    {
      if (partinfo != null)
      {
        // The unpartitioned flag only adds a note; the same fields are logged either way.
        if (unpartitioned_table)
        {
          LOG.debug("-----unpartitioned table simulated as part 0");
        }
        LOG.debug("-----partInfo fields-----");
        LOG.debug("partInfo pid   ="
            + partinfo.getPartitionId());
        LOG.debug("partInfo oracle partNum=" + partinfo.getPartNum());
        LOG.debug("partInfo oracle rfn=" + partinfo.getRFN());
        LOG.debug("partInfo oracle afn=" + partinfo.getAFN());
        LOG.debug("partInfo oracle tsn=" + partinfo.getTSN());
        LOG.debug("partInfo loc   =" + partinfo.getLocation());
        LOG.debug("partInfo infm  ="
            + partinfo.getInputFormatClassName());
        LOG.debug("partInfo deser ="
            + partinfo.getDeserClassName());
        LOG.debug("partInfo outfm ="
            + partinfo.getOutputFormatClassName());
        String kvstr = partinfo.getPartKVString();
        // The key-value string is logged only when it is not empty.
        if (kvstr.length() > 0)
          LOG.debug("partInfo kv string=" + kvstr);
      }
    }
  }

  protected void logTableInfo()
  {
    if (LOG!=null && LOG.isDebugEnabled())
    {

      if (tableInfo != null)
      {
        LOG.debug("-----XCAT TABLEINFO -----------");
        LOG.debug("schema =" + tableInfo.getSchema());
        LOG.debug("name   =" + tableInfo.getName());
        LOG.debug("owner  =" + tableInfo.getOwner());
        LOG.debug("type   =" + tableInfo.getType());
        LOG.debug("stg hdl =" + tableInfo.getStorageHandlerName());

        // Logs the data schema first, then the partition schema under its own header.
        logSchema(tableInfo.getDataSchema());

        LOG.debug("-----tableInfo partition schema--------");
        logSchema(tableInfo.getPartitionSchema());
      }
    }
  }

  protected static void logParms(String key,Map<String, String> parms)
  {
    if (LOG!=null && LOG.isDebugEnabled())
    {
      if (key != null && parms != null)
      {
        // Logs one entry; a key that is absent from the map logs as value=null.
        LOG.debug("key=" + key + " value=" + parms.get(key));
      }
    }
  }

}
