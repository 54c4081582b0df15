/*
 * Converts Hive metastore table and partition metadata into XCat schema objects, and helps obtain,
 * list, prune, check, sort and fetch partitions through a metastore client. Schemas flow from each
 * Hive FieldSchema into an XCatFieldSchema, then into an XCatSchema, and valueOf joins the data
 * and partition columns into an XCatTableInfo. For partitions, a caller gets a client from
 * getNewHMC, uses getPartitionNames to list and filter names, and passes those names to
 * fetchPartitions, which hands them to MetaDataFetcher. When the "useloginuser" setting is true,
 * both getNewHMC and fetchPartitions run their work as the Hadoop login user. The only shared
 * state is the logger and the METASTORE_RETRIES constant used by the retry loops.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.optimizer.ppr.PartitionPruner;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.thrift.TException;

public final class XCatHiveUtil {

  private static final Log LOG = LogFactory.getLog(XCatHiveUtil.class);

  public static XCatFieldSchema getXCatFieldSchema(FieldSchema fs)
    throws XCatException {
    // Only name, type string and comment are copied; the type name, precision, scale and data size
    // logged below are worked out by XCatFieldSchema from the type string.
    XCatFieldSchema f = new XCatFieldSchema(fs.getName(), fs.getType(),
      fs.getComment());

    if (LOG.isDebugEnabled()) {
      LOG.debug("-------XCAT FieldSchema-----------");
      LOG.debug("field.fieldName  =" + f.getName());
      LOG.debug("field.typeString =" + f.getTypeString());
      LOG.debug("field.typeName   =" + f.getTypeName());
      LOG.debug("field.precision  =" + f.getPrecision());
      LOG.debug("field.scale      =" + f.getScale());
      LOG.debug("field.datasize   =" + f.getDataSize());
      LOG.debug("field.comment    =" + f.getComment());
    }
    return f;
  }

  public static List<XCatFieldSchema> getXCatFieldSchemaList(
    List<FieldSchema> hfsList) throws XCatException {
    LOG.debug("-----XCAT FieldSchemaList:");
    List<XCatFieldSchema> xfsList = new ArrayList<XCatFieldSchema>();

    // A null input list gives an empty list rather than null, and the input order is kept.
    if (null != hfsList) {
      for (FieldSchema fs : hfsList) {
        xfsList.add(XCatHiveUtil.getXCatFieldSchema(fs));
      }
    }
    return xfsList;
  }

  public static XCatSchema extractSchema(Table table) throws XCatException {
    return new XCatSchema(getXCatFieldSchemaList(table.getCols()));
  }

  public static XCatSchema extractSchema(Table table, Partition partition)
    throws XCatException {
    // The partition's own columns take precedence over the table's, so a partition written with an
    // older layout is read with its own schema; the table's columns are used only when the
    // partition has none.
    if ( (partition.getSd().getCols() == null)
      || (partition.getSd().getCols().isEmpty())) {
      if (table.getCols() != null) {
        return new XCatSchema(getXCatFieldSchemaList(
          table.getCols()));
      } else {
        // Table should've had schema. But table has no columns.
        // So we return null here.
        return null;
      }
    } else {
      return new XCatSchema(getXCatFieldSchemaList(partition.getSd().getCols()));
    }
  }

  public static Properties getExtraSerdeProperties(
    org.apache.hadoop.hive.metastore.api.Table table,
    Partition partition) {
    return MetaStoreUtils.getSchema(
      // without a partition the table's storage descriptor is used
      partition == null ? table.getSd()
        : partition.getSd(),
      table.getSd(),
      table.getParameters(),
      table.getDbName(),
      table.getTableName(),
      table.getPartitionKeys()
    );
  }

  public static XCatTableInfo valueOf(org.apache.hadoop
    .hive.metastore.api.Table table)
    throws IOException {

    // The metastore table is wrapped in the ql Table so that the column and partition-key
    // accessors used by extractSchema and getPartitionColumns apply.
    Table hiveTbl = new Table(table);
    XCatSchema dataColumns = extractSchema(hiveTbl);
    XCatSchema partitionColumns = getPartitionColumns(hiveTbl);
    if (null != partitionColumns) {
      for (XCatFieldSchema f : partitionColumns.getFields()) {
        // Partition columns are flagged both as partition keys and as metadata, so later code can
        // tell them apart from the data columns in dataColumns.
        f.setIsPartKey();
        f.setIsMetadata();
      }
    }
    String dbname = table.getDbName();
    // A missing database name falls back to "default".
    return new XCatTableInfo(dbname == null ? "default" : dbname,
      table.getTableName(), table.getOwner(), table.getTableType(),
      dataColumns, partitionColumns);
  }

  public static XCatSchema getPartitionColumns(Table hiveTable)
    throws IOException {
    XCatSchema xcatPartitionSchema;

    // Always returns a schema object, never null; a null table or a table without partition keys
    // gives an empty schema, and keys keep their declared order.
    xcatPartitionSchema = new XCatSchema(
      new LinkedList<XCatFieldSchema>());
    if ( (hiveTable != null) &&
      (!hiveTable.getPartitionKeys().isEmpty()) ) {
      for (FieldSchema fs : hiveTable.getPartitionKeys()) {
        xcatPartitionSchema.append(getXCatFieldSchema(fs));
      }
    }
    return xcatPartitionSchema;
  }

  public static Map<String, String> getInputJobProperties(
    TableDesc tableDesc,
    HiveStorageHandler storageHandler,
    XCatInfo xcatInfo
  ) {
    Map<String, String> jobProperties = new HashMap<String, String>();
    // The storage handler fills a fresh map, so each call returns its own properties.
    storageHandler.configureInputJobProperties(tableDesc, jobProperties);
    return jobProperties;
  }

  public static Map<String, String> createPtnKeyValueMap(
    Table table,
    Partition partition) throws IOException {
    List<String> values = partition.getValues();
    // Values are paired with keys by position, so the counts must match exactly or the pairing
    // would be wrong.
    if (values.size() != table.getPartitionKeys().size()) {
      throw new IOException("Partition values in partition inconsistent with table "
        + "definition, table "
        + table.getTableName() + " has "
        + table.getPartitionKeys().size()
        + " partition keys, partition has "
        + values.size() + " partition values");
    }

    // A LinkedHashMap keeps the table's key order. Example: keys (Year, Month) with values
    // ("7","3") give {year=7, month=3}, with key names lower-cased.
    Map<String, String> ptnKeyValues = new LinkedHashMap<String, String>(
      table.getPartitionKeys().size());

    int i = 0;
    for (FieldSchema schema : table.getPartitionKeys()) {
      ptnKeyValues.put(schema.getName().toLowerCase(), values.get(i));
      i++;
    }

    return ptnKeyValues;
  }

  //------------------------------------------------------------------
  // partition sort comparator
  // to sort just partition values
  //------------------------------------------------------------------
  public static class PartComp implements Comparator<Partition> {
    /**
     * Orders first by how many values a partition has and then by plain String comparison of each
     * value in turn; the comparison is textual, not numeric, so ["a","9"] sorts after ["a","10"]
     * because '9' is greater than '1'.
     */
    @Override
    public int compare(final Partition part0, final Partition part1) {
      final List<String> v0 = part0.getValues();
      final List<String> v1 = part1.getValues();

      final int len = v0.size();
      int cmp = len - v1.size();
      if (0 != cmp)
        return cmp;
      for (int i = 0; i < len; ++i) {
        cmp = v0.get(i).compareTo(v1.get(i));
        if (0 != cmp)
          return cmp;
      }
      return 0;
    }
  }

  public static void sortPartitions(final List<Partition> partList) {
    if (null == partList) {
      throw new IllegalArgumentException(
        "hive partitions are null");
    } else if (partList.isEmpty()) {
      return;
    }

    // Sorts the caller's list in place.
    Collections.sort(partList, new PartComp());
  }

  public static List<Partition> getPrunedPartitions(
    final HiveConf hiveConf,
    final List<Partition> inParts,
    final List<Partition> outDefaultParts
  )
    throws XCatException {
    if (null == hiveConf) {
      throw new IllegalArgumentException("Hiveconf is null");
    } else if (null == inParts) {
      throw new IllegalArgumentException(
        "hive partitions are null");
    } else if (null == outDefaultParts) {
      throw new IllegalArgumentException(
        "must provide default partition list");
    }
    // The output list is cleared up front so that it only ever holds default partitions from this
    // call.
    outDefaultParts.clear();

    if (inParts.isEmpty()) {
      return inParts;
    }

    final List<Partition> nonDefault
      = new ArrayList<Partition>(inParts.size());
    final String hiveDefaultPartitionName
      = HiveUtils.getHiveDefaultPartitionName(hiveConf);

    for (final Partition part : inParts) {
      final List<String> vlist = part.getValues();
      // A null value list raises NullPointerException while an empty one raises XCatException, and
      // the same split holds for single values below; all partitions are checked before anything
      // is returned.
      if (null == vlist) {
        throw new NullPointerException(
          "partition values are null");
      } else if (vlist.isEmpty()) {
        throw new XCatException("partition values are empty");
      }

      final int vlen = vlist.size();
      for (int i = 0; i < vlen; ++i) {
        final String value = vlist.get(i);
        if (null == value) {
          throw new NullPointerException(
            "partition1 value " + i + " is null");
        } else if (0 == value.length()) {
          throw new XCatException(
            "partition value " + i + " is empty");
        }
      }

      if (!isDefaultPartition(part.getValues(),
        hiveDefaultPartitionName)) {
        nonDefault.add(part);
      } else {
        outDefaultParts.add(part);
      }
    }

    // When no default partition was found the caller gets the same list object it passed in, not a
    // copy, so changes to the result change inParts.
    if (outDefaultParts.isEmpty()) {
      // return original list
      return inParts;
    }

    // return filtered list and leave original list intact
    return nonDefault;
  }

  /**
   * Returns true if any value equals the default name. Example: values ["a","D"] with nullName "D"
   * give true; a null or empty list or name always gives false.
   */
  public static boolean isDefaultPartition(final List<String> vlist, final String nullName) {
    if (null == vlist || vlist.isEmpty() || null == nullName || 0 == nullName.length()) {
      return false;
    }

    for (final String v : vlist) {
      if (v.equals(nullName)) {
        return true;
      }
    }
    return false;
  }

  public static IMetaStoreClient getNewHiveMetaStoreClient(
    final HiveConf hiveConf) {
    // Tries to create a client up to four times (i = 0 to 3); after the fourth MetaException,
    // breaking out of the labelled block falls through to return null instead of throwing.
    INested:
    {
      for (int i = 0; ; ++i) {
        try {
          return new HiveMetaStoreClient(hiveConf, null);
        } catch (MetaException ex1) {
          if (i >= METASTORE_RETRIES) {
            LOG.warn("cannot get a metastore client", ex1);
            break INested;
          }
          continue;
        }
      }
    }
    /** possibly LOG warning and/or throw */
    return null;
  }

  /**
   * Used by every retry loop here; each loop makes one first try plus this many retries, four
   * attempts in all.
   */
  private static final int METASTORE_RETRIES = 3;

  public static List<Partition> getPartitionsByNames(
    final IMetaStoreClient imsc,
    final String dbName,
    final String tabName,
    final List<String> partNames
  ) throws
    TException,
    NoSuchObjectException {
    // Same four-attempt pattern as client creation: MetaException is retried and, once the
    // attempts are used up, null is returned; other TException types pass straight to the caller.
    INested:
    {
      for (int i = 0; ; ++i) {
        try {
          return imsc.getPartitionsByNames(dbName, tabName, partNames);
        } catch (MetaException merr) {
          if (i >= METASTORE_RETRIES) {
            LOG.warn("cannot get partitions by names", merr);
            break INested;
          }
          continue;
        }
      }
    }
    /** possibly LOG warning and/or throw */
    return null;
  }

  public static List<String> listPartitionNames(
    final HiveMetaStoreClient hmc,
    final String dbName, final String tableName) {
    // The short -1 passed as the limit asks for all partition names. MetaException is retried up
    // to four attempts in all, while any other TException stops at once; both failure paths return
    // null.
    for (int i = 0; ; ++i) {
      try {
        return hmc.listPartitionNames(dbName, tableName, (short) -1);
      } catch (MetaException merr) {
        if (i < METASTORE_RETRIES) {
          continue;
        }
        break;
      } catch (TException terr) {
        LOG.debug("exception getting partition names ", terr);
        break;
      }
    }
    return null;
  }

  public static boolean getPartitionNames(
    final Configuration conf,
    final HiveConf hiveConf,
    final HiveMetaStoreClient hmc,
    final Table hiveTable,
    final ExprNodeDesc tableFilterExpr,
    final List<String> outPartNames
  ) {
    // hive partition names
    final List<String> partNames
      = listPartitionNames(hmc,
      hiveTable.getDbName(), hiveTable.getTableName());

    // The output list is cleared before any early return, so on false it holds nothing from
    // earlier calls.
    outPartNames.clear();

    if (null == partNames) {
      return false;
    } else {
      final int numPartNames = partNames.size();
      if (LOG.isInfoEnabled()) {
        LOG.info("numPartNames (unfiltered)="
          + numPartNames);
      }

      // At debug level only the first five names are logged, so very large tables do not flood the
      // log.
      if (LOG.isDebugEnabled()) {
        if (numPartNames <= 5) {
          LOG.debug("partNames=" + partNames.toString());
        } else {
          final List<String> sample
            = partNames.subList(0, 5);
          LOG.debug("partNames (abridged)="
            + sample.toString() + "...");
        }
      }
      // A table with no partitions is a resolved result: true with an empty output list.
      if (0 == numPartNames) {
        return true;
      }
    }

    if (null == tableFilterExpr) {
      outPartNames.addAll(partNames);
      return true;
    }

    // The pruner is given parallel lists of partition column names and types and removes
    // non-matching names from partNames in place, which is why partNames.size() is read again
    // afterwards. A filter that is not an ExprNodeGenericFuncDesc fails the cast, lands in the
    // catch below and yields false.
    try {
      // should log something if (doEvalClientSide == true)
      final boolean doEvalClientSide
        = PartitionPruner.prunePartitionNames(
        extractPartColNames(hiveTable),
        extractPartColTypes(hiveTable),
        (ExprNodeGenericFuncDesc) tableFilterExpr,
        hiveConf.getVar(HiveConf.ConfVars.DEFAULTPARTITIONNAME),
        partNames);
      // A true result means the pruner could not decide some names, so no list is returned and
      // false tells the caller the filter must be evaluated another way.
      if (doEvalClientSide) {
        if (LOG.isInfoEnabled()) {
          LOG.info("getPartitionNames with filter cannot resolve partition names");
        }
        outPartNames.clear();
        return false;
      } else {
        final int numPartNames = partNames.size();
        if (LOG.isInfoEnabled()) {
          LOG.info("numPartNames (filtered)="
            + numPartNames);
        }

        // A filter that matches nothing still returns true, with an empty list, which is different
        // from the false returned on failure.
        if (0 == numPartNames) {
          outPartNames.clear();
          return true;
        } else {
          outPartNames.addAll(partNames);
          return true;
        }
      }
    } catch (Exception ex) {
      // TODO: catch specific exceptions
      outPartNames.clear();
      LOG.debug("exception while pruning partition names ", ex);
    }

    return false;
  }

  /**
   * Names and types come from the same getPartCols list in the same order, so index i in both
   * lists describes the same column.
   */
  private static List<String> extractPartColNames(final Table table) {
    final List<FieldSchema> partCols = table.getPartCols();
    final List<String> partColNames =
      new ArrayList<String>(partCols.size());
    for (final FieldSchema partCol : partCols) {
      partColNames.add(partCol.getName());
    }
    return partColNames;
  }

  private static List<PrimitiveTypeInfo> extractPartColTypes(final Table table) {
    final List<FieldSchema> partCols = table.getPartCols();
    final List<PrimitiveTypeInfo> partColTypes =
      new ArrayList<PrimitiveTypeInfo>(partCols.size());
    for (final FieldSchema partCol : partCols) {
      // Each partition column type is looked up as a primitive type.
      partColTypes.add(TypeInfoFactory.getPrimitiveTypeInfo(partCol.getType()));
    }
    return partColTypes;
  }

  private static class UseCount {

    /**
     * Starts at 1 when the name is put in the map; the first matching partition raises it to 2, so
     * any later match is a duplicate.
     */
    int hits = 1;
  }

  public static void validateFilteredPartitions(
    final Table table,
    final List<Partition> partList,
    final List<String> partNames) {
    // The check runs only when debug logging is on and names were given; otherwise it returns
    // without doing anything.
    if (!LOG.isDebugEnabled() || null == partNames) {
      return;
    }

    boolean err = false;

    final int numPartitions = partList.size();
    final int numPartNames = partNames.size();
    LOG.debug("filter-verify:entered: numPartitions="
      + numPartitions + " numPartNames=" + numPartNames);
    if (numPartitions != numPartNames) {
      err = true;
      LOG.debug("filter-verify:  numPartitions="
        + numPartitions + " not equal to numPartNames="
        + numPartNames);
    }

    // Duplicate names in partNames collapse into one map entry, while the count check above still
    // compares the raw sizes.
    final java.util.HashMap<String, UseCount>
      partNameMap = new java.util.HashMap<String, UseCount>(
      partNames.size());
    for (final String name : partNames) {
      partNameMap.put(name, new UseCount());
    }

    for (final Partition part : partList) {
      String name = null;
      try {
        // Rebuilds each partition's name from the table's partition columns and its values so it
        // can be matched against the names the filter produced.
        name = Warehouse.makePartName(
          table.getPartCols(),
          part.getValues());
        if (null == name) {
          throw new IllegalStateException("filter-verify: null part name: see log4j trace");
        }
        final UseCount useCount
          = partNameMap.get(name);
        if (null == useCount) {
          err = true;
          LOG.debug("filter-verify:partition name "
            + name + " not found");
        } else {
          // Post-increment checks the old count: the first match sees 1 (no error, becomes 2), a
          // second sees 2 and is flagged, and the logged count then reads 3.
          if (useCount.hits++ > 1) {
            err = true;
            LOG.debug("filter-verify:duplicate partition name "
              + name + " useCount=" + useCount.hits);
          }
        }
      } catch (MetaException exc) {
        if (LOG.isInfoEnabled()) {
          LOG.info("error validating partition filtering", exc);
        }
        // A naming failure logs and stops checking without throwing, even if problems were already
        // found.
        return;
      }
    }

    // All partitions are checked and every problem is logged before a single exception is thrown.
    if (err) {
      throw new IllegalStateException("filter-verify: see log4j trace");
    }
    LOG.debug("filter-verify exit with no issues");
  }

  public static List<Partition> fetchPartitions(
    final Configuration conf,
    final HiveMetaStoreClient hmc,
    final HiveConf hiveConf,
    final Table hiveTable,
    final List<String> filteredPartNames,
    final BatchInfo batchInfo)
    throws Exception {
    // The setting defaults to false, so partitions are fetched directly unless it is set.
    if (!conf.getBoolean("com.oracle.bigdata.conf.default.useloginuser",
      false)) {
      return MetaDataFetcher.fetchPartitions(conf, hmc, hiveConf,
        hiveTable, filteredPartNames, batchInfo);
    } else {
      LOG.debug("getting hive partitions with ugi");
      UserGroupInformation ugi = null;
      try {
        ugi = UserGroupInformation.getLoginUser();
      } catch (IOException ex) {
        // TODO: check exceptions
        if (LOG.isDebugEnabled()) {
          LOG.debug("cannot get ugi ", ex);
        }
        // Failing to get the login user returns null rather than throwing, just as a failure
        // inside doAs does below.
        return null;
      }
      try {
        return ugi.doAs(
          // TODO: use exception types properly
          new PrivilegedExceptionAction<List<Partition>>() {
            public List<Partition> run() throws Exception {
              return MetaDataFetcher.fetchPartitions(conf, hmc, hiveConf,
                hiveTable, filteredPartNames, batchInfo);
            }
          });
      } catch (Exception ex) {
        // TODO: catch specific exceptions
        if (LOG.isDebugEnabled()) {
          LOG.debug("cannot get hive partitions", ex);
        }
      }
    }
    return null;
  }

  private static HiveMetaStoreClient getNewHMC_internal(
    final HiveConf hiveConf) throws MetaException {
    // Retries client creation up to four attempts in all and, unlike getNewHiveMetaStoreClient,
    // throws the last MetaException instead of returning null.
    for (int i = 0; ; ++i) {
      try {
        return new HiveMetaStoreClient(hiveConf, null);
      } catch (MetaException merr) {
        if (i < METASTORE_RETRIES) {
          continue;
        }
        // throw if max retries exceeded
        if (LOG.isDebugEnabled()) {
          LOG.debug("cannot get hive connection", merr);
        }
        throw merr;
      }
    }
  }

  public static HiveMetaStoreClient getNewHMC(final Configuration conf, final HiveConf hiveConf)
    throws IOException, MetaException {
    if (!conf.getBoolean("com.oracle.bigdata.conf.default.useloginuser",
      false)) {
      return getNewHMC_internal(hiveConf);
    } else {
      LOG.debug("getting hive connection with ugi");
      // Failing to get the login user here throws IOException to the caller rather than returning
      // null.
      final UserGroupInformation ugi
        = UserGroupInformation.getLoginUser();
      try {
        // TODO: Change to proper exceptions
        return ugi.doAs(
          new PrivilegedExceptionAction<HiveMetaStoreClient>() {
            public HiveMetaStoreClient run() throws Exception {
              return getNewHMC_internal(hiveConf);
            }
          });
      } catch (Exception ex) {
        // TODO: catch specific exceptions
        if (ex instanceof UndeclaredThrowableException) {
          throw new XCatException("cannot get hive connection",
            ex.getCause());
        } else {
          throw new XCatException("cannot get hive connection", ex);
        }
      }
    }
  }
}
