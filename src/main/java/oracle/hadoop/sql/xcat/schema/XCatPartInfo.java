package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.sql.PropCacheMgr.PropCache;
import oracle.hadoop.sql.xcat.hive.StorageHandlerMgr;

/**
 * One partition of a catalog table, or the whole of an unpartitioned table:
 * where its data is, how it is read, and its partition key values.
 */
public final class XCatPartInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final String HIVE_PARQUET_INFM =
    "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
  private static final String HIVE_ORC_INFM =
    "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";

  /** This partition's own columns; only needed while describing. */
  private final transient XCatSchema schema;
  private final String inputFormatClassName;
  private final String deserClassName;
  private final String outputFormatClassName;
  private final List<String> location;

  private int partitionId;
  private Integer partNum;
  private Integer rfn;
  private Integer afn;
  private Integer tsn;
  private Map<String, String> partitionValues = new LinkedHashMap<String, String>();
  private PropCache serdePropCache;

  private boolean isBlockMgrEnabled = true;
  private boolean pruneEmptySplits = false;
  private boolean bypassFetchProxy = false;

  /** Table data field IDs present in this partition; null until initFieldSchemaVector. */
  private BitSet fieldVector = null;

  public XCatPartInfo(XCatSchema schema, String inputFormatClassName, String deserClassName,
                      String outputFormatClassName, List<String> location)
  {
    this.schema = schema;
    this.inputFormatClassName = inputFormatClassName;
    this.deserClassName = deserClassName;
    this.outputFormatClassName = outputFormatClassName;
    // Copied, so later changes to the caller's list do not reach this partition.
    this.location = new ArrayList<String>(location);
  }

  public XCatPartInfo(XCatSchema schema, StorageHandlerMgr storageHandlerMgr, List<String> location)
  {
    this(schema, storageHandlerMgr.getInputFormatClassName(),
         storageHandlerMgr.getDeserializerClassName(),
         storageHandlerMgr.getOutputFormatClassName(), location);
  }

  public List<String> getLocation()
  {
    return location;
  }

  public String getInputFormatClassName()
  {
    return inputFormatClassName;
  }

  public String getDeserClassName()
  {
    return deserClassName;
  }

  public String getOutputFormatClassName()
  {
    return outputFormatClassName;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  public void setPartitionId(int partitionId)
  {
    this.partitionId = partitionId;
  }

  public Integer getPartNum()
  {
    return partNum;
  }

  public void setPartNum(Integer partNum)
  {
    this.partNum = partNum;
  }

  public Integer getRFN()
  {
    return rfn;
  }

  public void setRFN(Integer rfn)
  {
    this.rfn = rfn;
  }

  public Integer getAFN()
  {
    return afn;
  }

  public void setAFN(Integer afn)
  {
    this.afn = afn;
  }

  public Integer getTSN()
  {
    return tsn;
  }

  public void setTSN(Integer tsn)
  {
    this.tsn = tsn;
  }

  public PropCache getSerdePropCache()
  {
    return serdePropCache;
  }

  public void setSerdePropCache(PropCache serdePropCache)
  {
    this.serdePropCache = serdePropCache;
  }

  public boolean getIsBlockMgrEnabled()
  {
    return isBlockMgrEnabled;
  }

  public void setIsBlockMgrEnabled(boolean enabled)
  {
    this.isBlockMgrEnabled = enabled;
  }

  public boolean isPruneEmptySplitsEnabled()
  {
    return pruneEmptySplits;
  }

  public void setPruneEmptySplits(boolean prune)
  {
    this.pruneEmptySplits = prune;
  }

  public boolean getBypassFetchProxy()
  {
    return bypassFetchProxy;
  }

  public void setBypassFetchProxy(boolean bypass)
  {
    this.bypassFetchProxy = bypass;
  }

  /**
   * Partition key values by (lower-case) key name, in key order.
   */
  public void setPartitionValues(Map<String, String> values)
  {
    // Copied into a LinkedHashMap, which keeps the order the caller's map iterates in;
    // getPartKVString joins the keys in that order.
    this.partitionValues = new LinkedHashMap<String, String>(values);
  }

  /**
   * @return the value of the partition key, or null if it is not a key of
   *         this partition
   */
  public String getPartitionValue(String key)
  {
    return partitionValues.get(key);
  }

  /**
   * @return key=value pairs joined by '/', empty for no keys
   */
  public String getPartKVString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : partitionValues.entrySet())
    {
      if (sb.length() > 0)
        sb.append('/');
      // e.g. region=east and day=5 give "region=east/day=5".
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  public boolean isHiveParquetInfm()
  {
    return HIVE_PARQUET_INFM.equals(inputFormatClassName);
  }

  public boolean isHiveOrcInfm()
  {
    return HIVE_ORC_INFM.equals(inputFormatClassName);
  }

  public boolean isFilterPushDownSupported()
  {
    // Decided by the exact class name of Hive's own Parquet and ORC input formats; any other class
    // name, a subclass included, gets no push-down.
    return isHiveParquetInfm() || isHiveOrcInfm();
  }

  /**
   * Records which data fields of the table this partition holds (same name
   * and type).
   * @return true if the partition's columns are the table's, in the same order
   */
  public boolean initFieldSchemaVector(XCatTableInfo tableInfo)
  {
    final List<XCatFieldSchema> tableFields = tableInfo.getDataSchema().getFields();
    fieldVector = new BitSet(tableFields.size());
    // A null schema marks every table field present and reports the order as matching. It happens
    // when no schema was given, or after deserialisation, since the field is transient.
    if (null == schema)
    {
      fieldVector.set(0, tableFields.size());
      return true;
    }
    // A size difference alone makes the result false, but the loop still records every field the
    // partition shares with the table.
    boolean matching = (schema.size() == tableFields.size());
    for (int i = 0; i < tableFields.size(); i++)
    {
      final XCatFieldSchema tf = tableFields.get(i);
      final XCatFieldSchema pf = schema.get(tf.getName());
      // Fields are matched by name. A field with the same name but a different normalised type,
      // e.g. int against bigint, counts as absent.
      if (null != pf && pf.getTypeString().equals(tf.getTypeString()))
      {
        // The bit is the table field's ID, not the loop index i; matching also requires the
        // partition field's ID to equal i.
        fieldVector.set(tf.getID());
        matching = matching && (pf.getID() == i);
      }
      else
      {
        matching = false;
      }
    }
    return matching;
  }

  /**
   * @return true if the table field with that ID is in this partition;
   *         true for every field before initFieldSchemaVector
   */
  public boolean isFldPresent(int id)
  {
    // Before initFieldSchemaVector every field counts as present.
    return (null == fieldVector) || fieldVector.get(id);
  }

  @Override
  public String toString()
  {
    return "XCatPartInfo{id=" + partitionId + " loc=" + location + " infm=" + inputFormatClassName
        + " deser=" + deserClassName + " part=" + getPartKVString() + "}";
  }
}
