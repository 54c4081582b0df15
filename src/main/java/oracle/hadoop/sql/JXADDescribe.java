/*
 * Describes an external table for a caller through one object. open decodes an XML document from a
 * ByteBuffer into an XaddocType, picks a Hive, HDFS or base describer from the driver named in it,
 * and runs _open. getInfo then sends a numeric request type, under doAs, to one of the document
 * producers. Each producer first calls _compile, which plans once against xcat and caches the
 * resulting JXADContext and any C-mode changes. Every public entry point brackets its work with
 * thread setup and cleanup plus a metrics subtask, and close finishes the whole metrics object.
 */
package oracle.hadoop.sql;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.ErrorOptionPair;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption.OverflowAction;
import oracle.hadoop.sql.JXADException.CODE;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;
import oracle.hadoop.sql.metrics.TaskMetrics.METRIC;
import oracle.hadoop.sql.metrics.TaskMetrics.TASK;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddelimType;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadfieldsType;
import oracle.hadoop.sql.xadxml.XadtableType.RefColList;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hadoop.XCatGetSplits;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class JXADDescribe extends JXADBase
{
    private final static Log LOG = LogFactory.getLog(JXADDescribe.class);

    /**
     * Request codes accepted by getInfo; getGetInfoTask maps each to a metrics TASK and _getInfo
     * maps each to a producer method.
     */
    public static final int GET_JXAD_CONTEXT_REQTYPE = 1;
    public static final int GET_SPLITS_DOC_REQTYPE = 2;
    public static final int GET_STORAGE_OBJECT_DOC_REQTYPE = 3;
    public static final int GET_STREAM_METADATA_REQTYPE = 4;
    public static final int GET_SIZE_DOC_REQTYPE = 5;
    public static final int GET_XADDOC_REQTYPE = 6;
    
    /**
     * Unknown codes map to DESCRIBE__INVALID_GET_REQTYPE instead of throwing, so getInfo can still
     * open and end a subtask before _getInfo rejects the code; e.g. 5 gives
     * DESCRIBE__GET_SIZE_DOC_REQTYPE and 7 gives the invalid task.
     */
    public static TASK getGetInfoTask(int requestType)
    {
      TASK task;
      switch (requestType)
      {
      case GET_JXAD_CONTEXT_REQTYPE:
        task = TASK.DESCRIBE__GET_JXAD_CONTEXT_REQTYPE;
        break;
      case GET_SIZE_DOC_REQTYPE:
        task = TASK.DESCRIBE__GET_SIZE_DOC_REQTYPE;
        break;
      case GET_SPLITS_DOC_REQTYPE:
        task = TASK.DESCRIBE__GET_SPLITS_DOC_REQTYPE;
        break;
      case GET_STORAGE_OBJECT_DOC_REQTYPE:
        task = TASK.DESCRIBE__GET_STORAGE_OBJECT_DOC_REQTYPE;
        break;
      case GET_STREAM_METADATA_REQTYPE:
        task = TASK.DESCRIBE__GET_STREAM_METADATA_REQTYPE;
        break;
      case GET_XADDOC_REQTYPE:
        task = TASK.DESCRIBE__GET_XADDOC_REQTYPE;
        break;
      default:
        task = TASK.DESCRIBE__INVALID_GET_REQTYPE;
        break;
      }
      return task;
    }

    /**
     * Returned as-is by getExtSchemaName and getExtTableName; they stay null unless assigned.
     */
    protected String   schema = null;
    protected String   tbName = null;
    /**
     * Catalog handle given to the planner in _compile; it is closed there after semantic analysis
     * and closed again by close when non-null.
     */
    protected XCat     xcat = null;

    /**
     * Compiled plan cache: once non-null, _compile returns at once and every later request reuses
     * this context.
     */
    protected JXADContext jxadContext = null;

    public JXADContext getJXADContext()
    {
        return jxadContext;
    }

    public XCat getXCat()
    {
        return xcat;
    }

    /**
     * Return codes of makeCModeXaddoc, read only by the switch in getXaddoc.
     */
    static public final int TEXT_MODE_AND_XADDOC_NOT_MODIFIED = 0;
    static public final int CMODE_AND_XADDOC_MODIFIED = 1;
    static public final int XADDOC_NOT_MODIFIED = 2;
    

    /**
     * Filled by _compile from the planner; null means the planner asked for no C-mode changes to
     * the xaddoc.
     */
    private XaddocCModeMods xaddocCModeMods = null;

    /**
     * Immutable bundle of the delimiter, fields and data mode that makeCModeXaddoc writes into the
     * xaddoc and session.
     */
    static class XaddocCModeMods
    {
        XaddocCModeMods(XaddelimType delimType, XadfieldsType fieldsType, int datamode)
        {
          this.delimType = delimType;
          this.fieldsType = fieldsType;
          this.dataMode = datamode;
        }
        
        final int dataMode;
        final XaddelimType delimType;
        final XadfieldsType fieldsType;
    }
    
    /**
     * Host set passed in by open; kept final so subclasses read the same instance.
     */
    protected final ClusterHosts clusterHosts;
    
/*
 * ----------------------------------
 *  package -- constructor
 * ----------------------------------
 */
    JXADDescribe(Properties clusterProperties, JXADBase.ThreadLocalInfo threadInfo, JXADDescribeMetrics metrics,
                 XaddocType xaddoc, ClusterHosts clusterHosts, AuthzConf authzConf)
    {
        // authzConf may be null here, because open passes null when the driver is neither Hive nor
        // HDFS.
        super(clusterProperties, threadInfo, metrics, xaddoc, authzConf);
        this.clusterHosts = clusterHosts;
    }

    @Override
    protected void _open() throws Exception
    {
        // Only delegates to the base open; subclasses override this hook to add their own setup.
        super._open();
    }

    /**
     * Rejects access parameters this describer cannot honour: any com.oracle.bigdata.class value,
     * and a maxlen, datemask, colmap, overflow or erroropt value that is empty or only whitespace.
     * Absent keys pass, as does a null accessParams. For example colmap set to three spaces throws
     * XADDOC_INVALID_VALUE with "(empty)".
     */
    protected void validate() throws Exception
    {
        LOG.debug( "JXADDescribe.validate entered" );
        if (accessParams != null)
        {
            // Any value at all is refused here, even an empty one.
            String classname = accessParams.getProperty( "com.oracle.bigdata.class" );
            if ( classname != null )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.class", "(not supported)" );
            }
            String maxlen = accessParams.getProperty( "com.oracle.bigdata.maxlen" );
            if ( maxlen != null && maxlen.trim().isEmpty() )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.maxlen", "(not supported yet)" );
            }
            String datemask = accessParams.getProperty( "com.oracle.bigdata.datemask" );
            if ( datemask != null && datemask.trim().isEmpty() )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.datemask", "(empty)" );
            }
            String colmap = accessParams.getProperty( "com.oracle.bigdata.colmap" );
            if ( colmap != null && colmap.trim().isEmpty() )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.colmap", "(empty)" );
            }
            String overflow = accessParams.getProperty( "com.oracle.bigdata.overflow" );
            if ( overflow != null && overflow.trim().isEmpty() )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.overflow", "(empty)" );
            }
            String erroropt = accessParams.getProperty( "com.oracle.bigdata.erroropt" );
            if ( erroropt != null && erroropt.trim().isEmpty() )
            {
                throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                                         "com.oracle.bigdata.erroropt", "(empty)" );
            }
        }
    }
    public String getExtTableName()
    {
        return tbName;
    }

    public String getExtSchemaName()
    {
        return schema;
    }
    /**
     * Factory for a describer. On failure it logs and rethrows the same Throwable. The finally
     * block ends the DESCRIBE__OPEN subtask and cleans the thread even when open fails, and its
     * null checks cover failures that happen before threadInfo or metrics exist.
     */
    public static JXADDescribe open(Properties clusterProperties, String exceptionHeader, ByteBuffer xaddocBuf, ClusterHosts clusterHosts, AuthzConf authzConf)
                    throws Throwable
    {
        JXADDescribe describe = null;
        JXADDescribeMetrics metrics = null;
        JXADBase.ThreadLocalInfo threadInfo = null;
        try
        {
            threadInfo = new JXADBase.ThreadLocalInfo( exceptionHeader  ); 
            threadInfo.setupCurrentThread( "describe.open" );
            metrics = new JXADDescribeMetrics();
            metrics.startSubTask( TASK.DESCRIBE__OPEN );
            LOG.trace( "Entering JXADDescribe::open " );

            String xadDocIn = null;

            // A null buffer fails before any decoding or parsing.
            if (xaddocBuf == null)
                throw new XCatException( "JXADDescribe::open - null xadDoc");

            if (LOG.isDebugEnabled())
            {
                // Decoding advances the buffer position to its limit. The mark and reset rewind
                // it, so the parser below reads from the start; this also holds after a
                // MalformedInputException, because the catch falls through to reset.
                xaddocBuf.mark();
                try
                {
                    xadDocIn = StandardCharsets.UTF_8.newDecoder().decode(xaddocBuf).toString();
                    LOG.debug("xadDocIn=" + xadDocIn);
                }
                catch (MalformedInputException mie)
                {
                    LOG.debug("dumping xaddoc error=" + mie.getMessage());
                }
                xaddocBuf.reset();
            }

            InputStream xadDocInStream = new ByteBufferInputStream(xaddocBuf);
            XaddocType xaddoc = XadUtils.getXaddoc(xadDocInStream,clusterProperties);
            // Each describer gets a new provider configuration derived from the caller's, not the
            // caller's object itself.
            AuthzConf conf = AuthzConf.getNewAuthzProviderConfiguration(authzConf);
            if (XadUtils.isHiveDriver(xaddoc))
                describe = new JXADDescribeHive( clusterProperties, threadInfo, metrics, xaddoc, clusterHosts, conf );
            else if (XadUtils.isHDFSDriver(xaddoc))
                describe = new JXADDescribeHDFS( clusterProperties, threadInfo, metrics, xaddoc, clusterHosts, conf );
            else
                describe = new JXADDescribe( clusterProperties, threadInfo, metrics, xaddoc, clusterHosts, null );
                
            // _open runs after the subclass is chosen, so any override in JXADDescribeHive or
            // JXADDescribeHDFS takes effect.
            describe._open();
            LOG.trace( "JXADDescribe::open - Exiting" );
            return describe;
        }
        catch(Throwable e)
        {
            LOG.error( "JXADDescribe::open failed", e); 
            throw e;
        }
        finally
        {
            if ( metrics != null )
                JXADMetrics.endAndLog( metrics.getSubTask( TASK.DESCRIBE__OPEN ) );
            if ( threadInfo != null )
                threadInfo.cleanCurrentThread();
        }
    }
    /**
     * Runs _getInfo through doAs and adds the output length to the request's subtask counter. The
     * finally block ends that subtask through endAndLogGetInfoTask and cleans the thread whether
     * or not the request succeeded. An unknown code still opens and ends the invalid task, then
     * fails in _getInfo with XCatException.
     */
    public byte[] getInfo(final int _reqtype)  throws Throwable
    {
      byte[] output;
      final TASK getInfoTask = JXADDescribe.getGetInfoTask(_reqtype);
      try
      {
        threadInfo.setupCurrentThread( "describe.getInfo(" + _reqtype + ")" );
        metrics.startSubTask( getInfoTask );
        LOG.debug( "Entering JXADDescribe.getInfo" );

        // Checked before doAs, so a missing document fails without entering the proxy context.
        if (xaddoc == null)
          throw new XCatException("JXADDescribe.getInfo - null xadDoc");

        // execute as proxy user, if configured to do so
        output = doAs(new PrivilegedExceptionAction<byte[]>()
        {
          @Override
          public byte[] run()
                  throws Exception
          {
            return JXADDescribe.this._getInfo(_reqtype);
          }
        });
        // A null result, as getXaddoc returns when nothing changed, is counted as 0 bytes.
        metrics.getSubTask( getInfoTask ).incrementCounter( METRIC.GETINFO_OUTPUT_BYTES, output == null ? 0L : output.length );
      }
      catch(Throwable e)
      {
        LOG.error("JXADDescribe.getInfo", e);
        throw e;
      }
      finally
      {
        ((JXADDescribeMetrics)metrics).endAndLogGetInfoTask( getInfoTask );
        threadInfo.cleanCurrentThread();
      }
      return output;
    }
    /**
     * Plain dispatch on the request code; each branch compiles lazily through its producer, so the
     * first request of any kind pays the planning cost.
     */
    private byte[] _getInfo( int _reqtype )  throws Exception
    {
        byte[] xadDocOut;
        switch(_reqtype)
        {
        case JXADDescribe.GET_JXAD_CONTEXT_REQTYPE:
            xadDocOut = getSerializedJxadContext();
            break;

        case JXADDescribe.GET_SPLITS_DOC_REQTYPE:
            xadDocOut = getSplitsDoc();
            break;

        case JXADDescribe.GET_STORAGE_OBJECT_DOC_REQTYPE:
            xadDocOut = getStorageObjectDoc();
            break;

        case JXADDescribe.GET_STREAM_METADATA_REQTYPE:
            xadDocOut = getStreamMetadataDoc();
            break;

        case JXADDescribe.GET_SIZE_DOC_REQTYPE:
            xadDocOut = getSizeDoc();
            break;

        case JXADDescribe.GET_XADDOC_REQTYPE:
            xadDocOut = getXaddoc();
            break;
        default:
            throw new XCatException("JXADDescribe - bad request type");
        }
        return xadDocOut;
    }

    /**
     * Closes xcat and then calls _close inside doAs. The finally block ends the close subtask and
     * then the whole metrics object, so metrics are logged even when closing throws; close is
     * therefore meant to be the last call on this object.
     */
    public void close()  throws Throwable
    {
        try
        {
            threadInfo.setupCurrentThread( "describe.close" );
            metrics.startSubTask( TASK.DESCRIBE__CLOSE );
            LOG.debug( "Entering close" );
            // execute as proxy user, if configured to do so
            doAs(new PrivilegedExceptionAction<Void>()
            {
                @Override
                public Void run()  throws JXADException
                {
                  if (xcat != null) xcat.close();
                  JXADDescribe.this._close();
                  return null;
                }
            });
        }
        catch(Throwable e )
        {
            LOG.error( "error on close", e );
            throw e;
        }
        finally
        {
            JXADMetrics.endAndLog( metrics.getSubTask( TASK.DESCRIBE__CLOSE) );
            ((JXADMetrics) metrics).endAndLog();
            threadInfo.cleanCurrentThread();
        }
    }
    /**
     * Both helpers read the table element of the parsed xaddoc and need a non-null xaddoc.
     */
    protected String getXadtableName()
    {
        return xaddoc.getXadtable().getName();
    }
    protected String getXadtableSchema()
    {
        return xaddoc.getXadtable().getSchema();
    }
    
    /**
     * Plans only once: semAnalysis runs while xcat is open, then xcat is closed, so optimize and
     * createReaderPlanContext run without it. If semAnalysis throws, jxadContext stays null and
     * the next request plans again.
     */
    private void _compile() throws Exception
    {
        if ( jxadContext != null ) return;
        Configuration conf = getConf();
        JXADPlanner planner = new JXADPlanner( conf, this, xcat );
        planner.semAnalysis();
        xcat.close();
        planner.optimize();
	// C-mode changes are taken before the context is built; getXaddoc applies them later through
	// makeCModeXaddoc.
	xaddocCModeMods = planner.getCModeMods();

        jxadContext = planner.createReaderPlanContext( this );
    }
    /**
     * openXCat calls these two, so in this class opening xcat fails with ERROR_INTERNAL_EXCEPTION
     * unless a subclass overrides them.
     */
    protected String getXCatSchema()  throws XCatException
    {
        throw new XCatException(ErrorType.ERROR_INTERNAL_EXCEPTION);
    }
    protected String getXCatTableName()  throws XCatException
    {
        throw new XCatException(ErrorType.ERROR_INTERNAL_EXCEPTION);
    }
    public byte[] getSerializedJxadContext() throws Exception
    {
        _compile();
        // jxadContext is non-null here because _compile either set it or threw.
        return jxadContext.serialize();
    }
    public byte[] getSplitsDoc()  throws Exception
    {
        _compile();
        Configuration conf = getConf();
        // The producer reads the same Configuration that validateDoc then checks for the
        // validation switch.
        byte[] splitsDocXML = jxadContext.xcatInfo.getSplitsDoc( conf );
        validateDoc( conf, splitsDocXML, ErrorType.ERROR_VALIDATE_SPLITS_DOC );
        return splitsDocXML;
    }
    public byte[] getStorageObjectDoc()  throws Exception
    {
        _compile();
        Configuration conf = getConf();
        // Same pattern as getSplitsDoc, with its own error type so a parse failure names the
        // storage object document.
        byte[] stgobjDocXML = jxadContext.xcatInfo.getStorageObjectDoc( conf );
        validateDoc( conf, stgobjDocXML, ErrorType.ERROR_VALIDATE_STGOBJ_DOC );
        return stgobjDocXML;
    }
    public byte[] getSizeDoc()  throws Exception
    {
        _compile();
        Configuration conf = getConf();
        // Same pattern again, tagged ERROR_VALIDATE_SIZE_DOC on a failed parse.
        byte[] sizeDocXML = jxadContext.xcatInfo.getSizeDoc( conf );
        validateDoc( conf, sizeDocXML, ErrorType.ERROR_VALIDATE_SIZE_DOC );
        return sizeDocXML;
    }
    public byte[] getStreamMetadataDoc()  throws Exception
    {
        _compile();
        // When the file reader is enabled for this context it supplies the metadata, and
        // JXADReader is not consulted.
        if ( JXADDPFileReader.isEnabled(jxadContext ) )
            return JXADDPFileReader.getDPStreamMetadata( jxadContext );

        try
        {
            // Falls back to JXADReader, which works from the cluster properties and xaddoc and not
            // from the compiled context; failures are logged and rethrown unchanged.
            return JXADReader.getDPStreamMetadata( clusterProperties, xaddoc );
        }
        catch(Throwable e)
        {
            LOG.error( "JXADDescrbe.getInfo:JXADReader.getDPStreamMetadata", e );
            throw e;
        }
    }
    /**
     * Returns the marshalled xaddoc only when C-mode changes were applied, null when none were
     * needed and the data mode is not text, and throws when text data mode has no changes. A
     * repeated call applies the same changes again and marshals again.
     */
    public byte[] getXaddoc() throws Exception
    {          
        byte[] xadDocOut = null;
        
        _compile();
        
	switch(makeCModeXaddoc())
	{
	case TEXT_MODE_AND_XADDOC_NOT_MODIFIED:
          throw new JXADException(JXADException.CODE.XADDOC, MSG.GENERAL, "C mode semantics not possible");
	case CMODE_AND_XADDOC_MODIFIED:
		LOG.debug( "JXADDescribe.getXaddoc:C mode semantics: final datamode="+
				this.xadsession.getDataMode());
		// Marshals the document as just changed by makeCModeXaddoc, so the new delimiter and
		// fields are included.
		xadDocOut = XadUtils.marshallXaddoc( this.xaddoc );

		break;
	case XADDOC_NOT_MODIFIED: /*nada*/
		xadDocOut = null;

		break;
	default:
		throw new JXADException(JXADException.CODE.XADDOC, MSG.GENERAL, "invalid planner state for C mode");
	}
	return xadDocOut;
    }
    /**
     * Answers false unless the Configuration, a compiled context, si.enabled (default true),
     * xcatInfo, its table info and cached splits are all present. It does not call _compile, so
     * before any request that compiles it returns false. The finally block logs the result even on
     * early returns.
     */
    public boolean isStorageIndexCompatible() throws Throwable
    {
       boolean isCompatible = false;
       boolean isSiEnabled = false;
       boolean hasParquet = false;
       boolean hasOrc = false;

       XCatGetSplits cachedGetSplits = null;

       try
       {
           if ( threadInfo != null ) 
               threadInfo.setupCurrentThread( "describe.isStorageIndexCompatible" );

           Configuration conf = getConf();
           if ( null == conf || null == jxadContext )
               return false;

           isSiEnabled=conf.getBoolean("si.enabled", true);
           if ( isSiEnabled == false )
               return false;

           XCatInfo xi = jxadContext.xcatInfo;

           if (null == xi)
           	return false;

           if (null == xi.getTableInfo())
           	return false;


           // Reads splits already cached on xcatInfo and never computes them; no cache means
           // false.
           cachedGetSplits = xi.getCachedSplits();

           if ( null == cachedGetSplits)
               return false;

           isCompatible = cachedGetSplits.isStorageIndexCompatible();
           return isCompatible;
       }
       catch(Throwable e)
       {
            LOG.error( "JXADDescribe::isStorageIndexCompatible", e); 
            throw e;
       }
       finally
       {

          if (LOG.isInfoEnabled())
          {
            LOG.info("JXADDescribe: final storage index compatibility check="+isCompatible+
                     " isSiEnabled=="+isSiEnabled+
                     " cachedGetSplits="+cachedGetSplits+
                     " hasParquet="+hasParquet+
                     " hasOrc="+hasOrc+
                     " describe="+this);
          }
          // threadInfo may be null
          if ( threadInfo != null ) 
              threadInfo.cleanCurrentThread();
       }
    }
    /**
     * With modifications present it sets the session data mode to the decimal string of the stored
     * mode (e.g. 1 becomes "1"), replaces the xaddoc delimiter and fields, and returns
     * CMODE_AND_XADDOC_MODIFIED. Without them it only reports whether text data mode makes C mode
     * impossible.
     */
    private int makeCModeXaddoc()
    {
	int ret;
	if (null != xaddocCModeMods)
	{
	  xadsession.setDataMode(Integer.toString(xaddocCModeMods.dataMode));
	  this.xaddoc.setXaddelim(xaddocCModeMods.delimType);
	  this.xaddoc.setXadfields(xaddocCModeMods.fieldsType);
	  ret = CMODE_AND_XADDOC_MODIFIED;
	}
	else
	{
	  // data mode 2 cannot be served without C mode modifications
	  if (this.dataMode == XadUtils.SESSION_DATAMODE_TEXT)
	  {
	    ret = TEXT_MODE_AND_XADDOC_NOT_MODIFIED;
	  }
	  else
	  { 
	    ret = XADDOC_NOT_MODIFIED;
	  }
	}
	return ret;
    }

    /**
     * The base describer never auto-generates the fields parameter; subclasses may answer
     * otherwise.
     */
    public boolean isFieldsAccessParamAutoGenerated() {
        return false;
    }
/*
 * --------------
 *  private/static
 * --------------
 */
    private static void validateDoc(Configuration config, byte[] doc, ErrorType errType)
                     throws XCatException
    {
        // Validation is off unless com.oracle.bigdata.validate_splits is true, and a null document
        // is skipped. A parse failure is wrapped with the caller's error type, so the message
        // shows whether the splits, storage object or size document was bad.
        boolean doValidate = config.getBoolean( "com.oracle.bigdata.validate_splits", false );
        if ( doValidate == true && doc != null )
        {
            try 
            {
                if (LOG.isDebugEnabled())
                    LOG.info( "validating doc ..." );
                XadUtils.getDomDocument(doc);
            }
            catch( Exception ex )
            {
                throw new XCatException(errType, ex);
            }
        }
    }

    protected void openXCat()  throws Exception
    {
        Configuration conf = getConf();
        // The login-user flag can only become true when a proxy user is in use and
        // hmsDoAsLoginUser agrees.
        boolean useProxy = isProxyUsed();

        if ( LOG.isDebugEnabled() )
            LOG.debug( "xcatOpen isProxy=" + useProxy );

        boolean doAsLoginUser = false;
        if ( useProxy )
          doAsLoginUser = XadUtils.hmsDoAsLoginUser( clusterProperties );

        if ( LOG.isDebugEnabled() )
            LOG.debug( "xcatOpen doAsLoginUser=" + doAsLoginUser );
        // Written before xcat.open so opening sees it; it is always set, to false when no proxy is
        // used.
        conf.setBoolean( "com.oracle.bigdata.conf.default.useloginuser", doAsLoginUser );

        //
	// open the XCat table
        //
        xcat.open( getXCatSchema(), getXCatTableName() );

	//
        // take a peek at the metadata that is being returned from the driver
        //
        validateReaderMetadata();

        //
        // mark the referenced fields of the opened table
        //
        XCatTableInfo  tbinfo = xcat.getTableInfo();
       	// The column list comes from the table element of the xaddoc, while refColList narrows
       	// which columns count as referenced.
       	List<ColType>  cols = xadtable.getColList().getCol();
        RefColList     refColList = XadUtils.getRefColList( xadtable );
        ColumnMap      columnMapObj = getColumnMap();
        ErrorOption    errorOptObj = getErrorOpt();
        OverflowOption overflowOptObj = getOverflowOpt();

        // The options are looked up per column by name, so colmap, erroropt and overflow must be
        // resolved before fields are marked.
        setRefCols( tbinfo, cols, refColList, columnMapObj, errorOptObj, overflowOptObj );
    }
    /**
     * With no reference list every declared column is marked; otherwise only the listed names are.
     * Each column name is mapped through the colmap to a table field name before marking.
     */
    private static void setRefCols(XCatTableInfo tbinfo, List<ColType> cols, RefColList reflist, 
                                   ColumnMap colMapObj, ErrorOption errorOptObj, OverflowOption overflowOptObj)
                     throws JXADException
    {
        if ( null == reflist )
        {
            for (ColType colL : cols)
            {
                String colname = colL.getName();
                String fieldname = colMapObj.getField( colname );

                ErrorOptionPair errorAction = errorOptObj.getAction(colname);

                OverflowAction overflowAction = overflowOptObj.getAction(colname);

                setRefField( tbinfo, colname, fieldname, errorAction, overflowAction );
            }
        }
        else
        {
            List<String> refcols = reflist.getRefCol();

            for (String colname : refcols ) 
            {
                String fieldname = colMapObj.getField( colname );

                ErrorOptionPair errorAction = errorOptObj.getAction(colname);

                OverflowAction overflowAction = overflowOptObj.getAction(colname);

                setRefField( tbinfo, colname, fieldname, errorAction, overflowAction );
            }
        }
    }
    /**
     * A field name missing from the table info is skipped silently. Otherwise the field is marked
     * referenced, and a table-wide default flag is cleared as soon as any referenced column's
     * error or overflow action differs from the default. These flags only go from true to false
     * here, never back.
     */
    private static void setRefField(XCatTableInfo tbinfo, String colname, 
                                    String fieldname,
                                    ErrorOptionPair errorAction,
                                    OverflowOption.OverflowAction overflowAction)
    {
        XCatFieldSchema fieldsch = tbinfo.getField( fieldname );
        if ( null == fieldsch )
        {
            return;
        }
        //
        // mark the field as referenced
        //
        fieldsch.setIsRefField();

        if ( tbinfo.isDefaultErrorAction() && 
             ColumnAttribute.DEFAULT_ERROR_ACTION != errorAction.getAction() )
            tbinfo.setIsDefaultErrorAction( false );

        if ( tbinfo.isDefaultOverflowAction() && 
                ColumnAttribute.DEFAULT_OVERFLOW_ACTION != overflowAction )
            tbinfo.setIsDefaultOverflowAction( false );
    }
    /**
     * Does nothing when xaddoc or clusterProperties is null. Otherwise it builds a throwaway
     * context from the freshly opened table info; the local variable shadows the field, so the
     * cached jxadContext and the lazy compile are untouched.
     */
    private void validateReaderMetadata()  throws JXADException
    {
        if ( null == xaddoc || null == clusterProperties )
          return;

        XCatInfo xcatInfo = new XCatInfo( xcat.getTableInfo() );
        JXADContext jxadContext = new JXADContext( xcatInfo );
        LOG.debug( "JXADReader.validateReaderMetadata check" );
        JXADReader.validateReaderMetadata( clusterProperties, xaddoc, jxadContext );
    }
}
