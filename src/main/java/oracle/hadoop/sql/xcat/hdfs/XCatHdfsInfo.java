/*
 * Builds the partition info for an opened HDFS table. One XCatPartInfo is created per partition
 * input; each shares the compiled data schema and the format and serde names, and carries its own
 * locations, identifiers and serde property cache. Timing metrics are collected only when info
 * logging is enabled.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public final class XCatHdfsInfo extends XCatInfo implements  Serializable {

	protected static final long serialVersionUID = 1;
	  
	private static final Log LOG = LogFactory.getLog(XCatHdfsInfo.class);
	
	public XCatHdfsInfo(String tableSchemaName, String tableName) {
		super(tableSchemaName, tableName);
	}

	
	/**
	 * Requires that open() has created the compiler and table info and that initPartitions has
	 * stored a non-empty list; otherwise it throws ERROR_EMPTY_LOCATION.
	 */
	public void getInfo(XCatHdfs xCat) throws Exception {  


	  this.xcat = xCat;
	    
	  final List<XCatHdfsPartInput>  partitions = xCat.getPartitions();

	  if ((null == partitions) || partitions.isEmpty()) {
	      throw new XCatException(ErrorType.ERROR_EMPTY_LOCATION);
	  }
	  // getInfoMetrics stays unset when info logging is off, which is why the finally block checks
	  // for null.
	  if (LOG.isInfoEnabled()) {
	    getInfoMetrics = new TaskMetrics();
	    getInfoMetrics.startSubTask(TaskMetrics.TASK.GETINFO_BUILD);
        }
	  final XCatHDFSCompiler compiler = xCat.getCompiler();
	  final Configuration conf = xCat.getConf();
	  XCatTableInfo tInfo = xCat.getTableInfo();
	  XCatSchema dataSchema = tInfo.getDataSchema();

	  setTableInfo(tInfo);
	  logTableInfo();

	  Properties serdeProperties = null;
      // The cache manager is sized to the partition count and closed only after every partition
      // has been built successfully.
      tInfo.initSerdePropCacheMgr(conf, partitions.size(),
                                  getInfoMetrics, TaskMetrics.TASK.GETINFO_BUILD);
      List<XCatPartInfo>  partInfoList = new ArrayList<XCatPartInfo>(partitions.size());
	  try {
      for(final XCatHdfsPartInput partInput : partitions) {
        // Zero-based position of this partition in the result list, taken before it is added.
        int partitionId = partInfoList.size();
        
        final List<String> locList = partInput.getLocation();
        XCatPartInfo partitionInfo = extractXCatPartInfo(compiler, dataSchema, locList );
        
        partitionInfo.setPartNum(partInput.getPartNum());
        partitionInfo.setRFN(partInput.getRFN());
        partitionInfo.setAFN(partInput.getAFN());
        partitionInfo.setTSN(partInput.getTSN());
        
        // HDFS file partitions carry no partition-column values.
        partitionInfo.setPartitionValues(Collections.emptyMap());
        // Called for each partition, and that partition's locations are written into the returned
        // properties before the cache lookup.
        serdeProperties =  compiler.getSchemaProperties(); //Base serde properties for all the partitions
        compiler.setLocationProp(serdeProperties, locList);
        partitionInfo.setSerdePropCache(tInfo.getSerdePropCache(serdeProperties));
        
        if( LOG.isDebugEnabled()) {
            LOG.debug("partition " + partitionId + "\nserdeProperties{" + serdeProperties.toString() + "}");
        }
        partitionInfo.setPartitionId(partitionId);
        logPartInfo(tInfo, partitionInfo, true);
        partInfoList.add(partitionInfo);
      }
        setPartitions(partInfoList);
        tInfo.closeSerdePropCacheMgr();
	  } finally {
        if (null != getInfoMetrics)
          JXADMetrics.endAndLog(getInfoMetrics.getSubTask(TaskMetrics.TASK.GETINFO_BUILD));
	  }
	}

	private static XCatPartInfo extractXCatPartInfo(final XCatHDFSCompiler compiler,
												  final XCatSchema dataSchema,
												  final List<String> locList) {
    return new XCatPartInfo(
        dataSchema,
        compiler.getInputFormatName(),
        compiler.getSerdeName(),
        compiler.getOutputFormatName(),
        locList);
	}

}
