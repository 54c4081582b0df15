package oracle.hadoop.sql;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadbindxml.Binddef;
import oracle.hadoop.sql.xadbindxml.XadBindDocType;
import oracle.hadoop.sql.xadbindxml.XadBindUtils;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;

/*  JXADReader -- API for reading a sequence of xaddocs
 *
 *  Public methods:
 *
 *  public static JXADReader open(
 *     Properties clusterProperties, String db,
 *     ByteBuffer xaddoc, ByteBuffer jxadContextBytes)     -- static factory
 *
 *  public void fetchInit(ByteBuffer split, ByteBuffer fetchBuffer);
 *  public int[] fetchData() throws Throwable;
 *  public void close() throws Throwable;
 */
public abstract class JXADReader extends JXADBase
{
    private static final Log LOG = LogFactory.getLog(JXADReader.class);

    // minimum buffer size =  65536 - OSM_HEADER
    public static final int FETCH_DP_MIN_BUFFER_SIZE     = 65536;

    // minimum buffer size = 1 jdbc row
    public static final int FETCH_TEXT_MIN_BUFFER_SIZE   = 1024;

    /**
     * Status bits are distinct powers of two, so one status word can carry several at once, e.g.
     * BOF|EOS = 0x03 for a split that both starts a file and ends there.
     */
    public static final int SPLIT_STATUS_BOF = 0x01;        // beginning of file
    public static final int SPLIT_STATUS_EOS = 0x02;        // end of split
    public static final int SPLIT_STATUS_EOF = 0x04;        // end of file

    /**
     * Never assigned in this class, so getDataMode() returns 0 here; the mode that picks the
     * subclass in open() is read from the xaddoc instead.
     */
    protected int dataMode = 0;

    // scm and xadml metadata (based on xaddoc)
    protected JXADContext jxadContext = null;

    protected ByteBuffer  dataBuffer  = null;
    /**
     * Set by fetchInit() for the split's partition; getPartitionKeyValues() rejects calls made
     * before that.
     */
    private XCatPartInfo  partInfo    = null;

    // quarantine testing properties
    private static final String QUARANTINE_TESTING_PROPERTY = "com.oracle.bigdata.jxad.quarantine";
    private static final String QUARANTINE_ACTION_EXCEPTION = "1";
    private static final String QUARANTINE_ACTION_EXIT = "2";
    private static final String QUARANTINE_ACTION_OOM = "3";
    /**
     * Appears in the message of each injected failure and as the process exit status, so the
     * outcome of every quarantine action can be matched to this test.
     */
    private static final int QUARANTINE_EXIT_STATUS = 160;
    /**
     * Non-null only when cluster quarantine testing is enabled and the access parameters name an
     * action; each action fires once and then clears it.
     */
    private String quarantineAction= null;

    protected XadBindDocType binddoc = null;
    protected HashMap<Integer, Binddef> bindMap = null;

    private boolean is_external = true;

    protected JXADReader(Properties clusterProperties, 
                         JXADBase.ThreadLocalInfo threadInfo,
                         JXADReaderMetrics metrics,
                         XaddocType xaddoc,
                         JXADContext jxadContext)
    {
        super(clusterProperties, threadInfo, metrics, xaddoc);

        this.jxadContext = jxadContext;

        // Decides whether ROWID may be requested; validateRefColList() rejects it only for
        // external tables.
        setExternal( XadUtils.isExternal(xaddoc.getXadsession()) );
    }

    /**
     * Creates a new JXADReader from serialized input.
     * 
     * @param clusterProperties Cluster configuration properties
     * @param db Database name
     * @param xaddocBytes Serialized xaddoc as a buffer
     * @param jxadContextBytes Serialized JXADContext as a buffer
     * @return An opened JXADReader
     * @throws Throwable
     */
    public static JXADReader open(Properties clusterProperties, 
                                  String db,
                                  ByteBuffer xaddocBytes,
                                  ByteBuffer jxadContextBytes) throws Throwable
    {
        // Declared outside the try so the finally block can end metrics and clean the thread for
        // whatever was built before a failure.
        JXADBase.ThreadLocalInfo    threadInfo  = null;
        JXADReader                  reader      = null;
        JXADReaderMetrics           metrics     = null;

        try
        {
            // these get destroyed on the close call
            threadInfo = new JXADBase.ThreadLocalInfo(db); 
            // Thread setup is undone in the finally block, so every exit path from open() leaves
            // the thread clean.
            threadInfo.setupCurrentThread("reader.open");
            metrics = new JXADReaderMetrics();
            metrics.startSubTask(TaskMetrics.TASK.READER__OPEN);

            LOG.debug("Entering JXADReader.open");

            XaddocType xaddoc;
            JXADContext jxadContext;

            // Both buffers are checked before either is deserialized, so a missing input fails
            // fast with a named cause.
            if (xaddocBytes == null)
                throw new NullPointerException("xaddoc is null");

            if (jxadContextBytes == null)
                throw new NullPointerException("jxadContextBytes is null");

            if (LOG.isDebugEnabled())
            {
                LOG.debug("lengths xaddoc: " + xaddocBytes.limit() + " jxadContext: " + jxadContextBytes.limit());
                LOG.debug("deserializing xaddoc...");
            }

            xaddoc = XadUtils.getXaddoc(new ByteBufferInputStream(xaddocBytes),
                                        clusterProperties);

            LOG.debug("deserializing jxadContext...");

            jxadContext = JXADContext.deserialize(new ByteBufferInputStream(jxadContextBytes));

            // Mode 1 is the binary path (DP file or stream reader, chosen by the context's reader
            // mode) and mode 2 the file path; any other value is rejected as an invalid xaddoc.
            int dataMode = XadUtils.getDataMode(xaddoc.getXadsession());
            if (dataMode == XadUtils.SESSION_DATAMODE_DATAPUMP)
            {
                if ( jxadContext.readerContext.getReaderMode() == JXADReaderContext.READER_MODE.DPFILE_READER )
                    reader = new JXADDPFileReader(clusterProperties, threadInfo, metrics, xaddoc, jxadContext);
                else
                    reader = new JXADDPReader(clusterProperties, threadInfo, metrics, xaddoc, jxadContext);
            }
            else if (dataMode == XadUtils.SESSION_DATAMODE_TEXT)
                reader = new JXADFileReader(clusterProperties, threadInfo, metrics, xaddoc, jxadContext);
            else
                throw new JXADException(JXADException.CODE.XADDOC,
                                        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                        "/xaddoc/xadsession/DataMode");

            // Subclass setup runs only once the concrete reader exists; a failure here is logged
            // and rethrown, and no reader is returned.
            reader._open();

            LOG.debug("Exiting");

            return reader;
        }
        catch (Throwable e)
        {
            LOG.error("Error creating or initializing JXADReader", e);
            throw e;
        }
        finally 
        {
           if ( metrics != null )
               JXADMetrics.endAndLog(metrics.getSubTask(TaskMetrics.TASK.READER__OPEN));

           if (threadInfo != null)
               threadInfo.cleanCurrentThread();
        }
    }
    
    /**
     * Runs the same setup steps as a real open on a throwaway DP reader, so bad metadata is
     * reported before any data is read. Every failure comes out as a JXADException.
     */
    static void validateReaderMetadata(Properties clusterProperties,
                                       XaddocType xaddoc,
                                       JXADContext jxadContext)
            throws JXADException
    {
        try
        {
            JXADDPReader reader = new JXADDPReader(clusterProperties,
                                                       xaddoc,
                                                       jxadContext);
            reader._open();

            // Must come before the column checks, which compare against the app column list rather
            // than RefColList.
            reader.setUseRefColList(false);

            reader.validateColumnAttributeMaps();

            reader.validateRefColList();

            reader.initForFetch();
        }
        catch (Throwable e)
        {
            if (e instanceof JXADException)
                throw (JXADException) e;
            
            throw new JXADException(JXADException.CODE.IO_ERROR,
                                    e,
                                    HSqlMessage.MSG.READER_VALIDATION_GENERAL,
                                    e.getMessage());
        }
    }

    /**
     * Only mode 1 has binary stream metadata; every other mode gives null.
     */
    static byte[] getDPStreamMetadata( Properties clusterProperties,
                                       XaddocType xaddoc)
        throws JXADException
    {
        int dataMode = XadUtils.getDataMode(xaddoc.getXadsession());
        if (dataMode == XadUtils.SESSION_DATAMODE_DATAPUMP)
            return JXADDPReader.getDPStreamMetadata(clusterProperties, xaddoc);

        // for text format to support for dp access mode a minimal
        // serialized RecordDescriptor structure can be returned.
        return null;
    }

    @Override
    public int getDataMode() {
       return dataMode;
    }

    public boolean isExternal() {
       return is_external;
    }

    public void setExternal(boolean b) {
       is_external = b;
    }

    /**
     * Checks that each app column maps to a real data or partition field, and that the colmap,
     * error and overflow maps name no unknown column. Field names match case-insensitively.
     */
    protected void validateColumnAttributeMaps() throws JXADException
    {
        ColumnAttribute.ColumnMap columnMap = getColumnMap();
        ColumnAttribute.ErrorOption errorOpt = getErrorOpt();
        ColumnAttribute.OverflowOption overflowOpt = getOverflowOpt();

        ColListType colList = xadtable.getColList();

        // Using TreeSet with the CASE_INSENSITIVE_ORDER comparator 
        // to allow for case insensitive matching of the 
        // data/partition field names in the scm.xml document
        // against the colmap/errmap/ovfmap key values.
        // * These are not case sensitive on the Oracle DB side *
        Set<String> fields = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        {
            // Partition fields are included so columns that map to partition keys pass the check.
            XCatTableInfo tableInfo = jxadContext.xcatInfo.getTableInfo();

            fields.addAll( tableInfo.getDataSchema().getFieldNames() );
            fields.addAll( tableInfo.getPartitionSchema().getFieldNames() );
        }
        
        // Clear the "hits" before starting the validation process.
        columnMap.clearHits();
        // Hit counts must start at zero, because after the loop they are compared with key counts
        // to spot unused map entries.
        errorOpt.clearHits();
        overflowOpt.clearHits();
        
        // assert: RefColList has already been processed
        
        for(ColType col : colList.getCol() )
        {
            String  colName     = col.getName();    // the presumed field name
            String  fieldName   = columnMap.getField(colName);
            
            // Called only to record hits; the returned action is ignored here.
            errorOpt.getAction(colName);    // results should be ERRACT_FAIL or ERRACT_STORE
            overflowOpt.getAction(colName); // results should be OVRACT_NULL or OVRACT_TRUNC

            // No matter what, the columnMap has a default mapping based on
            // the column name, so it is not a problem if the input is missing.
            // The same is true for the err/overflow option, but we check anyway.
            if ( !fields.contains(fieldName) )
            {   // The field names in data/partition schema don't include the
                // field mapped from the column's name
                throw new JXADException(JXADException.CODE.XADDOC,
                        HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND,
                        "com.oracle.bigdata.colmap", fieldName);
            }
        }
        
        // Fewer hits than keys means some map keys matched no app column; the helper names them.
        if ( columnMap.getHits() < columnMap.getKeyCount() )
        {   // There are entries in the map that don't match an entry in
            // the app col list.

            findExtraColumnEntries(columnMap, colList);
        }

        if ( errorOpt.getHits() < errorOpt.getKeyCount() )
        {
            findExtraColumnEntries(errorOpt, colList);
        }

        if ( overflowOpt.getHits() < overflowOpt.getKeyCount() )
        {
            findExtraColumnEntries(overflowOpt, colList);
        }
    }

    /**
     * Reports the keys of colFormat that match no app column name. Matching is exact
     * (case-sensitive) here, unlike the field check.
     */
    private void findExtraColumnEntries(ColumnAttribute<String, ?> colFormat, ColListType colList)
    throws JXADException
    {
        // The colFormat contains entries that don't match anything in the app col list.

        Set<String> extra = new HashSet<String>(colFormat.getKeyCount()); // hash set is unordered
        
        colFormat.addAllKeysToSet(extra);

        // TODO: a better algorithm would be to sort both collections
        // and then walk across both looking for non-matches, but we
        // do it the quick way for now.
        
        for ( ColType colType : colList.getCol() )
        {
        	extra.remove(colType.getName());
        }
        
        // Any leftover key fails validation, and the error lists every unmatched key.
        if ( extra.size() > 0 )
        {
            throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND,
                    colFormat.accessParameter, extra.toString());
        }

        // This is unexpected.
        LOG.warn("findExtraColumnEntries: could not detect any offending columns");
    }

    /**
     * Returns data stream metadata, suitable for reading binary data.
     */
    public byte[] getDPStreamMetadata() throws Throwable
    {
       try
       {
           threadInfo.setupCurrentThread("reader.DPmeta");

           return _getDPStreamMetadata();
       }
       catch (Throwable e)
       {
           LOG.error("Error getting DPStream metadata", e);
           throw e;
       }
       finally
       {
           threadInfo.cleanCurrentThread();
       }
    }

    /**
     * Default for readers without binary metadata; the DP reader overrides it.
     */
    protected byte[] _getDPStreamMetadata() throws IOException, JXADException
    {
        return null;
    }

    public String[] getPartitionKeyNames() throws Throwable
    {
        try
        {
            try
            {
                threadInfo.setupCurrentThread("reader.getpartkeynames");
                
                LOG.debug("Entering getPartitionKeyNames()...");

                // The timing is nested under the open task, so it is meant to be called while that
                // task is still open.
                this.metrics.getSubTask(TaskMetrics.TASK.READER__OPEN).startSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_NAMES);
                
                List<String> stringList = jxadContext.xcatInfo.getTableInfo().getPartitionSchema().getFieldNames();
                String[] keyNames = stringList.toArray(new String[stringList.size()]);
            
                if (LOG.isDebugEnabled())
                {
                    int length = keyNames.length;
                    StringBuilder sb = new StringBuilder(32 + 20 * length);
                    sb.append("getPartitionKeyNames() returning ");
                    sb.append(length).append(" values: ");
                    for (int i = 0; i < length; ++i)
                    {
                        if (0 < i) sb.append(',');
                        sb.append('\"').append(keyNames[i]).append('\"');
                    }
                    LOG.debug(sb.toString());
                }
                
                return keyNames;
            }
            catch (Throwable e)
            {
                LOG.error("Error in getPartitionKeyNames", e);
                throw e;
            }
        }
        finally
        {
            TaskMetrics task;
            // Each lookup is null-checked, so a failure before the subtask started does not cause
            // a second error during cleanup.
            if ( (null != (task = this.metrics.getSubTask(TaskMetrics.TASK.READER__OPEN))) &&
                    (null != (task = task.getSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_NAMES))) )
            {
                JXADMetrics.endAndLog(task);
            }
            
            threadInfo.cleanCurrentThread();
        }
    }

    public String[] getPartitionKeyValues(String [] keyNames) throws Throwable
    {
        try
        {
            try
            {
                if (null == keyNames)
                    throw new IllegalArgumentException("fieldNames is null");
                
                // partInfo is set during fetchInit(), producing an assertion
                // that getPartKeyValues() can only be called during fetchData().
                if (null == partInfo)
                    throw new IllegalStateException("partInfo is null");

                threadInfo.setupCurrentThread("reader.getpartkeyvalues");
                
                LOG.debug("Entering getPartitionKeyValues()...");

                // Recorded under the granule task that fetchInit() started.
                this.metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).startSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_VALUES);
                
                int length = keyNames.length;
                String[] keyValues = new String[length];
                // Hive writes a null partition key as a default partition name; that value is
                // turned back into a Java null.
                String nullKeyString = HiveUtils.getHiveDefaultPartitionName(getConf());
                for (int i = 0; i < length; ++i)
                {
                    String key;
                    // Asking for a name that is not a partition key of this partition is treated
                    // as an internal error, not as a null value.
                    if (null == (key = partInfo.getPartitionValue(keyNames[i])))
                    {
                        throw new JXADException(JXADException.CODE.INTERNAL, 
                                                HSqlMessage.MSG.INTERNAL, 
                                                "field \"" + keyNames[i] + "\" is not in partition key");
                    }
                    else
                    {
                        // The "PARTITION KEY VALUE IS NULL" case is represented
                        // by a key value that is equal to the default value for
                        // a null key.
                        
                        if ( key.equals(nullKeyString) )
                        {
                            keyValues[i] = null;
                        }
                        else
                        {
                            keyValues[i] = key;
                        }
                    }
                }
                
                if (LOG.isDebugEnabled())
                {
                    StringBuilder sb = new StringBuilder(32 + 20 * length);
                    sb.append("getPartitionKeyValues() returning ");
                    sb.append(length).append(" values: ");
                    for (int i = 0; i < length; ++i)
                    {
                        if (0 < i) sb.append(',');
                        sb.append('\"').append(keyValues[i]).append('\"');
                    }
                    LOG.debug(sb.toString());
                }
                
                return keyValues;
            }
            catch (Throwable e)
            {
                LOG.error("Error in getPartitionKeyValues", e);
                throw e;
            }
        }
        finally
        {
            TaskMetrics task;
            if ( (null != (task = this.metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE))) &&
                    (null != (task = task.getSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_VALUES))) )
            {
                JXADMetrics.endAndLog(task);
            }

            threadInfo.cleanCurrentThread();
        }
    }
    
    /**
     * Prepare for data fetching, now that we know the split.
     * 
     * @param splitBytes - a serialized XCatSplit
     * @param dataBuffer - a ByteBuffer for holding converted data
     * @throws Throwable
     */
    public void fetchInit(ByteBuffer splitBytes, ByteBuffer dataBuffer) throws Throwable
    {
        fetchInit(splitBytes, dataBuffer, null);
    }

    /**
     * Prepare for data fetching, now that we know the split.
     * 
     * @param splitBytes - a serialized XCatSplit
     * @param dataBuffer - a ByteBuffer for holding converted data
     * @param bindDocBytes - a serialized binddoc
     * @throws Throwable
     */
    public void fetchInit(ByteBuffer splitBytes, ByteBuffer dataBuffer, ByteBuffer bindDocBytes)
            throws Throwable
    {
        try
        {
            threadInfo.setupCurrentThread("reader.fetchinit");

            LOG.debug("Entering fetchInit()...");

            // Closes the previous granule's timing before a new one starts, so a reused reader
            // keeps one granule per split.
            endGranuleTask();
            TaskMetrics granuleSubTask = this.metrics.startSubTask(TaskMetrics.TASK.READER__GRANULE);
            granuleSubTask.startSubTask(TaskMetrics.TASK.READER__FETCH_INIT);

            if (splitBytes == null)
                throw new NullPointerException("granule is null");

            if (dataBuffer == null)
                throw new NullPointerException("dataBuffer is null");
            
            // Stored before the remaining checks, so a later failure still leaves the new buffer
            // set.
            this.dataBuffer = dataBuffer;
            
            if (jxadContext == null)
                throw new IllegalStateException("jxadContext not initialized");

            if (LOG.isDebugEnabled())
            {
                LOG.debug("granule length: " + splitBytes.limit());
                LOG.debug("buffer length: " + dataBuffer.capacity());

                LOG.debug("creating split from granule...");
            }

            final XCatSplit   split = XCatHadoopUtil.getXCatSplit(splitBytes);
            XCatInfo       xcatInfo = jxadContext.xcatInfo;
            final XCatTableInfo    tableInfo = xcatInfo.getTableInfo();
            int               partId = split.getPartitionId();
            partInfo                 = xcatInfo.getPartitionInfo(partId);
            // Must be set before doAs below, since it decides whether the subclass fetchInit runs
            // as the proxy user.
            setBypassDoAs(partInfo.getBypassFetchProxy());

            granuleSubTask.setDisplayName(String.valueOf(partId));
            if (LOG.isDebugEnabled())
            {
                LOG.debug(
                    "...created partInfo for partId " +
                    partId +
                    " bypassDoAs=" +
                    isBypassDoAs());
            }

            // Reset on every split so a binddoc from an earlier split is not reused when none is
            // passed.
            binddoc = null;
            if ( null != bindDocBytes)
            {
                bind(bindDocBytes);
            }

            doAs(
                new PrivilegedExceptionAction<Void>() 
                {
                    @Override
                    public Void run() throws Exception 
                    {
                      fetchInit(tableInfo, partInfo, split);
                      return null;
                    }
                });

            // The access parameter is read only when the cluster property turns quarantine testing
            // on.
            if ("true".equals(clusterProperties.getProperty(QUARANTINE_TESTING_PROPERTY, "false")))
            {
                quarantineAction = accessParams.getProperty(QUARANTINE_TESTING_PROPERTY);
            }
            
            if (LOG.isDebugEnabled())
            {
                LOG.debug(QUARANTINE_TESTING_PROPERTY + "=" + quarantineAction);
                LOG.debug("...exiting fetchInit()");
            }
        }
        catch (Throwable e)
        {
            LOG.error("Error in fechInit", e);
            throw e;
        }
        finally
        {
           JXADMetrics.endAndLog( 
                   this.metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).getSubTask(
                           TaskMetrics.TASK.READER__FETCH_INIT) );
           
           threadInfo.cleanCurrentThread();
        }
    }

    /**
     * Prepare for data fetching, now that we know the split.
     * This is data access method specific.
     * 
     * @param tableInfo - describes the table being read, including data types
     * @param partInfo - describes the splits and directories for the table
     * @param split - describes a unit of work for one use of this reader object
     * @throws JXADException
     * @throws IOException
     */
    protected abstract void fetchInit(XCatTableInfo tableInfo, XCatPartInfo partInfo, XCatSplit split)
            throws JXADException, IOException;

    /**
     * This method fetches data into the buffer given to fetchInit().
     * 
     * @return An array of the record counts.
     * @throws Throwable
     */
    public int[] fetchData() throws Throwable
    {
        try
        {
            threadInfo.setupCurrentThread("reader.fetch");

            // Subclass fetching runs under doAs so file access uses the right identity unless
            // bypass is set.
            int[] recordCounts = doAs(
                new PrivilegedExceptionAction<int[]>() 
                {
                    @Override
                    public int[] run() throws Exception 
                    {
                        return _fetchData();
                    }
                });

            // quarantine testing
            if (null != quarantineAction)
            {
                switch (quarantineAction)
                {
                case QUARANTINE_ACTION_EXCEPTION:
                {
                    quarantineAction = null;
                    Exception e = new Exception("JXAD-" + QUARANTINE_EXIT_STATUS);
                    LOG.debug("quarantine exception: ", e);
                    throw e;
                }
                case QUARANTINE_ACTION_OOM:
                {
                    quarantineAction = null;
                    OutOfMemoryError e = new OutOfMemoryError("JXAD-" + QUARANTINE_EXIT_STATUS);
                    LOG.debug("quarantine exception: ", e);
                    throw e;
                }
                case QUARANTINE_ACTION_EXIT:
                {
                    quarantineAction = null;
                    LOG.debug("quarantine exit: " + QUARANTINE_EXIT_STATUS);
                    // Ends the whole JVM; the break only satisfies the switch.
                    System.exit(QUARANTINE_EXIT_STATUS);
                    break;
                }
                }
            }

            return recordCounts;
        }
        catch (Throwable e)
        {
            LOG.error("JXADReader.fetchData", e);
            throw e;
        }
        finally
        {
            ((JXADReaderMetrics) metrics).endAndLogFetchSubTask();

            threadInfo.cleanCurrentThread();
        }
    }

    /**
     * This method does data conversion and puts the result in the buffer
     * given to {@link #fetchInit}.
     * The output is only counts, accumulated into a shared array.
     * 
     * @return status (bit encoded) + bytes returned + new records returned
     */
    abstract int[] _fetchData() throws JXADException, IOException;

    /**
     * Skip records from current position.
     *
     * @param n number of records to skip
     * @return number of records skipped
     */
    public long skip(final long n) throws Throwable {
        try
        {
            LOG.debug("Entering");
            threadInfo.setupCurrentThread("reader.skip");

            this.metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).startSubTask(TaskMetrics.TASK.READER__SKIP);

            Long n_skip = doAs(
                new PrivilegedExceptionAction<Long>() 
                {
                    @Override
                    public Long run() throws IOException
                    {
                      return _skip(n);
                    }
                });

            return n_skip.longValue();
        }
        catch (Throwable e)
        {
            LOG.error("error on skip", e);
            throw e;
        }
        finally
        {
           JXADMetrics.endAndLog( 
                   this.metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).getSubTask(
                           TaskMetrics.TASK.READER__SKIP));
           
           threadInfo.cleanCurrentThread();
        }
    }

    /**
     * Default: subclasses that support skip override this; the base always throws.
     */
    long _skip(long n) throws IOException
    {
        throw new IOException("JXADReader does not implement skip(long)");
    }

    /**
     * Close.
     */
    public void close() throws Throwable
    {
        try
        {
            threadInfo.setupCurrentThread("reader.close");

            LOG.debug("Entering");
	       
            // Ends any open granule timing before close is timed, so the final metrics log
            // includes it.
            endGranuleTask();

            this.metrics.startSubTask(TaskMetrics.TASK.READER__CLOSE);

	       doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws JXADException 
                {
                    _close();
                    return null;
                }
            });
	    }
        catch (Throwable e)
        {
            LOG.error("error on close", e);
            throw e;
        }
	    finally
        {
            JXADMetrics.endAndLog( this.metrics.getSubTask(TaskMetrics.TASK.READER__CLOSE));

            ((JXADMetrics) this.metrics).endAndLog();

            threadInfo.cleanCurrentThread();
	    }
    }

    private void endGranuleTask() {
        ((JXADReaderMetrics) metrics).endAndLogGranuleSubTask();
    }
    
    /**
     * This function is called at the end of open(), and must be overridden by the
     * class that implements the formatter that this reader uses.  The formatter's
     * constructor cannot be called in this base class might require settings about
     * the table or its fields that are known only after the xaddoc was processed.
     * @throws JXADException  thrown typically by the formatter when table uses
     * functionality that isn't implemented.
     */
    protected abstract void initForFetch() throws JXADException;

    /**
     * Uses RefColList from xadtable for columns to request.
     * ROWID is rejected for external tables.
     */
    protected void validateRefColList() throws JXADException
    {
        if ( LOG.isDebugEnabled() ) LOG.debug("NumRefCols " + xadtable.getNumRefCols());
        XadtableType.RefColList refCols = XadUtils.getRefColList(xadtable);
        if (refCols != null)
        {
            if ( LOG.isDebugEnabled() ) LOG.debug("RefColList " + xadtable.getRefColList().getRefCol());

            if ( isExternal() ) {
               // Exact, case-sensitive match on "ROWID".
               if ( refCols.getRefCol().contains("ROWID") ) {
                  throw new JXADException(JXADException.CODE.IO_ERROR,
                                          HSqlMessage.MSG.FEATURE_NOT_SUPPORTED,
                                          "ROWID");
               }
            }
        }
    }
    
    
    
    /**
     * Check if FSDataInputStream supports fsInputStream.read(ByteBuffer) API.
     */
    protected static boolean isByteBufferReadable(FSDataInputStream fsInputStream) {
        boolean success = false;
        try {
            // An empty buffer exercises the ByteBuffer read path without consuming data; a stream
            // that does not support it throws, which is mapped to false.
            fsInputStream.read(ByteBuffer.allocate(0));
            success = true;
        } catch (Exception notFound) {}
        
        return success;
    }

    private void bind(ByteBuffer bindbytes)
            throws Throwable
    {
        // A null buffer leaves binddoc as fetchInit() reset it.
        if (bindbytes == null) return;

        try
        {
            LOG.debug("Entering reader bind()...");

            binddoc = XadBindUtils.getXadBindDoc(
                new ByteBufferInputStream(bindbytes),
                clusterProperties);                                      
        }
        catch (Throwable e)
        {
            LOG.error("Error in bind", e);
            throw e;
        }
    }
}
