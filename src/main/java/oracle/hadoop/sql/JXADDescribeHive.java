/*
 * Checks the access parameters for a Hive-backed describe, resolves the Hive schema and table
 * name, then opens a Hive catalog and checks the user's privileges. In _open, validation runs
 * first, then schema resolution, then catalog creation and opening, and finally authorization.
 * Authorization reads table info from the opened catalog, so it must come last. Privileges are
 * checked for the table, plus either no columns or the external table's columns mapped to Hive
 * field names. With a Sentry configuration that has sync prefixes and holds only column or only
 * server privileges, proxying is turned off for the describe.
 */
package oracle.hadoop.sql;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.authz.Authorizables.AuthzColumn;
import oracle.hadoop.sql.authz.Authorizables.AuthzDatabase;
import oracle.hadoop.sql.authz.Authorizables.AuthzTable;
import oracle.hadoop.sql.authz.Authorizables.AuthzUser;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.authz.AuthzCore.AuthzBinding;
import oracle.hadoop.sql.authz.sentry.SentryAuthzBinding;
import oracle.hadoop.sql.authz.sentry.SentryAuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.hive.XCatHiveCompiler;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * JXAD describe for Hive
 */
public final class JXADDescribeHive extends JXADDescribe {
  //don't use JXADDescribe's for logging
  private static final Log LOG = LogFactory.getLog(JXADDescribeHive.class);

  /**
   * Validates user provided parameters for correctness
   *
   * @throws XCatException
   *
   * @throws JXADException
   */
  @Override
  protected void validate() throws Exception {
    LOG.debug("JXADDescribeHive.validate entered");
    String xadTableName = getXadtableName();
    // A missing or blank Oracle table name fails at once, because setExtSchema falls back to it
    // when no Hive table name property is given.
    if (xadTableName == null || xadTableName.trim().isEmpty()) {
      throw new JXADException(JXADException.CODE.XADDOC,
          MSG.XADDOC_INVALID_VALUE, "Oracle Table Name", "(missing)");
    }
    String s = accessParams.getProperty("com.oracle.bigdata.tablename");
    // An absent property is allowed and the Oracle name is used instead, but a property that is
    // present and blank is rejected.
    if (s != null && s.trim().isEmpty())
      throw new JXADException(JXADException.CODE.XADDOC,
          MSG.XADDOC_INVALID_VALUE, "com.oracle.bigdata.tablename", "(empty)");
    //fail if these exist for Hive external tables
    String[] bad = new String[] {
        "com.oracle.bigdata.fields",
        "com.oracle.bigdata.rowformat",
        "com.oracle.bigdata.fileformat",
        "com.oracle.bigdata.tblproperties"
    };
    // Any of these properties fails validation when present, even with an empty value, since only
    // null passes.
    for(String b: bad) {
      s=accessParams.getProperty(b);
      if(s!=null)throw new JXADException(JXADException.CODE.XADDOC,
          MSG.XADDOC_INVALID_VALUE, b, "(not allowed)");
    }
    // The base checks run only after the Hive-specific checks pass.
    super.validate();
  }

  /**
   * Set the schema information used for Xcat
   *
   * @throws Exception
   */
  private void setExtSchema() throws Exception {
    String tableName;
    //get the table name
    tableName = accessParams.getProperty("com.oracle.bigdata.tablename");
    // For example, with no tablename property and an Oracle table name of " SALES ", the trimmed
    // "SALES" is passed to the parser, which returns the schema at index 0 and the table at index
    // 1.
    if(tableName==null) {
      //default to use oracle table name
      tableName=getXadtableName();
      tableName=tableName.trim();
    }else {
      tableName=tableName.trim();
    }
    String[] tsNparts = null;
    try {
      tsNparts = XCatHiveCompiler.parseOutTableName(getConf(), tableName);
    }catch(XCatException xe) {
      // Parser failures are rethrown under ERROR_TABLE_NAME and keep the parser's message.
      throw new XCatException(ErrorType.ERROR_TABLE_NAME, xe.getMessage());
    }
    schema = tsNparts[0];
    tbName = tsNparts[1];
    // A name that parses but lacks a schema or table part is still rejected.
    if(tbName==null || schema==null)
      throw new XCatException(ErrorType.ERROR_TABLE_NAME);
  }

  // ------------------------- constructor ------------------------
  protected JXADDescribeHive(Properties clusterProperties, ThreadLocalInfo threadLocalInfo,
                             JXADDescribeMetrics metrics, XaddocType xaddoc, ClusterHosts clusterHosts, AuthzConf authzConf) {
    super(clusterProperties, threadLocalInfo, metrics, xaddoc, clusterHosts, authzConf);
  }

  /**
   * initialize and open
   *
   * @throws Exception
   */
  @Override
  protected void _open()  throws Exception {
    // The order matters: the schema fields must be set before XCatHive is built, and doAuthz needs
    // the opened catalog's table info.
    super._open();
    validate();
    Configuration conf = getConf();
    //setup schema info for external table
    setExtSchema();
    xcat = new XCatHive(conf, accessParams, clusterProperties, clusterHosts);
    openXCat();
    doAuthz();
  }

  @Override
  protected String getXCatSchema() {
    return getExtSchemaName();
  }

  @Override
  protected String getXCatTableName() {
    return getExtTableName();
  }
  
  /**
   * Check that any privileges needed to access the underlying Hive table have been granted to the current user.
   *
   * @throws JXADException 
   * @throws XCatException 
   */  
  private void doAuthz() throws JXADException, XCatException {
    getConf();
    // When authorization is disabled, the method returns before it reads table info or the hdfs
    // user.
    if(!authzConf.isAuthzEnabled()) {
      if (LOG.isDebugEnabled())
        LOG.debug("authorization disabled");
      return;
    }
    XCatTableInfo hiveTableInfo = xcat.getTableInfo();
    AuthzDatabase authzDb = new AuthzDatabase(hiveTableInfo.getSchema());
    // Authorization can also be skipped for a single database, which is judged from the Hive
    // table's schema.
    if (authzConf.skipAuthz(authzDb)) {
      if (LOG.isDebugEnabled())
        LOG.debug("authorization disabled for database " + authzDb.getDatabaseName());
      return;
    }
    String hdfsUser = accessParams.getProperty("com.oracle.bigdata.hdfsuser");
    // The hdfs user is required only when authorization actually applies.
    if (null == hdfsUser || hdfsUser.isEmpty()) {
      throw new JXADException(JXADException.CODE.INTERNAL, MSG.INTERNAL,
              "The hadoop user is not set. Please use the DBMS_BDSQL.ADD_USER_MAP procedure to specify the actual user who is running the query.");
    }
    boolean noProjectionColumns = XadUtils.getNoProjCols(accessParams);
    if (LOG.isDebugEnabled())
      LOG.debug("no projection columns=" + noProjectionColumns);
    List<AuthzColumn> authzColumns;
    // With no projection columns, only database and table privileges are checked, using an empty
    // column list.
    if(noProjectionColumns) {
      authzColumns = Collections.emptyList();
    }
    else {
      authzColumns = new LinkedList<AuthzColumn>();
      // The columns come from the reference column list if there is one, and otherwise from every
      // column of the external table.
      addAuthzColumns(xcat.getTableInfo(), xadtable.getColList().getCol(), XadUtils.getRefColList(xadtable), getColumnMap(), authzColumns);
    }
    AuthzBinding authzBinding = authzConf.getNewBinding(getConf());
    // The table is identified by both the Oracle table name and the Hive table name.
    authzBinding.checkPrivileges(new AuthzUser(hdfsUser), authzDb, new AuthzTable(xaddoc.getXadtable().getName(), hiveTableInfo.getName()), authzColumns); 
    // if doing a sentry sync and only have column privs, bypass doAs during describe.
    // similarly, if doing a sentry sync and only have server privs, bypass doAs during describe.
    if (authzConf instanceof SentryAuthzConf && 
        ((SentryAuthzConf)authzConf).hasSentrySyncPrefixes() && 
        (((SentryAuthzBinding)authzBinding).hasOnlyColPrivileges() || ((SentryAuthzBinding)authzBinding).hasOnlyServerPrivileges())) {
      // This flag is set on the describe itself and also on the Sentry configuration for fetch
      // proxying.
      setBypassDoAs(true);
      if (LOG.isDebugEnabled())
        LOG.debug("bypassing describe proxy for oracle_hive sentry sync");
      ((SentryAuthzConf)authzConf).setBypassFetchProxy(true);
    }
  }

  /**
   * Each Oracle column name (rhs) is mapped through columnMap to a Hive field name (lhs), and each
   * pair is passed on to addAuthzColumn.
   */
  private static void addAuthzColumns(XCatTableInfo tableInfo, List<ColType> colList,
                                      XadtableType.RefColList refCols, ColumnMap columnMap, List<AuthzColumn> authzColumns) 
      throws JXADException {
    if (null == refCols) {
      for (ColType colInfo : colList) {
        String rhsColName = colInfo.getName();
        String lhsColName = columnMap.getField(rhsColName);
        addAuthzColumn(tableInfo, rhsColName, lhsColName, authzColumns);
      }
    }
    else {
      List<String> refColList = refCols.getRefCol();
      for (String rhsColName : refColList) {
        String lhsColName = columnMap.getField(rhsColName);
        addAuthzColumn(tableInfo, rhsColName, lhsColName, authzColumns);
      }
    }
  }
  
  private static void addAuthzColumn(XCatTableInfo tableInfo, String rhsColName, String lhsColName, List<AuthzColumn> authzColumns) 
      throws JXADException {
    // A column whose mapped name has no field in the table info is skipped silently. A field that
    // exists but is not marked as referenced raises an internal error.
    XCatFieldSchema fs = tableInfo.getField(lhsColName);
    // Skip columns that have no field in the table info.
    if (null == fs)
      return;
    if (!fs.isRefField()) {
      throw new JXADException(JXADException.CODE.INTERNAL, MSG.INTERNAL, "setRefCols may not have been called");
    }
    authzColumns.add(new AuthzColumn(rhsColName, lhsColName));
  }
}
