/*
 * Decides whether a user may read a table and its requested columns, based on the grants the
 * provider backend returns. A table-level grant accepts at once, having no grant at all is
 * rejected, and otherwise every requested column needs its own grant. Two flags record how the
 * last successful check passed, so callers can ask afterwards; each call of checkPrivileges resets
 * them.
 */
package oracle.hadoop.sql.authz.sentry;

import java.util.List;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.Authorizables;
import oracle.hadoop.sql.authz.AuthzCore;
import oracle.hadoop.sql.authz.AuthzPrivileges;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * SELECT policy: a grant on the table (or above it) covers every column; otherwise each
 * requested column needs its own grant.
 */
public final class SentryPolicyEngine extends AuthzCore.AuthzPolicyEngine
{

  private static final Log LOG = LogFactory.getLog(SentryPolicyEngine.class);

  private final String serverName;

  /**
   * Outcome of the last check that passed.
   */
  private boolean onlyColPrivileges = false;
  private boolean onlyServerPrivileges = false;

  public SentryPolicyEngine(Configuration conf, SentryAuthzConf sentryAuthzConf,
      SentryProviderBackend backend)
  {
    super(conf, backend);
    this.serverName = SentryAuthzConf.getServerScope(sentryAuthzConf.getSentryConf());
  }

  @Override
  public void checkPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
      Authorizables.AuthzTable tb, List<Authorizables.AuthzColumn> hiveColumns)
      throws JXADException
  {
    // Reset first, so a check that throws leaves both flags false instead of the previous call's
    // result.
    onlyColPrivileges = false;
    onlyServerPrivileges = false;

    AuthzPrivileges privileges = providerBackend.getPrivileges(user, db, tb);

    if (privileges.hasTablePrivileges()) {
      // True only for the Sentry kind of privileges when the grant came from the server scope
      // alone; any other privileges type leaves it false.
      onlyServerPrivileges = privileges instanceof SentryProviderBackend.SentryPrivileges
          && ((SentryProviderBackend.SentryPrivileges) privileges).hasOnlyServerPrivileges();
      if (LOG.isDebugEnabled()) {
        LOG.debug("table privileges, server only=" + onlyServerPrivileges);
      }
      return;
    }

    if (privileges.hasNoPrivileges()) {
      throw new JXADException(JXADException.CODE.PRIVILEGE, HSqlMessage.MSG.SENTRY_TBL_PRIV,
          user.getUserName(), tb.getOracleTableName(), serverName, db.getDatabaseName(),
          tb.getTableName());
    }

    // Columns are matched by field name, and the first one without a grant throws. An empty column
    // list passes and is recorded as a column-only result.
    for (Authorizables.AuthzColumn column : hiveColumns) {
      if (!privileges.isPrivileged(column.getFieldName())) {
        throw new JXADException(JXADException.CODE.PRIVILEGE, HSqlMessage.MSG.SENTRY_COL_PRIV,
            user.getUserName(), tb.getOracleTableName(), column.getColName(), serverName,
            db.getDatabaseName(), tb.getTableName(), column.getFieldName());
      }
    }
    // Reached only when some column grant exists but there is no table-level grant.
    onlyColPrivileges = true;
  }

  /**
   * Whether the last check passed on column privileges only.
   */
  public boolean hasOnlyColPrivileges()
  {
    return onlyColPrivileges;
  }

  /**
   * Whether the last check passed on a server privilege only.
   */
  public boolean hasOnlyServerPrivileges()
  {
    return onlyServerPrivileges;
  }
}
