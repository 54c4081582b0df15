/*
 * Holds the session state shared by access-driver subclasses: _open reads the session and table
 * sections of the xaddoc, validates them, extracts the access parameters, builds and caches a
 * Hadoop Configuration, and, when an HDFS user is named and impersonation is allowed, creates a
 * proxy user. Later calls read that state through getters and lazily built column options, and run
 * privileged work through doAs, which uses the proxy user unless bypassed. ThreadLocalInfo tags
 * each worker thread's log output with the session id and component through the log4j MDC. _open
 * must run before getConf, the option getters or doAs see session values.
 */
package oracle.hadoop.sql;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.DriverType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadsessionType;
import oracle.hadoop.sql.xadxml.XadtableType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.MDC;

public class JXADBase {

    private static final Log LOG = LogFactory.getLog(JXADBase.class);

    protected final XaddocType xaddoc;
    protected final Properties clusterProperties;
    protected final JXADBase.ThreadLocalInfo threadInfo;
    protected final TaskMetrics metrics;
    protected XadsessionType xadsession;
    protected XadtableType xadtable;
    protected Properties accessParams;
    protected int dataMode;

    private UserGroupInformation UGIproxy = null;
    private boolean bypassDoAs = false;

    private ColumnAttribute.ColumnMap _columnMap = null;
    private ColumnAttribute.OverflowOption _overflowOpt = null;
    private ColumnAttribute.ErrorOption _errorOpt = null;
    /**
     * Null until _open runs; createConf builds a new Configuration on every call, while getConf
     * returns only this cached one.
     */
    private Configuration _conf; //cache the conf created from accessParams

    protected final AuthzConf authzConf;

    protected JXADBase(Properties clusterProperties,
            ThreadLocalInfo threadInfo, TaskMetrics metrics, XaddocType xaddoc) {
        this(clusterProperties, threadInfo, metrics, xaddoc, null);
    }

    protected JXADBase(Properties clusterProperties,
            ThreadLocalInfo threadInfo, TaskMetrics metrics, XaddocType xaddoc,
            AuthzConf authzConf) {

        this.xaddoc = xaddoc;
        this.clusterProperties = clusterProperties;
        this.threadInfo = threadInfo;
        this.metrics = metrics;
        this.authzConf = authzConf;
    }

    public Configuration getConf() {
        return _conf;
    }

    /* Create a new Hadoop Configuration object using the access parameters and cluster properties*/
    public Configuration createConf() throws JXADException {

        Configuration conf = new Configuration();

        try {
            // Reads accessParams, so it needs _open to have set them first; a boolean parse
            // failure while copying is rethrown as an IO_ERROR with the cluster-properties
            // message.
            XadUtils.copyAccessParametersToConf(accessParams, clusterProperties, conf);
        }
        catch (XadUtils.BooleanParseException bpe) {
            throw new JXADException(JXADException.CODE.IO_ERROR, bpe,
                    HSqlMessage.MSG.CLUSTER_PROPERTIES_ERROR);
        }

        return conf;
    }

    protected void _open() throws Exception {

        xadsession = xaddoc.getXadsession();
        // The session is validated before its access parameters are read; validation also sets
        // dataMode as a side effect.
        validateXadsession(xadsession);
        accessParams = XadUtils.getAccessParameters(xadsession);

        // Metrics may be null, in which case strict performance mode is simply not recorded.
        if (metrics != null && XadUtils.isPerformanceModeStrict(accessParams)) {
             metrics.setStrictMode();
         }

        xadtable = xaddoc.getXadtable();
        validateXadtable(xadtable);

        // Built only after accessParams is set, so the copied configuration includes them.
        _conf = createConf();

        // Check for impersonation
        String user = accessParams.getProperty("com.oracle.bigdata.hdfsuser");
        // Impersonation is considered only for a non-null, non-empty user; DENIED aborts the open,
        // while any result other than ALLOWED leaves UGIproxy null so doAs runs as the current
        // user.
        if (null != user && !user.isEmpty()) {

            switch (JXADProvider.canImpersonateUser(user)) {
            case DENIED:
                throw new JXADException(JXADException.CODE.CONFIG,
                        HSqlMessage.MSG.ACCESS_DENIED);
            case ALLOWED:
                // The proxy user acts on behalf of the process login user.
                UGIproxy = UserGroupInformation.createProxyUser(
                        user, UserGroupInformation.getLoginUser());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Created proxy user: " + UGIproxy);
                }
                break;
            default: break;
            }
        }
    }

    protected void _close() throws JXADException {
        if (LOG.isDebugEnabled()) {
               LOG.debug("Entering");
        }
        if (LOG.isDebugEnabled()) {
               LOG.debug("Exiting");
        }
    }

    private void validateXadsession(XadsessionType xadsession) throws JXADException {

        if (xadsession == null) {
            // A missing session fails with a NullPointerException, not a JXADException like the
            // other checks.
            throw new NullPointerException("xadsession is null");
        }
        validateDriverType(xadsession.getDriver());

        dataMode = XadUtils.getDataMode(xadsession);

        // The invalid-datamode result is reported with the raw DataMode value from the session,
        // not the parsed int.
        if (XadUtils.SESSION_DATAMODE_INVALID == dataMode) {
            throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                    "/xaddoc/xadsession/DataMode",
                    xadsession.getDataMode());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("JXADBase:input datamode=" + dataMode);
        }
    }

    private static void validateDriverType(DriverType driverType) throws JXADException {

        // Only HIVE and HDFS drivers pass; any other value fails with its xaddoc path in the
        // message.
        switch (driverType) {
        case HIVE: break;
        case HDFS: break;
        default:
            throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                        "/xaddoc/xadsession/DriverType",driverType);
        }
    }

    private static void validateXadtable(XadtableType xadtable) throws JXADException {

        if (null == xadtable) {
            throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                        "/xaddoc/xadtable", "null");
        }

        ColListType colList = xadtable.getColList();

        // The table must declare at least one column; a missing list, missing column collection or
        // empty collection all fail the same way.
        if ((null == colList) || (null == colList.getCol()) ||
                (0 == colList.getCol().size())) {
            throw new JXADException(JXADException.CODE.XADDOC,
                    HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                        "/xaddoc/xadtable/ColList", "null or empty");
        }
    }

    protected ColumnAttribute.ColumnMap getColumnMap() throws JXADException {
        // Built once from accessParams and cached; if construction throws, the field stays null
        // and the next call tries again.
        if (null == _columnMap) {
            _columnMap = ColumnAttribute.newColumnMap(accessParams);
        }
        return _columnMap;
    }

    protected ColumnAttribute.OverflowOption getOverflowOpt() throws JXADException {
        if (null == _overflowOpt) {
            _overflowOpt = ColumnAttribute.newOverflowOption(accessParams);
        }
        return _overflowOpt;
    }

    protected ColumnAttribute.ErrorOption getErrorOpt() throws JXADException {
        if (null == _errorOpt) {
            _errorOpt = ColumnAttribute.newErrorOption(accessParams);
        }
        return _errorOpt;
    }

    /**
     * Mimic UserGroupInformation.doAs(action) with exception wrapper handling.
     */
    protected <T> T doAs(PrivilegedExceptionAction<T> action) throws Throwable {
        try {
            // The proxy is used only when one was created and bypass is off; an
            // UndeclaredThrowableException is unwrapped so callers see its cause rather than the
            // wrapper.
            return isProxyUsed() && !bypassDoAs
                    ? UGIproxy.doAs(action)
                    : action.run();
        }
        catch (UndeclaredThrowableException ute) {
            throw ute.getCause();
        }
    }

    static protected class ThreadLocalInfo {
        /**
         * Id of the thread last set up; changes when setupCurrentThread runs on a different
         * thread.
         */
        long threadId;
        final String sessionIdentifier;

        ThreadLocalInfo(String sessionIdentifier) {
            if (sessionIdentifier == null || sessionIdentifier.isEmpty()) {
                // A null or empty session id becomes "NOID", so SID log entries always have a
                // value.
                sessionIdentifier = "NOID";
            }
            this.sessionIdentifier = sessionIdentifier;
            this.threadId = Thread.currentThread().getId();
        }

        void setupCurrentThread(String component) {
            // A class loader is installed only when the thread has none, leaving an existing one
            // untouched.
            if (null == Thread.currentThread().getContextClassLoader()) {
                Thread.currentThread().setContextClassLoader(JXADBase.class.getClassLoader());
            }
            JXADBase.setMDC(sessionIdentifier, component);
            long tid = Thread.currentThread().getId();
            // For example, created on thread 5 and set up on thread 9, threadId becomes 9 and the
            // switch is logged once; later setups on 9 log nothing.
            if (threadId != tid) {
                threadId = tid;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("switched to thread " +
                            Thread.currentThread().getName() + "(" + tid + ")");
                }
            }
        }

        void cleanCurrentThread() {
            JXADBase.clearMDC();
        }
    }

    public static enum MDC_KEY {
        SID, COMPONENT
    }

    static void setMDC(String sessionId, String component) {
        addToMDC(MDC_KEY.SID, sessionId);
        addToMDC(MDC_KEY.COMPONENT, component);
    }

    static void addToMDC(final MDC_KEY key, final String value) {
        // A null value is stored as an empty string.
        MDC.put(key.name(), value == null ? "" : value);
    }

    static void clearMDC() {
        for (MDC_KEY key : MDC_KEY.values()) {
            // Enum toString matches the name() used by addToMDC here, so both keys put by setMDC
            // are removed.
            MDC.remove(key.toString());
        }
    }

    public int getDataMode () {
        return dataMode ;
    }
    public XadtableType getXadtableType() {
        return xadtable ;
    }
    public XaddocType getXaddocType() {
        return xaddoc ;
    }
    public XadsessionType getXadsessionType() {
        return xadsession ;
    }
    public Properties getXadAccessParameters() {
        return accessParams ;
    }

    public Properties getClusterProperties() {
        return clusterProperties;
    }

    /**
     * True if proxy user is being used
     */
    boolean isProxyUsed() {
        return null != UGIproxy;
    }

    public AuthzConf getAuthzConf() {
        return authzConf;
    }

    /** Bypass doAs even when a proxy user is set */
    public void setBypassDoAs(boolean val) {
        // When true, doAs runs the action directly even if a proxy user exists.
        bypassDoAs = val;
    }
    public boolean isBypassDoAs() {
        return bypassDoAs;
    }
}
