/*
 * Plans how one catalog table is read for an external-table access session, from the describe
 * document and a catalog handle. It resolves the partitions, checks whether the whole table can be
 * read in text data mode ("C mode"), and turns the session's filter into predicate and projection
 * pushdown settings. Callers run semAnalysis first, which builds the baseline, partition and
 * pushdown filters and fills xcatInfo. They then run optimize, which turns the pushdown filters
 * into Hive filter properties or a serialized filter and looks for DP file metadata. Last comes
 * createReaderPlanContext, which applies the chosen settings and builds the reader context.
 * Decisions pass between these steps through instance fields and through keys such as "xcat.pet"
 * and "si.enabled" in the shared Configuration.
 */
package oracle.hadoop.sql;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.hive.datapump.DPInputFormat;
import oracle.hadoop.hive.datapump.DPSerDe;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.authz.sentry.HdfsSyncPrefixes;
import oracle.hadoop.sql.authz.sentry.SentryAuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.utils.HdfsUtils;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.FieldListType;
import oracle.hadoop.sql.xadxml.FieldType;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.Uri;
import oracle.hadoop.sql.xadxml.UriListType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddelimType;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadfieldsType;
import oracle.hadoop.sql.xadxml.XadsessionType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredInfm;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfsPartInput;
import oracle.hadoop.sql.xcat.hive.StorageHandlerMgr;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.hbase.ColumnMappings;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Implements Configurable, so setConf can swap the Configuration after construction. Every later
 * step reads this.conf when it runs, so keys written by one step are seen by the next only if the
 * Configuration is not replaced between them.
 */
final class JXADPlanner implements Configurable
{
   private final static Log LOG = LogFactory.getLog(JXADPlanner.class.getName());
   private Configuration conf;

   private final JXADDescribe jxadDescribe;
   private final XCat xcat;
   private final XCatTableInfo tableInfo;
   private final Properties accessParams;
   private final Properties clusterProperties;
   private final XaddocType xaddoc;
   private final ColumnAttribute.ColumnMap colMap;
   /**
    * Compared against XadUtils.SESSION_DATAMODE_TEXT, both to skip the DP file probe and to pick
    * the file reader mode when the reader context is built.
    */
   private final int dataMode;

   /**
    * Number of columns referenced by the baseline filter. createReaderPlanContext passes it on
    * when it builds the reference schema for a serialized filter.
    */
   private int maxPredCols = 0;
   private Opndef baseLineFilter = null;
   private int numBindsBaseLineFilter = 0;
   private int numDeferredBindsBaseLineFilter = 0;
   private Opndef baseLinePushDownFilter = null;
   private int numBindsBaseLinePushDownFilter = 0;
   /**
    * Pushdown filter that still holds deferred binds. initPushDownFilters keeps it non-null only
    * when it has at least one deferred bind; otherwise it is moved into baseLinePushDownFilter and
    * this field is cleared.
    */
   private Opndef deferredBaseLinePushDownFilter = null;
   private int numBindsDeferredBaseLinePushDownFilter = 0;
   private int numDeferredBindsDeferredBaseLinePushDownFilter = 0;
   /**
    * The filter optimizeFilters chose to serialize: the deferred filter when it has deferred
    * binds, otherwise the baseline pushdown filter. The same filter is used later to build the
    * reference schema.
    */
   private Opndef toBeSerializedfilter = null;
   private Opndef baseLinePartFilter  = null;
   private int numBindsBaseLinePartFilter = 0;
   private Map<String, ColType> colNameMap = null;

   private boolean isCModeSemantics = false;

   private XCatInfo xcatInfo = null;
   private XaddelimType delimType;
   private XadfieldsType fieldsType;
   /**
    * Non-null only when triggerDpFileOptimization got metadata from the input files.
    * createReaderPlanContext then attaches it to the context, and it takes precedence over the
    * text reader mode.
    */
   private byte[] dpMetadata = null;
   private Properties stgHndlrFilterProp = null;
   private Properties tableFilterProps = null;
   private String serializedBaseLinePushDownFilter = null;

   /**
    * Projection keys from pushProjections, filled during optimize and handed to tableInfo in
    * createReaderPlanContext.
    */
   private final Properties projProp = new Properties();
   /**
    * Storage-handler input job properties, filled in semAnalysis and handed to tableInfo in
    * createReaderPlanContext.
    */
   private final Properties jobProp = new Properties();

   public JXADPlanner(Configuration conf, JXADDescribe describe, XCat xcat)
   throws JXADException
   {
     this.conf = conf;
     this.jxadDescribe = describe;
     this.xcat = xcat;
     this.tableInfo = xcat.getTableInfo();
     // tableInfo is dereferenced by nearly every planning step, so a missing value fails at
     // construction instead of midway through analysis.
     if (null == tableInfo)
       throw new IllegalArgumentException("null tableInfo");
     accessParams = describe.getXadAccessParameters();
     clusterProperties = describe.getClusterProperties();
     xaddoc = describe.getXaddocType();
     colMap = describe.getColumnMap();
     dataMode = describe.getDataMode();

     final XadsessionType xadsession = describe.getXadsessionType();
     if (null == xadsession)
       throw new IllegalArgumentException("null xadsession");

     // setup writes the same key again at the start of semAnalysis, so a Configuration installed
     // later through setConf also carries the flag before partitions are initialized.
     conf.setBoolean("xcat.pet", 
                     XadUtils.isPartitionedExternal(xadsession));

     if (LOG.isInfoEnabled())
       LOG.info("allocating planner for table "+tableInfo.getName());
   }

   public void setConf(Configuration conf) {
     this.conf = conf;
   }

   public Configuration getConf() {
     return conf;
   }

   public boolean isCModeSemantics() {
     return isCModeSemantics;
   }

   public XCatInfo getXCatInfo() {
     return xcatInfo;
   }

   /**
    * Decides whether a single partition's serde and input format can be read by the text reader.
    * The serde must be LazySimpleSerDe or OpenCSVSerde. The input format name must be exactly the
    * old-API or the new-API TextInputFormat, and the loaded class must extend the FileInputFormat
    * of that same API. A ClassNotFoundException counts as incompatible.
    */
   private static boolean isCCompatible(
     final XCatTableInfo info,
     final XCatPartInfo part,
     final Configuration conf,
     final Properties serdeProp)
   {
     final String deserialName = part.getDeserClassName();
     final String inputFormatName = part.getInputFormatClassName();

     boolean isCompatible = false;

     if ("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe".equals(deserialName) ||
         "org.apache.hadoop.hive.serde2.OpenCSVSerde".equals(deserialName))
     {
       try {
         if (inputFormatName.equals("org.apache.hadoop.mapred.TextInputFormat"))
         {
           Class<?> inputFormatClass = conf.getClassByName(inputFormatName);
           if (org.apache.hadoop.mapred.FileInputFormat.class.isAssignableFrom(inputFormatClass))
             isCompatible = true;
         }
         else if (inputFormatName.equals("org.apache.hadoop.mapreduce.lib.input.TextInputFormat"))
         {
           Class<?> inputFormatClass = conf.getClassByName(inputFormatName);
           if (org.apache.hadoop.mapreduce.lib.input.FileInputFormat.class.isAssignableFrom(inputFormatClass))
             isCompatible = true;
         }
       } catch( ClassNotFoundException e)
       {
         isCompatible = false;
       }
     }

     if (!isCompatible)
       return false;

     // A caller that has already read the partition's serde properties passes them in, so they are
     // not read a second time.
     final Properties prop = (null != serdeProp) ? 
                             serdeProp : info.getSerdeProperties(part);
     // Any value of this key rejects the partition, including "false", because the check only
     // tests that the key is present.
     if (null != prop.getProperty("serialization.last.column.takes.rest"))
         return false;

     return true;
   }

   /**
    * Copies Hive's projection settings into prop. It returns with prop untouched if the feature
    * flag (default true) is off, or if the table has no data field names or types.
    */
   private static void pushProjections(final Configuration conf,
                                       final XCatTableInfo info,
                                       final Properties prop)
   {
     boolean isPush = conf.getBoolean("com.oracle.bigdata.conf.default.pushprojections", true);
     if (!isPush) {
       if (LOG.isWarnEnabled())
         LOG.warn("pushProjections: disabled");
       return;
     }
     
     final List<String> fieldNames = info.getDataFieldNames();
     if (null == fieldNames || fieldNames.isEmpty())
       return;

     final List<String> fieldTypes = info.getDataFieldTypes();
     if (null == fieldTypes || fieldTypes.isEmpty())
       return;

     final List<String> refFields = info.getRefDataFieldNames();

     if (LOG.isDebugEnabled()) {
       LOG.debug("pushProjections: fieldNames="+fieldNames);
       LOG.debug("pushProjections: fieldTypess="+fieldTypes);
       LOG.debug("pushProjections: refFields="+refFields);
     }

     final String[] fieldNamesAry = fieldNames.toArray(new String[fieldNames.size()]);
     final String[] fieldTypesAry = fieldTypes.toArray(new String[fieldTypes.size()]);
     final String[] refFieldsAry = refFields.toArray(new String[refFields.size()]);

     // The empty Configuration (loadDefaults false) ends up holding only the keys HiveUtils
     // writes, so the loop copies just the projection keys. For example, if two keys are written,
     // exactly those two land in prop.
     final Configuration tmp = new Configuration(false);
     HiveUtils.pushProjections(tmp, fieldNamesAry, fieldTypesAry, refFieldsAry);
     for (Iterator<Map.Entry<String, String>> it = tmp.iterator(); it.hasNext(); )
     {
       final Map.Entry<String, String> entry = it.next();
       final String key = entry.getKey();
       final String val = entry.getValue();
       prop.setProperty(key, val);
       if (LOG.isDebugEnabled())
         LOG.debug("pushProjections: confvar "+key+"="+val);
     }
   }

   /**
    * Storage-handler tables are never eligible. Tables with Parquet or ORC partitions are eligible
    * only when the cluster enables the storage index for those formats. These partition flags are
    * set by semAnalysisPartitions, which must run first.
    */
   private boolean isStorageIndexEligible()
   {
     if (tableInfo.isStorageHandler())
       return false;

     if (false == XadUtils.isOrcParquetSiEnabled(clusterProperties) &&
         (tableInfo.hasParquetPartitions() || tableInfo.hasOrcPartitions()))
       return false;

     return true;
   }

   private void triggerDpFileOptimization(final Configuration conf,
                                          final Properties accessParams)
   throws NoClassDefFoundError, ClassNotFoundException
   {
     // Cleared first, so that each early return or failure below leaves no metadata and
     // createReaderPlanContext falls back to the other reader modes.
     dpMetadata = null;

     if (false == XadUtils.isDpFileOptimizationAllowed(accessParams))
     {
       LOG.debug("Abandoning DP file optimization, disallowed");
       return;
     }

     if (XadUtils.SESSION_DATAMODE_TEXT == dataMode)
     {
       LOG.debug("Abandoning DP file optimization, C mode");
       return;
     }

     // Only unpartitioned tables are probed, so the paths gathered below come from the table's
     // unpartitioned entries.
     if (tableInfo.isPartitioned())
     {
       LOG.debug("Abandoning DP file optimization, table is partitioned");
       return;
     }

     final org.apache.hadoop.mapred.JobConf jobConf = new org.apache.hadoop.mapred.JobConf(conf);

     List<org.apache.hadoop.fs.Path> inputPaths = null;
     for(XCatPartInfo part : xcatInfo.getPartitions())
     {
       // Every partition must use DPInputFormat, and the next check requires DPSerDe. The first
       // mismatch abandons the probe without reading any file.
       if (false == part.getInputFormatClassName().equals(DPInputFormat.class.getName()))
       {
         LOG.debug("Abandoning DP file optimization, wrong IF");
         return;
       }

       if (false == part.getDeserClassName().equals(DPSerDe.class.getName()))
       {
         LOG.debug("Abandoning DP file optimization, wrong Serde");
         return;
       } 

       try {
         XCatMapredInfm infm = new XCatMapredInfm(conf, part);
         List<org.apache.hadoop.fs.Path> paths = infm.getInputPath(part.getLocation());
         // The first path list is adopted as is and later lists are appended to it. A null list
         // from a partition adds nothing.
         if (null == inputPaths) {
           inputPaths = paths;
         }else if (null != paths) {
           inputPaths.addAll(paths);
         }
       } catch (IOException e) {
         LOG.debug("Abandoning DP file optimization, failed to list files", e);
         return;
       }
     }

     if (null != inputPaths)
       for (org.apache.hadoop.fs.Path path : inputPaths)
         FileInputFormat.addInputPath(jobConf, path);

     final DPInputFormat dpInputFormat = 
             ReflectionUtils.newInstance(DPInputFormat.class, jobConf);
     try {
       // One-element out-parameter: when no metadata comes back, the input format leaves the
       // reason in slot 0 for the debug log.
       final String[] reason = new String[1];
       this.dpMetadata = dpInputFormat.getRawMetadataFromInputFiles(jobConf, reason);
       if (null == this.dpMetadata)
         LOG.debug("Abandoning DP file optimization. "+reason[0]);
     } catch (IOException e) {
         LOG.error("Abandoning DP file optimization, failed to get metadata", e);
     }
   }

   /**
    * Checks the table's columns for text mode. When the session lists reference columns, only
    * those columns must be compatible, and any other rejected column is ignored. Without such a
    * list, a single rejected column fails the table. Example: columns A and B with B rejected give
    * true for reference list [A] and false with no list.
    */
   private boolean isCCompatible(
     final XCatTableInfo tableInfo,
     final XadtableType xadtable)
   {
     if ((null == tableInfo) || (null == xadtable))
       return false;

     if (tableInfo.isStorageHandler())
       return false;

     final XadtableType.RefColList refColList = XadUtils.getRefColList(xadtable);
     final HashSet<String> rejected =
       getRejectedCModeColSet(xadtable.getColList(), tableInfo);

     if (null != refColList)
     {
       for (String refCol : refColList.getRefCol())
       {
         // A null or empty reference name fails the whole table instead of being skipped.
         if (null == refCol || refCol.length() == 0) {
           LOG.debug("isCCompatible: oracle ref column name is null or emtpy");
           return false;
         }
         if (LOG.isDebugEnabled())
           LOG.debug("isCCompatible: refCol name="+refCol);
         if (rejected.contains(refCol))
           return false;
       }
       return true;
     }else if (rejected.isEmpty())
       return true;

     return false;
   }

   /**
    * Only external sessions restrict field types. For other sessions this returns true even when
    * the field is null.
    */
   private boolean isCCompatible(final XCatFieldSchema ff)
   {
     if (XadUtils.isExternal(jxadDescribe.getXadsessionType()))
     {
       if (null == ff) {
         LOG.debug("isCCompatible: field is null");
         return false;
       } 

       // Allow only primitives that are NOT boolean. 
       // Stop all complex types from going through.
       if (!ff.isPrimitiveType() || ff.isBooleanType() || ff.isBooleanType()) {
         if (LOG.isDebugEnabled())
           LOG.debug("isCCompatible: field name="+ff.getName()+" type="+ff.getTypeName()+" is not C compatible");
         return false;
       }
     }
     return true;
   }

   // some Oracle column datatypes are not supported in C mode external tables
   private boolean isCCompatible(final ColType col)
   {
     if (null == col)
       return false;

     final int dataType = col.getDataType();

     if (XadUtils.isExternal(jxadDescribe.getXadsessionType()) &&
         (113 == dataType ||
          23 == dataType))
     {
       if (LOG.isDebugEnabled())
         LOG.debug("isCCompatible: oracle column="+col.getName()+" datatype="+dataType);
       return false;
     }

     return true;
   }

   /**
    * Collects the names of columns that fail either their column-type check or the check on the
    * catalog field of the same name. Columns with a null or empty name are logged and skipped, so
    * they are never placed in the set.
    */
   private HashSet<String> getRejectedCModeColSet(
     final ColListType colList,
     final XCatTableInfo tableInfo)
   {
     final HashSet<String> rc = new HashSet<String>(5);
     if (null == colList)
       return rc;
 
     for(ColType col : colList.getCol())
     {
       final String colName = col.getName();
       if ((null == colName) || colName.isEmpty()) {
         LOG.warn("isCCompatible: oracle column name is null or empty");
         continue;
       }

       boolean compat = isCCompatible(col) && isCCompatible(tableInfo.getField(colName));
       if (!compat)
         rc.add(colName);
     }
     return rc;
   }

   /**
    * Builds the field list for text mode: data fields first, then partition keys, with 1-based
    * order numbers running across both. Example: 3 data fields and 2 partition keys give order
    * numbers 1 to 5, numPartKeys 2 and numFlds 5.
    */
   private static XadfieldsType getXadfieldsType(final XCatTableInfo tableInfo)
   throws XCatException
   {
     int order = 1;
     final FieldListType fieldList = new FieldListType();
     final List<FieldType> fields = fieldList.getField();
     for(XCatFieldSchema ff : tableInfo.getDataSchema().getFields())
     {
       final FieldType field = getFieldType(ff);
       field.setOrderNum(order++);
       fields.add(field);
     }

     int numPartKeys = 0;
     if (tableInfo.isPartitioned())
     {
       for(XCatFieldSchema ff : tableInfo.getPartitionSchema().getFields())
       {
         final FieldType field = getFieldType(ff);
         field.setOrderNum(order++);
         numPartKeys++;
         fields.add(field);
       }
     }
     fieldList.setNumPartKeys(numPartKeys);

     final XadfieldsType xadfields = new XadfieldsType();
     xadfields.setNumFlds(fields.size());
     xadfields.setFieldList(fieldList);

     return xadfields;
   }

   private static FieldType getFieldType(final XCatFieldSchema ff)
   {
     final FieldType field = new FieldType();
     field.setName(ff.getName());
     field.setDataTypeName(ff.getTypeName());
     // A precision or scale of zero is treated as unset and left out of the field.
     if (0 != ff.getPrecision())
       field.setPrecision(ff.getPrecision());
     if (0 != ff.getScale())
       field.setScale(ff.getScale());
     if (ff.isPartKey())
       field.setIsPartKey(true);
     if (ff.isMetadata())
       field.setIsMetadata(true);
     return field;
   }

   /**
    * Returns the delimiter and field definitions recorded by the last text-mode check, or null
    * when that check failed.
    */
   public JXADDescribe.XaddocCModeMods getCModeMods()
   {
     if (isCModeSemantics)
       return new JXADDescribe.XaddocCModeMods(delimType, fieldsType, XadUtils.SESSION_DATAMODE_TEXT);
     return null;
   }

   /**
    * Runs the text-mode gates in order: required state present, no unsupported access parameters,
    * no table-level column rejection, and serde and delimiter agreement across partitions. On
    * success it records delimType and fieldsType for getCModeMods.
    */
   private boolean isCModeSemantics(
     final Properties accessParams,
     final XaddocType xaddoc)
   throws XCatException, JXADException
   {
     if (null == conf || null == xaddoc || 
         null == accessParams || null == xcatInfo || null == tableInfo)
       return false;

     final XadtableType xadtableIn = xaddoc.getXadtable();

     if (null == xadtableIn)
       return false;

     if (null != accessParams.getProperty("com.oracle.bigdata.maxlen"))
     {
       LOG.debug("isCModeSemantics: access param not supported com.oracle.bigdata.maxlen");
       return false;
     }

     if (null != accessParams.getProperty("com.oracle.bigdata.datemask"))
     {
       LOG.debug("isCModeSemantics: access param not supported com.oracle.bigdata.datemask");
       return false;
     }

     if (null != accessParams.getProperty("com.oracle.bigdata.colmap"))
     {
       LOG.debug("isCModeSemantics: access param not supported com.oracle.bigdata.colmap");
       return false;
     }

     // The overflow and error-option parameters disqualify text mode only when the table reports a
     // non-default action. If the action is the default, their presence is accepted.
     if (null != accessParams.getProperty("com.oracle.bigdata.overflow") &&
         tableInfo.isDefaultOverflowAction() == false)
     {
       LOG.debug("isCModeSemantics: not all defaults for com.oracle.bigdata.overflow");
       return false;
     }

     if (null != accessParams.getProperty("com.oracle.bigdata.erroropt") &&
         tableInfo.isDefaultErrorAction() == false)
     {
       LOG.debug("isCModeSemantics: not all defaults for com.oracle.bigdata.erroropt");
       return false;
     }

     // Fields supplied by the describe document end the check with success. The column, serde and
     // delimiter checks below are skipped, and delimType and fieldsType are not assigned on this
     // path.
     if (null != xaddoc.getXadfields())
     {
       LOG.debug("isCModeSemantics: fields already present");
       return true;
     }

     if (isCCompatible(tableInfo, xadtableIn) == false)
     {
       LOG.debug("isCModeSemantics: table not C mode compatible");
       return false;
     }
 
     final List<XCatPartInfo> partitions = xcatInfo.getPartitions();
     if (null == partitions || partitions.size() == 0)
       return false;

     // The first partition is the reference. Its serde class selects the environment, and its
     // parameters are the baseline that every other partition's delimiters must match.
     XCatPartInfo part0 = partitions.get(0);
     if (null == part0)
       return false;

     final Properties prop = tableInfo.getSerdeProperties(part0);
     if (isCCompatible(tableInfo, part0, conf, prop) == false)
     {
       LOG.debug("isCModeSemantics: InputFormat/serde not C mode compatible");
       return false;
     }

     final CSerdeParams.CSerdeEnv cenv = CSerdeParams.newCSerdeEnv(conf, part0.getDeserClassName());
     if (null == cenv)
       return false;

     final CSerdeParams cprim = CSerdeParams.newCSerdeParams(cenv, prop, conf);
     if (null == cprim)
       return false;

     // The per-partition loop runs only for partitioned tables with data, and starts at index 1
     // because index 0 was checked above.
     if (false == tableInfo.hasNoData() && tableInfo.isPartitioned())
     {
       if (LOG.isDebugEnabled())
         LOG.debug("isCModeSemantics: number of partitions="+partitions.size());

       for (int part = 1; part < partitions.size(); part++)
       {
         // The variable is reused for the current partition. cprim stays bound to the first
         // partition's parameters, so every comparison is made against partition 0.
         part0 = partitions.get(part);
         final Properties prop1 = tableInfo.getSerdeProperties(part0);
         if (isCCompatible(tableInfo, part0, conf, prop1) == false)
         {
           if (LOG.isDebugEnabled())
             LOG.debug("isCModeSemantics: partition["+part+"] not C mode compatible");
           return false;
         }
         final CSerdeParams cprim1 = CSerdeParams.newCSerdeParams(cenv, prop1, conf);
         if (null == cprim1)
           return false;
         if (cprim.isCompatibleWith(cprim1) == false)
         {
           if (LOG.isDebugEnabled())
             LOG.debug("isCModeSemantics: partition["+part+"] delimiters not C mode compatible");
           return false;
         }
       }
     }

     delimType = cprim.getXaddelimType();
     if (null == delimType)
       return false;

     fieldsType = getXadfieldsType(tableInfo);
     if (null == fieldsType)
       return false;

     return true;
   }

  /**
   * Lets the storage handler write its input job properties into a temporary map, then copies each
   * entry into prop. A null handler adds nothing.
   */
  private static void setJobProperties(
    final HiveStorageHandler stgHndlr,
    final TableDesc tableDesc,
    final Properties prop)
    throws IOException, JXADException
  {
    if (null == stgHndlr)
      return;

    final Map<String, String> map = new HashMap<String, String>();
    stgHndlr.configureInputJobProperties(tableDesc, map);

    for (Map.Entry<String, String> entry : map.entrySet())
    {
      final String key = entry.getKey();
      final String val = entry.getValue();
      prop.setProperty(key, val);
    }

    if (LOG.isDebugEnabled())
      LOG.debug(map.toString());
  }

   /**
    * Removes the two Hive filter keys that pushPredicates writes, so a filter from an earlier plan
    * does not stay in the Configuration.
    */
   public static void clearFilterConfProp(final Configuration conf)
   {
     conf.unset("hive.io.filter.expr.serialized");
     conf.unset("hive.io.filter.text");
   }

   /**
    * Writes the serialized expression and its text into conjuncts when the table or partition
    * supports pushdown. Storage-handler tables always qualify, and partInfo, when given, takes
    * precedence over the table-level setting. It returns false only for a null predicate. When
    * pushdown is unsupported it still returns true with conjuncts left empty.
    */
   private static boolean pushPredicates(
     final Configuration conf,
     final XCatTableInfo tableInfo,
     final XCatPartInfo partInfo,
     final ExprNodeDesc predicate,
     final Properties conjuncts) throws JXADException
   {
     if (null == predicate)
       return false;

     if (LOG.isDebugEnabled())
       LOG.debug("pushDownFilter "+predicate.getExprString());

     boolean isFilterPushed = false;

     if (tableInfo.isStorageHandler())
     {
       isFilterPushed = true;
     }
     else if (null == partInfo) 
     {
       if (tableInfo.isFilterPushDownSupported())
         isFilterPushed = true;
     }
     else if (partInfo.isFilterPushDownSupported())
     {
       isFilterPushed = true;
     }

     if (isFilterPushed)
     {
       // The root of the predicate is cast to a generic function node, which is the form
       // Utilities.serializeExpression takes.
       final ExprNodeGenericFuncDesc expr = (ExprNodeGenericFuncDesc)predicate;

       final String predS = Utilities.serializeExpression(expr);
       final String exprS = predicate.getExprString();

       conjuncts.setProperty("hive.io.filter.expr.serialized", predS);
       conjuncts.setProperty("hive.io.filter.text", exprS);
     }

     return true;
   }

   private Properties getStorageHandlerFilterProperties(final XCatPartInfo partInfo,
                                                        final Opndef baseLineFilter)
   throws JXADException
   {
     // Turns the baseline pushdown filter into Hive filter properties for a storage-handler table.
     // Null means nothing could be pushed: pushdown is disabled, there is no handler or filter,
     // the handler cannot take predicates, or no pushed part remains after decomposition.
     boolean isPpd = conf.getBoolean("com.oracle.bigdata.ppd", true);
     if (!isPpd)
     { 
       if (LOG.isDebugEnabled())
         LOG.debug("pushPredStorageHandler: predicate pushdown is disabled");
       return null;
     }

     final StorageHandlerMgr stgHndlrMgr = tableInfo.getStorageHandlerMgr();
     if (null == stgHndlrMgr || null == baseLineFilter)
       return null;

     if (!stgHndlrMgr.isPredicateHandler()) {
       if (LOG.isDebugEnabled())
         LOG.debug("pushPredStorageHandler: does not support predicates");
       return null;
     }

     final HiveStoragePredicateHandler predicateHandler = stgHndlrMgr.getPredicateHandler();
     final Deserializer deser = stgHndlrMgr.getInitializedDeserializer(conf, tableInfo.getSerdeProperties(partInfo));

     ColumnMappings.ColumnMapping keyMapping = null;
     HBaseSerDe hbaseSerde = null;

     // For HBase the row-key mapping must exist and be primitive, otherwise nothing is pushed. The
     // key mapping is also used below to adjust the decomposed predicate.
     if (deser instanceof HBaseSerDe)
     {
       hbaseSerde = (HBaseSerDe)deser;
       keyMapping = PredUtils.getHBaseKey(hbaseSerde);
       if (null == keyMapping)
         return null;
       if (false == PredUtils.isHBaseKeyPrimitive(keyMapping))
         return null;
     }

     final ExprNodeDesc hiveFilter = PredUtils.getExprNodeFromOpn(baseLineFilter, tableInfo, null, colMap, true);
     if (null == hiveFilter)
       return null;

     if (LOG.isDebugEnabled())
       LOG.debug("pushPredStorageHandler initial "+hiveFilter.getExprString());

     final JobConf jobConf = new JobConf(conf);
     HiveStoragePredicateHandler.DecomposedPredicate decomposed = predicateHandler.decomposePredicate(jobConf, deser, hiveFilter);

     if (null == decomposed)
       return null;

     // The residual part is only logged here. Only the pushed part goes into the properties.
     if (null != decomposed.residualPredicate)
       if (LOG.isDebugEnabled())
         LOG.debug("residualPredicate="+decomposed.residualPredicate.getExprString());

     if (null == decomposed.pushedPredicate)
       return null;

     if (LOG.isDebugEnabled())
       LOG.debug("pushPredStorageHandler decomposed "+decomposed.pushedPredicate.getExprString());

     // The HBase adjustment can remove the pushed part. The binary key check it applies is
     // controlled by a flag that defaults to true.
     if (null != keyMapping)
     {
       final boolean isHBaseCheck =
         conf.getBoolean("com.oracle.bigdata.hbase.binarykeycheck", true);

       decomposed = 
         PredUtils.adjustHBaseDecomposed(
           jobConf, predicateHandler, hbaseSerde, keyMapping, decomposed, isHBaseCheck);

       if (null == decomposed || null == decomposed.pushedPredicate)
         return null;
     }

     final Properties conjuncts = new Properties();

     if (!pushPredicates(conf, tableInfo, null, decomposed.pushedPredicate, conjuncts))
       return null;

     // The bind count recorded on tableInfo comes from the whole filter passed in, not from the
     // decomposed pushed part.
     final PredUtils.OpnGetStats stats = PredUtils.getStats(baseLineFilter);
     tableInfo.setNumBindsStorageHandlerFilter(stats.getNumBinds());

     return conjuncts;
   }

   /**
    * Builds the fixed Hive filter properties for a table, or for one partition when partInfo is
    * given. It returns null for storage-handler tables, which getStorageHandlerFilterProperties
    * covers, and for partitions without pushdown support.
    */
   public static Properties getFilterProperties(
     final Configuration conf,
     final Opndef baseLineFilter,
     final XCatTableInfo tableInfo,
     final XCatPartInfo partInfo,
     final ColumnAttribute.ColumnMap colMap)
   throws JXADException
   {
     if (null == baseLineFilter)
       return null;

     if (tableInfo.isStorageHandler())
       return null;

     if (null != partInfo && partInfo.isFilterPushDownSupported() == false)
       return null;

     final ExprNodeDesc hiveFilter = PredUtils.getExprNodeFromOpn(baseLineFilter, tableInfo, partInfo, colMap, true);
     if (null == hiveFilter)
       return null;

     if (LOG.isDebugEnabled())
       LOG.debug("getFilterProperties "+hiveFilter.getExprString());

     final Properties conjuncts = new Properties();

     if (!pushPredicates(conf, tableInfo, partInfo, hiveFilter, conjuncts))
       return null;

     return conjuncts;
   }

   /**
    * Returns the partition number on the first URI of the session, or 0 when there are no URIs or
    * that URI has no number.
    */
   private int getStartingPartNum()
   {
     final UriListType uriList = jxadDescribe.getXadsessionType().getUriList();
     if (null == uriList)
       return 0;
     final List<Uri> uris = uriList.getUri();
     if (null == uris || uris.isEmpty())
       return 0;
     final Uri uri = uris.get(0);
     Integer partNum = uri.getPartNum();
     return (null != partNum) ? partNum : 0;
   }

   /**
    * Builds one HDFS partition input per session URI, keeping URI order. For partitioned external
    * tables every URI must carry a partition number. Otherwise none may have one, and a violation
    * raises an invalid-value error.
    */
   private List<XCatHdfsPartInput> getHdfsPartInput()
   throws JXADException
   {
     final List<Uri> uris = jxadDescribe.getXadsessionType().getUriList().getUri();
     final List<XCatHdfsPartInput> pp = new LinkedList<XCatHdfsPartInput>();
     final boolean isPet = conf.getBoolean("xcat.pet", false);

     for (Uri uri : uris)
     {
       final Integer partNum = uri.getPartNum();
       if (isPet) {
         if (null == partNum)
           throw new JXADException(JXADException.CODE.XADDOC, 
                                   HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                   "HDFS Partition Number",
                                   "(cannot be null)");
       } else {
         if (null != partNum)
           throw new JXADException(JXADException.CODE.XADDOC,
                                   HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                   "HDFS Partition Number",
                                   "(must be null)");
       }
       final XCatHdfsPartInput hdfsPartInput =
         new XCatHdfsPartInput(partNum, uri.getRFN(), uri.getAFN(), uri.getTSN(), uri.getValue());
       pp.add(hdfsPartInput);
     }
     return pp;
   }

   /**
    * Hive catalogs get a partition-pruning expression and, for partitioned external tables, a
    * starting partition number. HDFS catalogs get partition inputs built from the session URIs.
    * Any other catalog type is left as it is.
    */
   private void initPartitions()
   throws JXADException, Exception
   {
     if (xcat instanceof XCatHive) {
       ExprNodeDesc ppr = null;

       final boolean isPet = conf.getBoolean("xcat.pet", false);
       if (LOG.isDebugEnabled())
         LOG.debug("JXADDescribe isPet="+isPet);

       // Pruning by filter is applied only to tables that are not partitioned external, and only
       // when pruning is enabled. Otherwise ppr stays null and initPartitions receives no filter.
       if (!isPet && null != baseLinePartFilter &&
           XadUtils.isPartitionPruningEnabled(accessParams))
       {
         ppr = PredUtils.getExprNodeFromOpn(
           baseLinePartFilter, tableInfo, null, colMap, false);
       }

       if (LOG.isDebugEnabled()) {
         if (null != ppr && null != baseLinePartFilter)
           LOG.debug("final ppr filter: " + 
             PredUtils.getOpnFilterString(tableInfo, baseLinePartFilter));
         else
           LOG.debug("final ppr null");
       }

       // The starting number must be set before initPartitions, which reads it for partitioned
       // external tables.
       if (isPet) 
         ((XCatHive)xcat).setPetStartPartNum(getStartingPartNum());

       ((XCatHive)xcat).initPartitions(ppr);

       if (LOG.isDebugEnabled() && tableInfo.hasNoData())
         LOG.debug("semAnalysis: zero hive partitions found");
    }
    else if (xcat instanceof XCatHdfs) {
      ((XCatHdfs)xcat).initPartitions(getHdfsPartInput());
    }
  }

  /**
   * Derives the baseline filter from the session filter. It stops early when there is no filter,
   * when the cluster feature is disabled, or when both partition pruning and predicate pushdown
   * are off. In each of these cases the filter stays null and every later filter step is skipped.
   */
  private void initBaseLineFilter() throws JXADException
  {
    final XadtableType xadtable = jxadDescribe.getXadtableType();
    final Opndef xadfilter = XadUtils.getFilters(xaddoc);
    if (null == xadfilter)
      return;

    if (false == XadUtils.isBDSqlEnabled(clusterProperties))
    {
      if (LOG.isDebugEnabled())
        LOG.debug("initBaseLineFilter: bdsql feature disabled");
      return;
    }

    if (!XadUtils.isPartitionPruningEnabled(accessParams) && 
        !XadUtils.isPredPushDownEnabled(accessParams))
      return;

    // baseline filters
    colNameMap = XadUtils.getColNameMap(xadtable.getColList());
    PredUtils.OpnGetStats stats = PredUtils.getStats(xadfilter);
    // tableInfo's string index is seeded with the highest bind id of the raw filter before the
    // baseline filter is built.
    tableInfo.setStrIdx(stats.getMaxBindId());
    baseLineFilter = PredUtils.getBaseLineFilter(xadfilter, tableInfo, colNameMap, colMap,
                                                 jxadDescribe.getOverflowOpt(),
                                                 jxadDescribe.getErrorOpt(),
                                                 stats.getNumStrdefs());
    if (null == baseLineFilter)
      return;

    // Statistics are taken again on the baseline filter because it can differ from the raw session
    // filter.
    stats = PredUtils.getStats(baseLineFilter);
    numBindsBaseLineFilter = stats.getNumBinds();
    numDeferredBindsBaseLineFilter = stats.getNumDeferredBinds();
    maxPredCols = stats.getNumCols();

    if (LOG.isDebugEnabled())
      LOG.debug("baseLineFilter: numBinds="+numBindsBaseLineFilter+
                " numDeferredBinds="+numDeferredBindsBaseLineFilter+
                " numCols="+maxPredCols);
  }

  /**
   * Extracts the part of the baseline filter that applies to partition columns. It records that
   * part and its bind count on tableInfo for pruning.
   */
  private void initPartitionFilters() throws JXADException
  {
    if (null == baseLineFilter)
      return;

    if (!XadUtils.isPartitionPruningEnabled(accessParams))
      return;

    // baseline partition filters
    baseLinePartFilter = PredUtils.getOpnPartitionFilter(baseLineFilter,
      tableInfo, colMap);
    if (null == baseLinePartFilter)
      return;

    numBindsBaseLinePartFilter  = PredUtils.getStats(baseLinePartFilter).getNumBinds();

    tableInfo.setHasPartitionFilters(true);
    tableInfo.setNumBindsPartFilter(numBindsBaseLinePartFilter);
  }

  /**
   * Builds the pushdown filter in two passes. The first pass, with the flag false, yields a filter
   * that may contain deferred binds. If it has none, that filter becomes the baseline pushdown
   * filter directly. If it has some, a second pass with the flag true derives the baseline filter
   * from it and both are kept. Example: 3 binds with 1 deferred keeps both filters.
   */
  private void initPushDownFilters(final Configuration conf) throws JXADException
  {
    if (null == baseLineFilter)
      return;

    if (!XadUtils.isPredPushDownEnabled(accessParams))
      return;

    // Storage-handler tables go on even without table-level pushdown support;
    // getStorageHandlerFilterProperties applies their own checks later.
    if (!tableInfo.isStorageHandler())
      if (!tableInfo.isFilterPushDownSupported())
        return;

    final boolean isProj = conf.getBoolean("com.oracle.bigdata.conf.default.pushprojections", true);
    if (!isProj)
    {
      if (LOG.isWarnEnabled())
        LOG.warn("initPushDownFilters: required pushProjections is disabled");
      return;
    }

    // push down filter
    this.deferredBaseLinePushDownFilter = PredUtils.getOpnPredPushDownFilter(
      this.baseLineFilter, tableInfo, null, false, colMap);

    if (null == this.deferredBaseLinePushDownFilter)
      return;

    PredUtils.OpnGetStats stats = PredUtils.getStats(this.deferredBaseLinePushDownFilter);
    numBindsDeferredBaseLinePushDownFilter = stats.getNumBinds();

    // The deferred count is read only when there are binds, so a bind-free filter always takes the
    // first branch below.
    if (numBindsDeferredBaseLinePushDownFilter > 0)
      numDeferredBindsDeferredBaseLinePushDownFilter = stats.getNumDeferredBinds();

    if (0 == numDeferredBindsDeferredBaseLinePushDownFilter)
    {
      this.numBindsBaseLinePushDownFilter = numBindsDeferredBaseLinePushDownFilter;
      this.baseLinePushDownFilter = this.deferredBaseLinePushDownFilter;
      this.deferredBaseLinePushDownFilter = null;
    }
    else
    {
      this.baseLinePushDownFilter =
          PredUtils.getOpnPredPushDownFilter(
            this.deferredBaseLinePushDownFilter, tableInfo, null, true, colMap);

      if (null != this.baseLinePushDownFilter)
      {
        this.numBindsBaseLinePushDownFilter = PredUtils.getStats(
            baseLinePushDownFilter).getNumBinds();

        if (LOG.isDebugEnabled())
          LOG.debug("baseLinePushDownFilter: numBinds="+this.numBindsBaseLinePushDownFilter);
      }
    }

    // Recorded even when zero, so tableInfo reflects the current pushdown filter, or the lack of
    // one.
    tableInfo.setNumBindsPushDownFilter(this.numBindsBaseLinePushDownFilter);
  }

  void semAnalysisPartitions()
  throws XCatException, JXADException
  {
    // Authorization runs first and marks partitions that may skip the fetch proxy, before the
    // other flags are set on the partitions.
    doAuthzPartitions();

    boolean parquetFlag = false;
    boolean orcFlag = false;

    final boolean cfg = XadUtils.isPruneEmptySplits(clusterProperties);
    final boolean pruneEmptySplits = (cfg && !tableInfo.isStorageHandler());

    if (LOG.isDebugEnabled())
      LOG.debug("pruneEmptySplits="+pruneEmptySplits);

    for (XCatPartInfo partInfo : xcatInfo.getPartitions())
    {
      partInfo.setPruneEmptySplits(pruneEmptySplits);
      String inputFormatClassName = partInfo.getInputFormatClassName();
      // These two input formats have block management and empty-split pruning turned off, which
      // overrides the value set just above.
      if (inputFormatClassName.equals("oracle.hadoop.sql.xcat.hadoop.mapred.NullHostTextInputFormat") ||
          inputFormatClassName.equals("oracle.hadoop.sql.xcat.hadoop.mapred.FakeHostTextInputFormat")) {
        partInfo.setIsBlockMgrEnabled(false);
        partInfo.setPruneEmptySplits(false);
        if (LOG.isDebugEnabled())
          LOG.debug("setIsBlockMgrEnabled=false, set pruneEmptySplits=false");
      }
      // Each flag becomes true at the first partition that reports that format. The continue skips
      // the ORC check for the partition that sets the Parquet flag.
      if (false == parquetFlag && partInfo.isHiveParquetInfm()) {
        parquetFlag = true;
        continue;
      }
      if (false == orcFlag && partInfo.isHiveOrcInfm()) {
        orcFlag = true;
      }
    }

    tableInfo.setHasParquetPartitions(parquetFlag);
    tableInfo.setHasOrcPartitions(orcFlag);

    // Runs after the partition loop because the text-mode check reads the partitions from
    // xcatInfo.
    isCModeSemantics = isCModeSemantics(accessParams, xaddoc);

    if (LOG.isDebugEnabled())
      LOG.debug("initial call to isCModeSemantics="+isCModeSemantics);
  }

  /**
   * Order matters. setup fixes "xcat.pet" before the partition filters are read.
   * initBaseLineFilter must run before initPartitionFilters, which must run before initPartitions
   * because it supplies the pruning filter. xcatInfo exists only after initPartitions, and
   * semAnalysisPartitions and the storage-index check depend on it. semAnalysisPartitions runs
   * before the storage-index check, which reads the Parquet and ORC flags it sets.
   */
  void semAnalysis() throws Exception, XCatException, JXADException
  {
    setup();
    initBaseLineFilter();
    initPartitionFilters();
    initPartitions();
    // For storage-handler tables the handler's job properties go into the Configuration before the
    // catalog info is read.
    if (this.tableInfo.isStorageHandler())
    {
      final StorageHandlerMgr stgHndlrMgr = tableInfo.getStorageHandlerMgr();
      final XCatHive xcatHive = (XCatHive)xcat;
      final TableDesc tableDesc = Utilities.getTableDesc(xcatHive.getTable());
      setJobProperties(stgHndlrMgr.getStorageHandler(), tableDesc, this.jobProp);
      XCatTableInfo.copyPropsToConf(jobProp, conf, false);
    }

    xcatInfo = xcat.getInfo();
    if (null == xcatInfo)
      throw new JXADException(JXADException.CODE.INTERNAL,
                              HSqlMessage.MSG.GENERAL, "xcatInfo is not initialized");

    semAnalysisPartitions();

    boolean isSICompat = false;

    // The storage index needs an eligible table, the split getblock flag (default true) and a
    // supported DFS client.
    if (isStorageIndexEligible() &&
        this.conf.getBoolean("com.oracle.bigdata.conf.default.splits.getblock", true) &&
        HdfsUtils.isDFSClientSupported(conf))
    {
      isSICompat = true;
    }

    // The combined decision is written back over the getblock flag, so later readers of that key
    // see the result of the check and not the user setting.
    this.conf.setBoolean("com.oracle.bigdata.conf.default.splits.getblock", isSICompat);
    this.conf.setBoolean("si.enabled", isSICompat);

    if (LOG.isInfoEnabled())
      LOG.info("initial storage index compatibility check="+isSICompat);

    // With no data the pushdown filters stay null, so optimizeFilters later returns at once.
    if (tableInfo.hasNoData()) {
      LOG.debug("semAnalysis: table has no data");
      return;
    }

    initPushDownFilters(this.conf);
  }

  /**
   * Initializes the field schema vector of every partition that supports pushdown. It returns true
   * when at least one of them does not match the table schema.
   */
  static boolean initMatchingFieldSchemaVector(final XCatTableInfo tableInfo,
                                               final List<XCatPartInfo> partitions)
  {
    boolean partDiff = false;

    for(XCatPartInfo partition : partitions)
    {
      if (!partition.isFilterPushDownSupported())
        continue;

      boolean isMatching = partition.initFieldSchemaVector(tableInfo);

      // Once a mismatch is found the result stays true, but the loop keeps going so each remaining
      // partition still gets its vector initialized.
      partDiff = (!partDiff) ? !isMatching : partDiff;
    }
    return partDiff;
  }

  /**
   * Picks one of three outputs. Storage-handler tables get handler filter properties built from
   * the first partition. When there are no binds, no schema differences and force-fetch is off,
   * the table gets fixed filter properties. When there are binds, deferred binds, schema
   * differences or force-fetch, a serialized filter is produced for fetch-time evaluation.
   */
  private void optimizeFilters(final List<XCatPartInfo> partitions)
  throws JXADException
  {
    if (null == baseLinePushDownFilter &&
        null == deferredBaseLinePushDownFilter)
      return;

    if (this.tableInfo.isStorageHandler())
    {
      if (LOG.isDebugEnabled())
        LOG.debug("optimizeFilter: storage handler found");

      final XCatPartInfo partInfo = partitions.get(0);
      this.stgHndlrFilterProp = 
          getStorageHandlerFilterProperties(partInfo, this.baseLinePushDownFilter);
      return;
    }

    final boolean partitionSchemaDiff = 
      initMatchingFieldSchemaVector(this.tableInfo, partitions);

    if (0 == numBindsBaseLinePushDownFilter &&
        0 == numBindsDeferredBaseLinePushDownFilter &&
        0 == numDeferredBindsDeferredBaseLinePushDownFilter)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("optimizeFilter: no binds found");

      // Both conditions must hold for the fixed table properties. If force-fetch is on or a
      // partition schema differs, control falls through to serialization.
      if (!XadUtils.isPPDForceFetchEnabled(accessParams))
      if (!partitionSchemaDiff)
      {
        if (LOG.isDebugEnabled())
          LOG.debug("optimizeFilter: setting table filter properties");
        this.tableFilterProps = getFilterProperties(this.conf, this.baseLinePushDownFilter, this.tableInfo, null, colMap);
        return;
      }
    }

    // At least one condition must hold for serialization. If none does, the method returns with no
    // filter output.
    if (!(numBindsBaseLinePushDownFilter > 0 || 
          numDeferredBindsDeferredBaseLinePushDownFilter > 0 ||
          partitionSchemaDiff || 
          XadUtils.isPPDForceFetchEnabled(accessParams)))
      return;

    if (LOG.isDebugEnabled())
      LOG.debug("optimizeFilter: numBinds="+numBindsBaseLinePushDownFilter+
                " partSchemaDiffs="+partitionSchemaDiff);

    toBeSerializedfilter = this.baseLinePushDownFilter;
    // The deferred filter is preferred when it has deferred binds, so those binds can still be
    // resolved after serialization.
    if (numDeferredBindsDeferredBaseLinePushDownFilter > 0)
      toBeSerializedfilter = this.deferredBaseLinePushDownFilter;

    serializedBaseLinePushDownFilter = 
      PredUtils.getSerializedOpnFilter(toBeSerializedfilter);

    final Map typeCheckStrInfo = this.tableInfo.getTypeCheckStrInfo();
    final Map copiedTypeCheckStrInfo = new HashMap(typeCheckStrInfo.size());

    // tableInfo gets the copied map only when the copy reports success. Otherwise the original map
    // stays in place.
    if (PredUtils.copyStrInfoMap(toBeSerializedfilter, typeCheckStrInfo, copiedTypeCheckStrInfo))
      this.tableInfo.setTypeCheckStrInfo(copiedTypeCheckStrInfo);

    // Debug only: deserializes the filter to confirm that it round-trips, and logs its text.
    if (LOG.isDebugEnabled()) {
      if (null != serializedBaseLinePushDownFilter) {
        Opndef xadfilter = 
          PredUtils.getDeSerializedOpnFilter(serializedBaseLinePushDownFilter);
        if (null != xadfilter)
          LOG.debug("deserialized pushdown filter "+
            PredUtils.getOpnFilterString(tableInfo, xadfilter));
      }
    }
  }

  /**
   * Requires semAnalysis to have set xcatInfo. It pushes projections into the Configuration,
   * chooses the filter output, and then probes for DP file metadata.
   */
  void optimize()
  throws XCatException, IOException, JXADException
  {
    if (null == xcatInfo)
      throw new JXADException(JXADException.CODE.INTERNAL,
                              HSqlMessage.MSG.GENERAL, "xcatInfo not set");

    // The three filter outputs are cleared so that a repeated call leaves no result from an
    // earlier run behind when a branch below produces nothing.
    this.stgHndlrFilterProp = null;
    this.tableFilterProps = null;
    this.serializedBaseLinePushDownFilter = null;

    final List<XCatPartInfo> partitions = xcatInfo.getPartitions();
    if (null == partitions || partitions.isEmpty() || tableInfo.hasNoData()) {
      LOG.debug("optimize: zero  partitions found");
      return;
    }

    pushProjections(conf, tableInfo, projProp);
    XCatTableInfo.copyPropsToConf(projProp, conf, false);
    optimizeFilters(partitions);

    try {
      triggerDpFileOptimization(this.conf, this.accessParams);
    } catch (java.lang.NoClassDefFoundError | ClassNotFoundException e) {
      LOG.debug("Abandoning DP file optimization, classNotFound "+e.getMessage());
    }
  }

  /**
   * Hands projection and job properties to tableInfo and applies at most one filter output.
   * Storage-handler properties come first, then fixed table properties, then the serialized
   * filter. It then builds the context, where DP metadata takes precedence over text-mode file
   * reading.
   */
  JXADContext createReaderPlanContext(JXADDescribe describe)
  {
    tableInfo.setJobProperties(jobProp);
    tableInfo.setProjProperties(projProp);

    if (null != this.stgHndlrFilterProp)
    {
      this.tableInfo.setHasStorageHandlerFilters(true);
      this.tableInfo.setFilterProperties(this.stgHndlrFilterProp);
      XCatTableInfo.copyPropsToConf(stgHndlrFilterProp, conf, false);
      if (LOG.isDebugEnabled())
        LOG.debug("final ppd filter: fixed for storage handler="+conf.get("hive.io.filter.text"));
    }
    else if (null != this.tableFilterProps)
    {
      tableInfo.setHasPushDownFilters(true);
      tableInfo.setFilterProperties(this.tableFilterProps);
      XCatTableInfo.copyPropsToConf(tableFilterProps, conf, false);
      if (LOG.isDebugEnabled())
        LOG.debug("final ppd filter: fixed for table="+conf.get("hive.io.filter.text"));
    }
    else if (null != serializedBaseLinePushDownFilter)
    {
      tableInfo.setHasPushDownFilters(true);
      tableInfo.setSerializedOpnFilter(serializedBaseLinePushDownFilter);
      // The serialized filter gets a reference schema built from the same filter object that
      // optimizeFilters serialized, sized by maxPredCols.
      XCatSchema resultSchema = PredUtils.getSchemaFromFilter(
        this.toBeSerializedfilter, this.tableInfo, this.maxPredCols, this.colMap);
      tableInfo.setRefDataSchema(resultSchema);
      if (LOG.isDebugEnabled())
        LOG.debug("final ppd filter: serialized for fetchInit="+PredUtils.getOpnFilterString(tableInfo, toBeSerializedfilter));
    }
    else if (LOG.isDebugEnabled()) {
       LOG.debug("final ppd null");
    }

    final JXADContext context = new JXADContext(xcatInfo);
    if (null != this.dpMetadata) {
      JXADDPFileReader.setDPStreamMetadata(context, dpMetadata);
    }else if (XadUtils.SESSION_DATAMODE_TEXT == dataMode) {
      context.readerContext.setReaderMode(JXADReaderContext.READER_MODE.FILE_READER);
    }
    
    return context;
  }

  /**
   * Runs first in semAnalysis. It records whether the table is partitioned external and whether
   * the fields access parameter was generated automatically.
   */
  private void setup() throws JXADException, XCatException
  {
    final XadsessionType xadsession = jxadDescribe.getXadsessionType();
    if (null == xadsession)
      throw new IllegalArgumentException("null xadsession");
    // tell xcat whether this is a partitioned external table
    this.conf.setBoolean("xcat.pet",
                         XadUtils.isPartitionedExternal(xadsession));
    tableInfo.setFieldsAccessParamAutoGenerated(jxadDescribe.isFieldsAccessParamAutoGenerated());
  }

  /**
   * Marks partitions whose locations fall under the sync prefixes so they can skip the fetch
   * proxy. This applies only with authorization enabled, a Sentry config that has sync prefixes,
   * an external session, a Hive catalog and the bypass setting on.
   */
  private void doAuthzPartitions() throws JXADException
  {
    final AuthzConf az = jxadDescribe.getAuthzConf();
    if ((null == az) || (!az.isAuthzEnabled())) {
      if (LOG.isDebugEnabled())
        LOG.debug("authorization disabled");
      return;
    }

    // step 1: is at least one sentry-managed prefix defined
    boolean bypass = false;
    if (az instanceof SentryAuthzConf)
      bypass = ((SentryAuthzConf)az).hasSentrySyncPrefixes() && 
               (XadUtils.isExternal(jxadDescribe.getXadsessionType()));

    // The cast is reached only when bypass is already true, which can happen only after az was
    // found to be a SentryAuthzConf above.
    bypass = (bypass && xcat instanceof XCatHive) ?
             ((SentryAuthzConf)az).isBypassFetchProxy() : false;

    if (!bypass)
      return;

    // step 2: do partition locations match a sentry-managed prefix
    final HdfsSyncPrefixes prefixes = ((SentryAuthzConf)az).getSentrySyncPrefixes();
    final boolean matchAll = prefixes.isMatchAll();

    for(XCatPartInfo part : xcatInfo.getPartitions())
    {
      // With match-all prefixes every partition is marked. Otherwise only partitions whose
      // location matches a prefix are marked, and the rest keep their current setting.
      if (matchAll)
      {
        part.setBypassFetchProxy(bypass);
        continue;
      }

      final List<org.apache.hadoop.fs.Path> matches = prefixes.findAMatchingPathPrefix(this.conf, part.getLocation());

      if (!matches.isEmpty())
        part.setBypassFetchProxy(bypass);
    }
  }
}
