/*
 * Turns records read from Hadoop input into Data Pump row bytes, written into a byte buffer that
 * the caller supplies. The table definition comes from the xad document's column list. It is built
 * lazily and cached, along with the database context, the shared row template and the row writer,
 * and its metadata is what _getDPStreamMetadata returns. fetchInit must run before _fetchData: it
 * resets binds, pushes filters into the Hadoop configuration, picks a record source factory and
 * opens the record iterator. Each _fetchData call then converts records through the shared row
 * into a queue of row pieces and writes only as many whole pieces as fit. Any pieces left over
 * stay queued for the next call.
 */
package oracle.hadoop.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Queue;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.lib.DataPumpRowPiece;
import oracle.hadoop.loader.lib.DataPumpRowWriter;
import oracle.hadoop.parquet.hive.Utils;
import oracle.hadoop.sql.hive.InputRecordIteratorFactory;
import oracle.hadoop.sql.hive.OEPInputRecordIteratorFactory;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.nio.ByteBufferOutputStream;
import oracle.hadoop.sql.parquet.ParquetInputRecordIteratorFactory;
import oracle.hadoop.sql.xadbindxml.Binddef;
import oracle.hadoop.sql.xadbindxml.FilterBindsType;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.DBPropertiesType;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ReflectionUtils;

public class JXADDPReader extends JXADReader
{
  private static final Log LOG =
                    LogFactory.getLog(JXADDPReader.class.getName());

  /**
   * Fetch states: GET_RECORD pulls and encodes the next record, WRITE_OUTPUT flushes pieces that
   * did not fit last time, and DONE means the iterator is exhausted.
   */
  private enum STATE { GET_RECORD, WRITE_OUTPUT, DONE };

  /**
   * Kept across _fetchData calls, so a call that stopped with pieces still pending resumes by
   * flushing them before it reads more records.
   */
  private STATE fetchState;
  private DBContext _dbContext = null;
  private ITable _table = null;
  private TableRow _tableRow = null;
  private DataPumpRowWriter _dpRowEncoder = null;

  /**
   * Read only when getTable first builds the table, so changing it afterwards has no effect on the
   * cached table, row or writer.
   */
  private boolean useRefColList = true;

  /**
   * Encoded pieces of the current row that have not yet been written; it is non-empty only while
   * fetchState is WRITE_OUTPUT.
   */
  private Queue<DataPumpRowPiece.RowPieceWriter> queuePieces;
  private Iterator<AbstractInputRecord> recordIterator;
  /**
   * Indices of the fields that must be copied from each record; null means every field is copied.
   */
  private int[] requiredNonConstantFields;
  /**
   * Set by initFilters when the filter is missing or cannot be compiled; it is never reset, so
   * later fetchInit calls on this reader skip binds and filters as well.
   */
  private boolean skipFilters = false;
  private boolean isDisablePPD = false;
  /**
   * Deserialized pushdown filter, cached between initFilters calls; initBinds nulls it so that
   * binds are applied to a fresh copy.
   */
  private Opndef filter = null;
  private Map<String, ColType> colNameMap = null;

  /**
   * Used only by getDPStreamMetadata, which needs a reader just long enough to build the table
   * metadata, so no context is passed.
   */
  private JXADDPReader(Properties props, XaddocType mainXadoc)
  throws IOException
  {
    this(props, mainXadoc, null);
  }

  JXADDPReader(Properties props, XaddocType mainXadoc, JXADContext jxadc)
  throws IOException
  {
    this (props, null, null, mainXadoc, jxadc);
  }

  /**
   * The data mode is set after the superclass constructor, so this reader always reports the Data
   * Pump mode whatever the base class set.
   */
  JXADDPReader(
    Properties props,
    JXADBase.ThreadLocalInfo tlocalInfo,
    JXADReaderMetrics metrics,
    XaddocType mainXadoc,
    JXADContext jxadc)
  {
    super(props, tlocalInfo, metrics, mainXadoc, jxadc);
    dataMode = XadUtils.SESSION_DATAMODE_DATAPUMP;
  }

  /**
   * A throwaway reader is opened to produce the metadata. JXADExceptions pass through unchanged,
   * while any other Throwable, including Errors, is logged at debug level with its full stack
   * trace and rethrown as an IO_ERROR JXADException.
   */
  static byte[] getDPStreamMetadata(Properties props, XaddocType mainXadoc)
  throws JXADException
  {
    try
    {
      JXADReader jxad = new JXADDPReader(props, mainXadoc);
      jxad._open();
      return jxad._getDPStreamMetadata();
    }
    catch (Throwable t)
    {
      if (t instanceof JXADException)
        throw (JXADException)t;

      if (LOG.isDebugEnabled())
      {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bout));
        String msg = new String(bout.toByteArray(), StandardCharsets.UTF_8);
        LOG.debug(msg);
      }

      throw new JXADException(JXADException.CODE.IO_ERROR, HSqlMessage.MSG.IO_ERROR, t, "");
    }
  }

  /**
   * The table writes its metadata straight into a ByteArrayOutputStream that starts at the size
   * estimate and grows if needed. If getTable or getMetadata throws, the exception propagates and
   * nothing is returned.
   */
  @Override
  protected byte[] _getDPStreamMetadata() throws IOException, JXADException
  {
    if(LOG.isDebugEnabled())
      LOG.debug("Entering getDPStreamMetadata");

    byte[] bbuf = new byte[0];
    ByteArrayOutputStream baos = null;

    try
    {
      ITable table = getTable();
      int columnCnt = table.getColumnCnt();
      int size = getDPStreamMetasizeEstimate(columnCnt);
      baos = new ByteArrayOutputStream(size);
      table.getMetadata(baos);
      bbuf = baos.toByteArray();

      if(LOG.isDebugEnabled())
      {
        logDPStreamMetadata(bbuf);
        LOG.debug("Exiting getDPStreamMetadata");
      }
    }
    finally
    {
      if(baos != null)
      {
        // Closing a ByteArrayOutputStream has no effect on the bytes already taken, and the
        // ignored IOException is declared but not raised by that class.
        try{baos.close();}catch(IOException ioe){}
      }
    }

    return bbuf;
  }
  
  @Override
  protected void fetchInit(
    XCatTableInfo xCatTableInfo,
    XCatPartInfo xCatPartInfo, 
    XCatSplit xCatSplit) throws JXADException, IOException
  {
    try
    {
      // The capacity is checked up front so that a buffer too small for the Data Pump output fails
      // at init rather than during a fetch.
      if(dataBuffer.capacity() < FETCH_DP_MIN_BUFFER_SIZE)
      {
        throw new IllegalArgumentException("dataBuffer capacity " 
         + dataBuffer.capacity() + " is less than minimum " + FETCH_DP_MIN_BUFFER_SIZE);
      }

      // Builds the shared table row and the row writer before the filters and the factory use
      // them.
      initForFetch();
      Configuration conf = getConf();
      // Binds are reset before the filters are built, because initFilters substitutes values from
      // bindMap into the filter it compiles.
      if (!skipFilters && (xCatTableInfo.hasPushDownFilters() ||
          xCatTableInfo.hasStorageHandlerFilters()))
      {
        initBinds(conf, xCatTableInfo, xCatPartInfo); 
        initFilters(conf, xCatTableInfo, xCatPartInfo,
                        xCatSplit, clusterProperties, accessParams);
      }
  
      InputRecordSourceFactory recSrcFactory;  
      TableRow tableRow = getTableRow();
      // The Oracle Parquet path wins when both checks pass. OEP is tried next, and otherwise the
      // factory named in the access parameters is used.
      boolean parquet = (xCatPartInfo.isHiveParquetInfm() &&
          XadUtils.isOracleParquetOptimizationAllowed(clusterProperties,
                                                            accessParams));
      boolean oep = OEPInputRecordIteratorFactory.isOEPParquet(xCatPartInfo) &&
                          XadUtils.isOEPOraNUMBERSupportAllowed(
                              clusterProperties, accessParams);

      if(parquet)
        recSrcFactory = new ParquetInputRecordIteratorFactory();
      else if(oep)
        recSrcFactory = new OEPInputRecordIteratorFactory(tableRow.getFieldColumnMap());
      else
        recSrcFactory = getInputRecordSourceFactory(conf); 

      String[] fieldNames = tableRow.getFieldNames();
      recSrcFactory.initialize(accessParams, conf, xCatTableInfo, xCatPartInfo,
                               xCatSplit, fieldNames);
  
      recordIterator = recSrcFactory.newIterator();
  
      // Constant fields are stored in the shared table row once, so per-record copying only has to
      // touch the non-constant ones. A constant value that cannot be set makes every field be
      // copied from each record instead.
      if (recSrcFactory.hasConstantFields()){
        requiredNonConstantFields = recSrcFactory.getRequiredNonConstantFieldIndices();
        int[] requiredConstantFields = recSrcFactory.getRequiredConstantFieldIndices();
        for (int constantFieldIndex : requiredConstantFields) {
          InputField field =
            recSrcFactory.getConstantFieldValue(fieldNames[constantFieldIndex]);
          try {
            tableRow.setColumnValue(constantFieldIndex, field);
          } catch (OraLoaderException e) {
            requiredNonConstantFields = null;
            break;
          }
        }
      } else
        requiredNonConstantFields = null;
  
      LOG.debug("...created record iterator...");
  
      queuePieces = new LinkedList<DataPumpRowPiece.RowPieceWriter>();
      fetchState = STATE.GET_RECORD;
  
      LOG.debug("...exiting fetchInit()");
    }
    catch(InterruptedException ie)
    {
      throw new JXADException(JXADException.CODE.WRAPPED, HSqlMessage.MSG.WRAPPED, ie, "");
    }
    catch (ClassNotFoundException cnf)
    {
      throw new JXADException(JXADException.CODE.WRAPPED, HSqlMessage.MSG.WRAPPED, cnf, "");
    }
    catch (InputFieldException ife)
    {
      throw new JXADException(JXADException.CODE.WRAPPED, HSqlMessage.MSG.WRAPPED, ife, "");
    }
  }

  /**
   * The class name comes from the com.oracle.bigdata.inputRecordSourceFactory access parameter,
   * with InputRecordIteratorFactory as the default. It is loaded through the Hadoop
   * configuration's class loader and created with ReflectionUtils so that it receives the
   * configuration.
   */
  private InputRecordSourceFactory getInputRecordSourceFactory(Configuration conf)
          throws ClassNotFoundException
  {
    String factoryName =
      accessParams.getProperty("com.oracle.bigdata.inputRecordSourceFactory",
                               InputRecordIteratorFactory.class.getName());
    return (InputRecordSourceFactory)
      ReflectionUtils.newInstance(conf.getClassByName(factoryName), conf);
  }

  /**
   * Returns a pair of numbers: the bytes written to dataBuffer in this call and the records
   * rejected because they failed to convert. The loop keeps reading records until the buffer
   * cannot take the next piece or the iterator runs dry. Once DONE is reached, each later call
   * writes nothing and returns zero bytes.
   */
  @Override
  public int[] _fetchData() throws JXADException, IOException
  {
    TaskMetrics fetchMetrics =
      metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).startSubTask(TaskMetrics.TASK.READER__FETCH);
    // Every call fills the buffer from position zero, overwriting whatever the previous call left
    // in it.
    dataBuffer.limit(dataBuffer.capacity());
    dataBuffer.rewind();

    int rejectedRows = 0;
    if (LOG.isDebugEnabled())
      LOG.debug("fetchState: " + fetchState +
      			" buffer pos: " + dataBuffer.position() +
      			" remaining: " + dataBuffer.remaining());

    STATE lastState = null;
    // Fixed once per call from what fetchInit decided about constant fields.
    boolean copyAllFields = (null == requiredNonConstantFields);

    try (DataOutputStream outputStream = 
      new DataOutputStream(
        new ByteBufferOutputStream(dataBuffer))
        )
      {
      // The loop continues only while the state is GET_RECORD. It stops when a piece is left
      // pending (WRITE_OUTPUT), when the records run out (DONE), or when a WRITE_OUTPUT flush
      // could not empty the queue.
      do
      {
        switch (fetchState)
        {
          case GET_RECORD:
          {
            if (recordIterator.hasNext())
            {
              try
              {
                AbstractInputRecord record = recordIterator.next();
                fetchMetrics.incrementCounter(TaskMetrics.METRIC.FETCH__RECORDS, 1L);

                // The same TableRow is reused for every record, so its column storage must be
                // encoded into pieces before the next record overwrites it.
                TableRow row = getTableRow();
                if (copyAllFields)
                  row.setColumnValues(record);
                else
                  row.setColumnValues(record, requiredNonConstantFields);
                byte[][] rowByteArray = row.getColumnStorage();

                getDPRowWriter().enqueueRowPiecesForRow(rowByteArray,
                                                        queuePieces);
                // Whole pieces are written while they fit. Whatever is left in the queue moves the
                // state to WRITE_OUTPUT and ends this call.
                writeRowPieces(outputStream, dataBuffer.remaining());

                if (!queuePieces.isEmpty())
                  fetchState = STATE.WRITE_OUTPUT;
              }
              catch (NoSuchElementException e)
              {
                // The source is treated as finished rather than failing the whole fetch.
                LOG.warn("fetch: iterator.hasNext() was true but " +
                         "next() failed", e);
                fetchState = STATE.DONE;
              }
              catch (OraLoaderException | InputFieldException e)
              {
                // A conversion failure skips this record and leaves the state at GET_RECORD, so
                // the loop goes on to the next record.
                rejectedRows++;
                // Logs rejections 1, 11, 21 and so on, so roughly one message per ten rejected
                // records.
                if (LOG.isDebugEnabled() && rejectedRows % 10 == 1)
                {
                  StringBuilder msg = new StringBuilder(128);
                  msg.append("rejectedRowCnt: ").append(rejectedRows);
                  msg.append(' ').append(e.getMessage());
                  Throwable c = e.getCause();
                  if (c != null)
                    msg.append(' ').append(c.getMessage());
                  LOG.debug(msg);
                }
              }
            }
            else
              fetchState = STATE.DONE;

            break;
          }

          case WRITE_OUTPUT:
          {
            // Runs at the start of a call that resumes after a full buffer. If the queue empties,
            // the state returns to GET_RECORD and the loop keeps reading; otherwise the call
            // returns with just these bytes.
            writeRowPieces(outputStream, dataBuffer.remaining());
            if (queuePieces.isEmpty())
              fetchState = STATE.GET_RECORD;
            break;
          }

          default:
            break;
        }

        // The state is copied out so the loop condition tests the state this pass ended in.
        lastState = fetchState;

      } while (lastState == STATE.GET_RECORD);

      // Bytes were written from position zero, so the position equals the byte count for this
      // call.
      int bytesWritten = dataBuffer.position();
      if (LOG.isDebugEnabled())
        LOG.debug("Exiting fetch() bytesWritten: " +
                  bytesWritten + " rejectedRows: " +
                  rejectedRows + " fetchState: " +
                  fetchState +
                  " buffer pos: " + bytesWritten +
                  " remaining: " +  dataBuffer.remaining() );

      fetchMetrics.incrementCounter(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES, bytesWritten);

      return new int[]{bytesWritten, rejectedRows};
    }
    catch (Exception e)
    {
      if (LOG.isDebugEnabled())
        LOG.debug("Exception in fetchData(): " +
                  "bytesWritten: " + dataBuffer.position() +
                  " rejectedRows: " + rejectedRows +
                  " fetchState: " + fetchState +
                  " buffer pos: " + dataBuffer.position() + 
                  " remaining: " + dataBuffer.remaining());

      // IOException and JXADException are rethrown as they are, and any other exception is wrapped
      // in an IOException.
      if (e instanceof IOException)
        throw (IOException)e;
      if (e instanceof JXADException)
        throw (JXADException) e;

      throw new IOException(e);
    }
  }

  /**
   * Writes queued pieces in order until the next piece would exceed count. For example, with count
   * 100 and pieces of 40, 50 and 30 bytes, it writes the first two pieces (90 bytes) and leaves
   * the 30-byte piece queued, because only 10 bytes remain.
   */
  private int writeRowPieces(DataOutputStream outputStream, int count)
  throws IOException
  {
    int bytesWritten = 0;

    DataPumpRowPiece.RowPieceWriter rpw = queuePieces.peek();
    int length = rpw == null ? 0 : (int)rpw.getLength();

    while (rpw != null && length <= count - bytesWritten)
    {
      rpw = queuePieces.remove();
      rpw.write(outputStream);
      bytesWritten += length;
      rpw = queuePieces.peek();
      length = rpw == null ? 0 : (int)rpw.getLength();
    }

    return bytesWritten;
  }

  /**
   * Must be called before the table is first built, because getTable caches its result.
   */
  void setUseRefColList( boolean trueOrFalse )
  {
    useRefColList = trueOrFalse;
  }

  boolean getUseRefColList()
  {
    return useRefColList;
  }

  /**
   * Building the row also builds the table and the database context, since getTableRow depends on
   * both.
   */
  @Override
  protected void initForFetch() throws JXADException
  {
    getTableRow();
    getDPRowWriter();
  }

  /**
   * Built once from the session's database properties. When the session has none, an empty
   * property set is passed. IllegalArgumentException and SQLException become XADDOC errors, with
   * an empty string when the message is null.
   */
  private DBContext getDBContext() throws JXADException
  {
    if (null == _dbContext)
    {
      try
      {
        Properties props = new Properties();
        DBPropertiesType dbPropTypes = xadsession.getDBProperties();
        if(dbPropTypes != null)
        {
          props.put(DBContext.DB_PROPERTY.CharPad.name(),dbPropTypes.getCharPad());
          props.put(DBContext.DB_PROPERTY.CharSetID.name(),dbPropTypes.getCharSetID());
          props.put(DBContext.DB_PROPERTY.DBTimezone.name(),dbPropTypes.getDBTimezone());
          props.put(DBContext.DB_PROPERTY.DBVersion.name(),dbPropTypes.getDBVersion());
          props.put(DBContext.DB_PROPERTY.NCharPad.name(),dbPropTypes.getNCharPad());
          props.put(DBContext.DB_PROPERTY.NCharSetID.name(),dbPropTypes.getNCharSetID());
          props.put(DBContext.DB_PROPERTY.NLSCalendar.name(),dbPropTypes.getNLSCalendar());
          props.put(
            DBContext.DB_PROPERTY.SessionTimezone.name(),dbPropTypes.getSessionTimezone());
        }
        _dbContext = DBContext.newContext(props);
      }
      catch (IllegalArgumentException iae)
      {
        String emsg = iae.getMessage();
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_GENERAL, iae, emsg == null ? "" : emsg);
      }
      catch (SQLException se)
      {
        String emsg = se.getMessage();
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_GENERAL, se, emsg == null ? "" : emsg);
      }
    }

    return _dbContext;
  }

  /**
   * Built once, in RefColList order when that list is present and useRefColList is true, and
   * otherwise in column-list order. The row, the row writer and the metadata all depend on this
   * column order.
   */
  private ITable getTable() throws JXADException
  {
    if (null == _table)
    {
      LOG.debug("creating table, useRefColList is " + useRefColList);
      ColListType cols = xadtable.getColList();
      DBContext dbContext = getDBContext();
      TableBuilder tblBuilder = new TableBuilder(dbContext, xadtable.getSchema(), xadtable.getName(), true);
     
      // Only process the RefColList property if it is found in the xadoc file.
      XadtableType.RefColList refColList = XadUtils.getRefColList(xadtable);
      // Counts every column added, so a placeholder name records the column's position; for
      // example, a missing third reference column is named colname2.
      int i=0;
      if (useRefColList && (refColList != null))
      {
        // Keyed by column name, so if two columns share a name, the later one replaces the earlier
        // one.
        Map<String, ColType> columnMap = new HashMap<>(cols.getCol().size());
        for(ColType col : cols.getCol())
          columnMap.put(col.getName(), col);

        for(String colName : refColList.getRefCol())
          addColumnToTableBuilder(tblBuilder, columnMap.get(colName), "colname" + i++);
      }
      else
      {
        for(ColType col : cols.getCol())
          addColumnToTableBuilder(tblBuilder, col, "colname" + i++);
      }
  
      _table = tblBuilder.createTable();
  
      LOG.debug("...table created");
    }

    return _table;
  }

  /**
   * Built once on top of the cached table. For each column it records the mapped field name, the
   * overflow handling and the error handling, taken from the column map, overflow and error
   * options.
   */
  private TableRow getTableRow() throws JXADException
  {
    if (null == _tableRow)
    {
      LOG.debug("building table row, useRefColList is " + useRefColList);
      ITable table = getTable();
      TableRowBuilder rowBuilder = new TableRowBuilder(getDBContext(), table);
  
      ColumnAttribute.ColumnMap colMap = getColumnMap();
      ColumnAttribute.OverflowOption overflowOpt = getOverflowOpt();
      ColumnAttribute.ErrorOption errorOpt = getErrorOpt();
      
      LOG.debug("processing column attributes");
      // Unchecked cast through the raw List type.
      List<IColumn> tableColumns = (List<IColumn>) (List) table.getColumns();
      for(IColumn column : tableColumns)
      {
        String columnName = column.getName();
        String field = colMap.getField(columnName);
        rowBuilder.setFieldName(columnName, field);
        if (LOG.isDebugEnabled())
          LOG.debug("Column " + columnName + " -> field " + field );
          
        // Reject if there is an overflow parameter defined
        // and the column type is not supported.
        overflowOpt.clearHits();
        ColumnAttribute.OverflowOption.OverflowAction action = overflowOpt.getAction(columnName);
        
        // Parsed as (not character and not binary) or LOB, so numeric, date and LOB columns cannot
        // take an overflow setting. A hit for such a column is an error, while for the other
        // columns the chosen action is registered.
        if (!column.isCharacterType() && !column.isBinaryType() || column.isLobType() ){
          if(overflowOpt.getHits() > 0){
            throw new JXADException(JXADException.CODE.XADDOC,
                  HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN,
                  "com.oracle.bigdata.overflow", columnName);
          }
        }
        else {
          switch(action){
            case truncate:
              rowBuilder.onOverflowTruncate(columnName);
              break;
            case error:
              rowBuilder.onOverflowError(columnName);
              break;
            default:
              break;
          }
            
           if (LOG.isDebugEnabled()){
              LOG.debug("Column : " + columnName + " ,overflowAction : " + action);
           }
        }


        // Any other error action registers nothing for the column.
        ColumnAttribute.ErrorOptionPair errorPair = errorOpt.getAction(columnName);
        switch(errorPair.getAction()){
          case reject:
            rowBuilder.onErrorReject(columnName);
            if (LOG.isDebugEnabled()){
              LOG.debug("Column : " + columnName + " ,errorAction : " + "reject");
            }
            break;
          case setnull:
            rowBuilder.onErrorSetNull(columnName);
            if (LOG.isDebugEnabled()){
              LOG.debug("Column : " + columnName + " ,errorAction : " + "setNull");
            }
            break;          
          case replace:
            rowBuilder.onErrorReplace(columnName, errorPair.getReplace());
            if (LOG.isDebugEnabled()){
              LOG.debug("Column : " + columnName + ", errorAction : " + "replace"  + ", " +
                        "value : " + errorPair.getReplace());

            }
            break;
          default:
            break;
        }
      }
      
      
      try {
        
        // Builder failures become XADDOC errors that carry the loader message.
        _tableRow = rowBuilder.createTableRow();
        
      }
      catch (OraLoaderException e){
        throw new JXADException(JXADException.CODE.XADDOC, e, HSqlMessage.MSG.XADDOC_GENERAL, "Error creating table row: " + e.getMessage());
      }
      LOG.debug("...created table row");
    }
  
    return _tableRow;
  }

  /**
   * Adds one column to the builder according to the column's type code and character set form.
   * Form 1 selects the regular character type and form 2 the national type; any other form throws
   * IllegalArgumentException.
   */
  private void addColumnToTableBuilder(
    TableBuilder tblBuilder, ColType col, String colname)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("adding to TableBuilder");

      if (col != null)
      {
        LOG.debug("name:        " + col.getName());
        LOG.debug("dataType:    " + col.getDataType());
        LOG.debug("dataSize:    " + col.getDataSize());
        LOG.debug("charSize:    " + col.getCharSize());
        LOG.debug("charSetForm: " + col.getCharSetForm());
        LOG.debug("precision:   " + col.getPrecision());
        LOG.debug("scale:       " + col.getScale());
        LOG.debug("isNull:      " + col.isIsNull());
      } else { LOG.debug("null col"); }
    }

    int charSetForm;
    // Placeholder for a reference column that has no definition: a VARCHAR2 with a data size and
    // character size of 1.
    if(col == null)
    {
      tblBuilder.addVarchar2(colname, 1, 1);
    }
    else
    {
      switch(col.getDataType())
      {
      // VARCHAR2
      case 0x1:
        charSetForm = col.getCharSetForm();
        if( 1 == charSetForm)
          tblBuilder.addVarchar2(
            col.getName(), col.getDataSize(), col.getCharSize());
        else if( 2 == charSetForm )
          tblBuilder.addNVarchar2(
            col.getName(), col.getDataSize(), col.getCharSize());
        else 
          throw new IllegalArgumentException(
            "the col.getCharSetForm() value is invalid " + col.getCharSetForm());
        break;
  
      // NUMBER
      case 0x2:
        tblBuilder.addNumber(
          col.getName(), col.getPrecision(), col.getScale());
        break;
  
      // DATE
      case 0xc:
        tblBuilder.addDate(col.getName());
        break;
  
      // RAW
      case 0x17:
        tblBuilder.addRaw(col.getName(), col.getDataSize());
        break;
  
      // CHAR
      case 0x60:
        charSetForm = col.getCharSetForm();
        if( 1 == charSetForm)
          tblBuilder.addChar(col.getName(), col.getDataSize(), col.getCharSize());
        else if( 2 == charSetForm )
          tblBuilder.addNChar(col.getName(), col.getDataSize(), col.getCharSize());
        else 
          throw new IllegalArgumentException(
              "the col.getCharSetForm() value is invalid " + col.getCharSetForm());
        
        break;
  
      // BINARY_FLOAT
      case 0x64:
        tblBuilder.addBinaryFloat(col.getName());
        break;
  
      // BINARY_DOUBLE
      case 0x65:
        tblBuilder.addBinaryDouble(col.getName());
        break;
  
      // CLOB/NCLOB
      case 0x70:
        charSetForm = col.getCharSetForm();
        if( 1 == charSetForm)
          tblBuilder.addClob(col.getName());
        else if( 2 == charSetForm )
          tblBuilder.addNClob(col.getName());
        else 
          throw new IllegalArgumentException(
            "the charsetForm value \"" + col.getCharSetForm() + 
            "\" is invalid for column " + col.getName());
        break;
  
  
      // BLOB
      case 0x71:
        tblBuilder.addBlob(col.getName());
        break;
  
      // TIMESTAMP
      case 0xb4:
        tblBuilder.addTimestamp(col.getName(), col.getScale());
        break;
  
      // TIMESTAMPTZ
      case 0xb5:
        tblBuilder.addTimestampTimezone(col.getName(), col.getScale());
        break;
  
      // INTERVALYM
      case 0xb6:
        tblBuilder.addIntervalYM(col.getName(), col.getPrecision());
        break;
  
      // INTERVALDS
      case 0xb7:
        tblBuilder.addIntervalDS(col.getName(), col.getPrecision(), col.getScale());
        break;
  
      // TIMESTAMPLTZ
      case 0xe7:
        tblBuilder.addTimestampLocalTimezone(col.getName(), col.getScale());
        break;
  
      default:
        // An unknown type code is an error only when isExternal() is true; otherwise the column is
        // left out of the table.
        if (isExternal())
          throw new IllegalArgumentException("the data type \""+col.getDataType()+"\" is not supported for column " + col.getName());
        break;
      }
    }
  }
  
  /**
   * Created once from the cached table and shared by every fetch.
   */
  private DataPumpRowWriter getDPRowWriter() throws JXADException
  {
    if(null == _dpRowEncoder)
    {
      _dpRowEncoder = DataPumpRowWriter.getInstance(getTable(), true);
    }
    return _dpRowEncoder;
  }

  /**
   * Used only as the starting capacity of the metadata stream; for example, 10 columns give 400 +
   * 300 × 10 = 3400 bytes.
   */
  private int getDPStreamMetasizeEstimate(int numColumns)
  {
    int numPTS = 1;
    return numPTS*(400 + 300*numColumns);
  }

  private static void logDPStreamMetadata(byte[] bbuf)
  {
    if(bbuf == null || bbuf.length < 2) return;

    // The first two bytes are read as a big-endian ID; for example, bytes 1 and 2 give (1 << 8) +
    // 2 = 258.
    int csid =
      ((0xFF&(int)(bbuf[0]))<<8) + (0xFF&(int)(bbuf[1]));
    CharacterSet cs = CharacterSet.make(csid);
    // Skip the first 2-bytes that
    // stores the character set ID that
    // is used to decode the file.
    String fileMetaDDL = cs.toStringWithReplacement(bbuf, 2, bbuf.length - 2);
    LOG.debug("stream meta charsetID: " + csid);
    LOG.debug(fileMetaDDL);
  }

  /**
   * Compiles pushdown filters into the Hadoop configuration for this partition. When filters
   * cannot be applied it either returns without setting anything or clears the filter properties,
   * so the read still proceeds without pushdown.
   */
  protected void initFilters(Configuration hadoopConf,
                             XCatTableInfo xCatTableInfo,
                             XCatPartInfo xCatPartInfo,
                             XCatSplit xCatSplit,
                             Properties sysProps,
                             Properties accessParams)
  {
    if(LOG.isDebugEnabled())
      LOG.debug("entering initFilters");
    // Pushdown stays off when the bind document disables it, when the partition cannot use its
    // pushdown filters, or when the table has neither pushdown nor storage-handler filters.
    if(isDisablePPD)
      return;

    if(xCatTableInfo.hasPushDownFilters()) 
    {
      if(LOG.isDebugEnabled())
        LOG.debug("reader has pushdown filters present");
      if (! xCatPartInfo.isFilterPushDownSupported())
      {
        if(LOG.isDebugEnabled())
          LOG.debug("but this partition's inputformat does not support ppd");
        return;
      }
    }
    else
    {
      if (! xCatTableInfo.hasStorageHandlerFilters())
      {
        if(LOG.isDebugEnabled())
          LOG.debug("no reader pushdown filters found ");
        return;
      }
    }

    // If compiled by the planner, apply the property directly.
    Properties pmcdProps = xCatTableInfo.getFilterProperties();
    // Filter properties that are already compiled skip deserialization and bind substitution
    // entirely.
    if(null != pmcdProps)
    {
      XCatTableInfo.copyPropsToConf(pmcdProps, hadoopConf, false);
      if(LOG.isDebugEnabled())
        LOG.debug("compiled table filter properties set");
      initHiveParquetFilters( hadoopConf, xCatPartInfo, xCatSplit,
                               sysProps, accessParams);
      return;
    }

    // deserialize and generate the property strings
    if (null == filter)
    {
      String serFilter = xCatTableInfo.getSerializedOpnFilter();
      if(null != serFilter)
      {
        filter = PredUtils.getDeSerializedOpnFilter(serFilter);
        if(LOG.isDebugEnabled())
          LOG.debug("deserialized pushdown filter " +
                PredUtils.getOpnFilterString(xCatTableInfo, filter));
      }
    }
    // A table with no serialized filter marks this reader to skip filters in every later
    // fetchInit.
    if(null == filter)
    {
      if(LOG.isDebugEnabled())
        LOG.debug("serialized filter is null");
      JXADPlanner.clearFilterConfProp(hadoopConf);
      this.skipFilters = true;
      return;
    }

    try
    {
      if (null == colNameMap) 
      {
        colNameMap = XadUtils.getColNameMap(xadtable.getColList());
      }
      if(LOG.isDebugEnabled())
        LOG.debug("building pushdown filter properties ...");
      // On failure the ppd is pruned and processing continues
      Opndef opnPredFilter = PredUtils.getOpnPredPushDownFilter(
           filter, xCatTableInfo, xCatPartInfo, colNameMap, getColumnMap(), false, bindMap, true);
      // Pruning leaves the configuration as initBinds cleared it and does not set skipFilters, so
      // the next partition tries again.
      if (null == opnPredFilter)
      {
        if(LOG.isDebugEnabled())
          LOG.debug("pushdown filter was pruned");
        return;
      }

      pmcdProps = JXADPlanner.getFilterProperties(
                         hadoopConf, opnPredFilter, xCatTableInfo, xCatPartInfo, getColumnMap());
      if (null != pmcdProps)
      {
        XCatTableInfo.copyPropsToConf(pmcdProps, hadoopConf, false);
        if(LOG.isDebugEnabled())
          LOG.debug("pushdown filter properties now set");
        initHiveParquetFilters( hadoopConf, xCatPartInfo, xCatSplit,
                                 sysProps, accessParams);
      }
    }
    catch (JXADException pJe)
    {
      if(LOG.isWarnEnabled())
        LOG.warn("pushdown filter pruned, msg=" + pJe.getMessage());
      if(LOG.isDebugEnabled())
        LOG.debug("pushdown filter pruned", pJe);
      skipFilters = true;
      JXADPlanner.clearFilterConfProp(hadoopConf);
    }
  }
      
  private void initBinds(Configuration hadoopConf,
                        XCatTableInfo xCatTableInfo,
                        XCatPartInfo xCatPartInfo)
  {
    // State is reset on each call, and the filter configuration is cleared before anything is
    // added. The kept filter is dropped too, as binds are applied into it: initFilters
    // deserializes a clean copy, so no earlier bind value remains. bindMap stays null when there
    // is no bind document or pushdown is disabled, and is an empty map when there are simply no
    // binds.
    this.bindMap = null;
    filter = null;
    isDisablePPD = false;
    JXADPlanner.clearFilterConfProp(hadoopConf);
    if(null == binddoc)
    {
      LOG.debug("binddoc=null");
      return;
    }
    // A missing flag leaves pushdown enabled.
    Boolean disablePPD = binddoc.isDisablePPD();
    if(null != disablePPD)
      isDisablePPD = disablePPD.booleanValue();
    if(isDisablePPD)
    {
      LOG.debug("disablePPD=true");
      return;
    }
    bindMap = new HashMap<>();
    FilterBindsType binds = binddoc.getXadFilterBinds();
    if(null == binds)
      return;
    List<Binddef> l = binds.getBinds();
    if(null == l)
      return;
    if(l.isEmpty())
      return;
    for(Binddef b : l)
    {
      // If two binds share an ID, the later one replaces the earlier one.
      bindMap.put(b.getBindID(), b);
    }
  }

  /**
   * Adds Parquet filters for the split's file, but only for Hive Parquet partitions read without
   * the Oracle Parquet optimization, since fetchInit reads those through the configured record
   * source rather than ParquetInputRecordIteratorFactory.
   */
  private static void initHiveParquetFilters(Configuration hadoopConf,
                             XCatPartInfo xCatPartInfo,
                             XCatSplit xCatSplit,
                             Properties sysProps,
                             Properties accessParams)
  {
    if(!xCatPartInfo.isHiveParquetInfm())
      return;

    // If online parquet processing is off, always add the parquet 
    // filters.
    if(XadUtils.isOracleParquetOptimizationAllowed(sysProps, accessParams))
      return;

    // With no path for the split, no Parquet filters are added to the configuration.
    Path splitPath = XCatHadoopUtil.getPathFromXCatSplit(xCatSplit);
    if(null == splitPath)
    {
      if(LOG.isDebugEnabled())
        LOG.debug("split path is null");
      return;
    }
    Utils.addParquetFiltersToConf(hadoopConf, splitPath);
  }
}
