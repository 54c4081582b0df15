/*
 * Builds the per-partition metadata list for a Hive table from the metastore objects held by an
 * XCatHive handle. getInfo drives the work: for a partitioned table that has partitions, it prunes
 * them, optionally sorts and numbers them, and turns each one into an XCatPartInfo through
 * getPartInfo and extractXCatPartInfo. It then applies the configured handling to partitions set
 * aside as using the Hive default partition name. Otherwise it builds a single entry from the
 * table's own storage descriptor. A serde property cache manager on the table info is opened
 * before any entry is built and closed once the list is stored.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.metadata.Table;

public final class XCatHiveInfo extends XCatInfo implements Serializable {
  protected static final long serialVersionUID = 1L;
  private static final Log LOG = LogFactory.getLog(XCatHiveInfo.class);

  public XCatHiveInfo(final String dbName, final String tableName) {
    super(dbName, tableName);
  }
  
  /**
   * Combines the partition's schema, storage descriptor, key/value map and cached serde properties
   * into one entry. initSerdePropCacheMgr must already have been called on tableInfo. partId
   * becomes the partition id.
   */
  private XCatPartInfo getPartInfo(XCatTableInfo tableInfo, Table table, org.apache.hadoop.hive.metastore.api.Table tTable, Partition partObj, int partId) throws XCatException, IOException {
    XCatSchema partitionSchema = XCatHiveUtil.extractSchema(table,partObj);        
    XCatPartInfo partInfo = extractXCatPartInfo(tableInfo,partitionSchema,partObj.getSd());
    partInfo.setPartitionValues(XCatHiveUtil.createPtnKeyValueMap(table, partObj));
    
    Properties xcatProp = XCatHiveUtil.getExtraSerdeProperties(tTable, partObj);
    partInfo.setSerdePropCache(tableInfo.getSerdePropCache(xcatProp));
    if (LOG.isDebugEnabled()) {
      LOG.debug("partition " + partId + "\n" + "serdeProperties{" + xcatProp.toString() + "}");
    }    
    
    partInfo.setPartitionId(partId);
    // Part number starts as null; getInfo assigns one only when xcat.pet is true.
    partInfo.setPartNum(null);
    return partInfo;
  }

  public void getInfo(XCatHive xcat) throws Exception {
    // Stored before anything else so the inherited code sees the handle this call works on.
    this.xcat = xcat;
    try {
      XCatTableInfo tableInfo = xcat.getTableInfo();
      setTableInfo(tableInfo);
      Configuration conf = xcat.getConf();
      Table table = xcat.getTable();
      boolean isTableAPartitionedTable = table.isPartitioned();
      org.apache.hadoop.hive.metastore.api.Table tTable = xcat.getTTable();      
      
      // When true, pruned partitions are sorted and given part numbers counting up from
      // getPetStartPartNum.
      final boolean petEnabled = conf.getBoolean("xcat.pet", false);

      logTableInfo();
      List<Partition> sourcePartitions = null;
      if (isTableAPartitionedTable) {
        sourcePartitions = xcat.getPartitions();
        if (null == sourcePartitions) {// initPartitions was not called, so
                                       // get all partitions
          if (LOG.isDebugEnabled()) {
            LOG.debug("initPartitions was not called, get all partitions");
          }
          // Passing null loads every partition of the table.
          xcat.initPartitions(null);
          sourcePartitions = xcat.getPartitions();
        }

        // An empty list is treated like null, so the table falls through to the single dummy entry
        // with noData set.
        if ((null != sourcePartitions) && sourcePartitions.isEmpty()) {
          sourcePartitions = null;
        }
      }

      List<XCatPartInfo> partInfoList = null;
      if (isTableAPartitionedTable && (null != sourcePartitions)) { // partitioned
                                                                    // table
        logParts(sourcePartitions);

        // Metrics are created here only when info logging is on; otherwise the cache manager and
        // the finally block see whatever getInfoMetrics already holds, normally null.
        if (LOG.isInfoEnabled()) {
          getInfoMetrics = new TaskMetrics();
          getInfoMetrics.startSubTask(TaskMetrics.TASK.GETINFO_BUILD);
        }
        final Properties accessParams = xcat.getAccessParameters();
        // initialize serde property manager
        tableInfo.initSerdePropCacheMgr(conf, sourcePartitions.size(),
            getInfoMetrics, TaskMetrics.TASK.GETINFO_BUILD);

        // Filled by getPrunedPartitions with partitions it sets aside; these are handled after the
        // pruned ones.
        List<Partition> hiveDefaultPartitions = new LinkedList<Partition>();
        HiveConf hiveConf = xcat.getHiveConf();
        List<Partition> prunedPartitions = XCatHiveUtil
            .getPrunedPartitions(hiveConf, sourcePartitions,
                hiveDefaultPartitions);

        if (petEnabled && prunedPartitions.size() > 1) {
          XCatHiveUtil.sortPartitions(prunedPartitions);
        }
        
        partInfoList = new ArrayList<XCatPartInfo>(prunedPartitions.size()); 
        // partId keeps counting across both loops, so with three pruned partitions (ids 0 to 2)
        // the first default-name partition gets id 3.
        int partId =0;
        int petPart = 0;
        if (petEnabled) {
            petPart = xcat.getPetStartPartNum();
        }
        for (Partition partObj : prunedPartitions) {
          XCatPartInfo partInfo = getPartInfo(tableInfo,table,tTable,partObj,partId++);
          if (petEnabled) {
              // Post-increment gives consecutive numbers, e.g. start 10 and three partitions give
              // 10, 11, 12.
              partInfo.setPartNum(petPart++);
          }
          partInfoList.add(partInfo);
          logPartInfo(tableInfo,partInfo,false);
        }
            
        if (!hiveDefaultPartitions.isEmpty()) {// there are partitions using the Hive default partition name
          String hiveDefaultPartName = HiveUtils.getHiveDefaultPartitionName(hiveConf);
          XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defaultPartHandling = XadUtils.getHiveDefaultPartitionHandling(accessParams);
          boolean useDefaultPart = false;
          switch (defaultPartHandling) {
            case ERROR:
            case IGNORE:
              // ERROR throws, IGNORE drops the default partitions
              checkDefaultPartitionHandling(table.getPartitionKeys(), hiveDefaultPartitions.get(0).getValues(), defaultPartHandling, hiveDefaultPartName);
              break;
            default:
              useDefaultPart = true;
              break;
          }
          if (useDefaultPart) {
            for (Partition partObj : hiveDefaultPartitions) {
              XCatPartInfo partInfo = getPartInfo(tableInfo,table,tTable,partObj,partId++);
              if (petEnabled) {
                  // petPart is not incremented here, so every default-name partition shares the
                  // next number, e.g. 13 after 10, 11, 12.
                  partInfo.setPartNum(petPart);
              }              
              partInfoList.add(partInfo);
              logPartInfo(tableInfo,partInfo,false);
            }
          }
        }
      } else { // non-partitioned table or getPartitions returned null because
               // there are no partitions in the table
        
        int partId =0;
        
        partInfoList = new ArrayList<XCatPartInfo>(1);
        // Unpartitioned path: the schema comes from the table alone and the storage descriptor
        // from the metastore table.
        XCatSchema partitionSchema = XCatHiveUtil.extractSchema(table);
        XCatPartInfo unpartitionedTabPartInfo =
          extractXCatPartInfo(tableInfo,partitionSchema,tTable.getSd());
        unpartitionedTabPartInfo.setPartitionValues(Collections.<String, String> emptyMap());
        
        // Sized for a single entry with no metrics task.
        tableInfo.initSerdePropCacheMgr(conf, 1, null, null);
        // A null partition makes the extra serde properties come from the table only.
        Properties xcatProp = XCatHiveUtil.getExtraSerdeProperties(tTable, null);        
        unpartitionedTabPartInfo.setSerdePropCache(tableInfo.getSerdePropCache(xcatProp));
        if (LOG.isDebugEnabled()) {
          LOG.debug("partition " + partId + "\n" + "serdeProperties{" + xcatProp.toString() + "}");
        }
        logPartInfo(tableInfo,unpartitionedTabPartInfo,true);
        unpartitionedTabPartInfo.setPartitionId(partId);
        partInfoList.add(unpartitionedTabPartInfo);
        // Reached when the table is partitioned but has no partitions; the entry built from the
        // table is kept so downstream code has a schema, and noData tells it there is nothing to
        // read.
        if (isTableAPartitionedTable) {// partitioned table but there are no partitions, use a dummy PartInfo and set noData = true
            tableInfo.setNoData(true);
        }
      }
      
      setPartitions(partInfoList);
      // Runs only on success; if an exception is thrown earlier, the cache manager is not closed
      // here.
      tableInfo.closeSerdePropCacheMgr();

    } finally {
      // Ends and logs the build subtask even when an exception was thrown, as long as metrics
      // exist.
      if (getInfoMetrics != null) {
        JXADMetrics.endAndLog(getInfoMetrics.getSubTask(TaskMetrics.TASK.GETINFO_BUILD));
      }
    }

  }

  /**
   * Returns true only for IGNORE; ERROR throws XCatException naming the default partition name,
   * and any other value throws IllegalArgumentException. Each value is paired with the column at
   * the same position, e.g. columns dt, hr with values X, Y log "[dt=X, hr=Y]". This needs at
   * least as many columns as values, or next() throws NoSuchElementException.
   */
  private boolean checkDefaultPartitionHandling(List<FieldSchema> partitionCols, List<String> partitionValues,
          oracle.hadoop.sql.xadxml.XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defaultPartHandling,
          String hiveDefaultPartName) throws XCatException {
    switch (defaultPartHandling)  {
    case  ERROR:
      throw new XCatException(ErrorType.HIVE_DEFAULT_PART_VAL_ENCOUNTERED, hiveDefaultPartName);
    case IGNORE:
        if (LOG.isWarnEnabled()) {
          StringBuilder sb = new StringBuilder(100);
          sb.append("Dropping partition using default partition value: [");
          Iterator<FieldSchema> partColItr = partitionCols.iterator();
          String defaultPartPrefix="";
          for (String partVal : partitionValues) {
            sb.append(defaultPartPrefix)
              .append(partColItr.next().getName()).append("=").append(partVal);
            defaultPartPrefix=", ";
          }
          sb.append("]");
          LOG.warn(sb);
        }
        return true;
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * The location list holds at most one path and is empty when the descriptor has no location.
   */
  private XCatPartInfo extractXCatPartInfo(XCatTableInfo tableInfo, 
          XCatSchema partitionSchema, StorageDescriptor sd) {
    List<String> locations = new ArrayList<String>(1);
    String location = sd.getLocation();
    if (null != location) {
      locations.add(location);
    }

    final XCatPartInfo partInfo;
    // Storage-handler tables take the handler manager in place of input format, serde class and
    // output format.
    if (tableInfo.isStorageHandler()) {
      partInfo =
        new XCatPartInfo(partitionSchema, tableInfo.getStorageHandlerMgr(),
            locations);
    } else {
      partInfo =
        new XCatPartInfo(partitionSchema, sd.getInputFormat(), sd
            .getSerdeInfo().getSerializationLib(), sd.getOutputFormat(),
            locations);
    }
    return partInfo;
  }

}
