package oracle.hadoop.sql.authz.sentry;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.Authorizables;
import oracle.hadoop.sql.authz.AuthzCore;
import oracle.hadoop.sql.authz.AuthzPrivileges;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Groups;
import org.apache.sentry.core.common.ActiveRoleSet;
import org.apache.sentry.core.model.db.Database;
import org.apache.sentry.core.model.db.Server;
import org.apache.sentry.core.model.db.Table;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryServiceClientFactory;

/**
 * Reads the privileges of a user's groups on server, database, table and columns from the Sentry
 * service.
 */
public final class SentryProviderBackend extends AuthzCore.AuthzProviderBackend
{

  private static final Log LOG = LogFactory.getLog(SentryProviderBackend.class);

  private final Configuration sentryConf;

  /**
   * @param conf Hadoop configuration; resolves the user's groups.
   * @param sentryAuthzConf Sentry client settings and server scope.
   */
  public SentryProviderBackend(Configuration conf, SentryAuthzConf sentryAuthzConf)
  {
    super(conf);
    this.sentryConf = sentryAuthzConf.getSentryConf();
  }

  /**
   * Privileges granting SELECT found for the user's groups, split into table level (server,
   * database or table grants) and column grants.
   */
  static final class SentryPrivileges extends AuthzPrivileges
  {

    private boolean serverPriv = false;
    private boolean tablePriv = false;
    private boolean colPriv = false;

    SentryPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
        Authorizables.AuthzTable tb)
    {
      super(user, db, tb);
    }

    @Override
    public boolean hasTablePrivileges()
    {
      return serverPriv || tablePriv;
    }

    @Override
    public boolean hasNoPrivileges()
    {
      return !serverPriv && !tablePriv && !colPriv;
    }

    @Override
    public boolean isPrivileged(String colName)
    {
      // Lower-cased to match addPrivilege, which stores granted column names in lower case, so
      // "Price" and "price" are the same column.
      return super.isPrivileged(colName.toLowerCase());
    }

    /**
     * Granted on the server alone, with no database or table grant.
     */
    boolean hasOnlyServerPrivileges()
    {
      return serverPriv && !tablePriv;
    }

    /**
     * Adds one privilege as the service lists it, e.g.
     * server=s1->db=d1->table=t1->column=c1->action=select. Privileges on other objects, on URIs
     * or for other actions are ignored.
     */
    void addPrivilege(String serverName, String privilege)
    {
      String server = null, dbName = null, table = null, column = null, action = null;
      boolean uri = false;
      // Parts without '=' are skipped. Keys are lower-cased and values trimmed, so " DB = d1 "
      // reads as db=d1; a repeated key keeps its last value.
      for (String part : privilege.split("->")) {
        int eq = part.indexOf('=');
        if (eq < 0) {
          continue;
        }
        String key = part.substring(0, eq).trim().toLowerCase();
        String value = part.substring(eq + 1).trim();
        switch (key) {
        case "server":
          server = value;
          break;
        case "db":
          dbName = value;
          break;
        case "table":
          table = value;
          break;
        case "column":
          column = value;
          break;
        case "uri":
          uri = true;
          break;
        case "action":
          action = value;
          break;
        default:
        }
      }
      // the service leaves the action out for ALL
      if (uri || null == server || !server.equalsIgnoreCase(serverName)
          || !(null == action || "select".equalsIgnoreCase(action) || "*".equals(action)
              || "all".equalsIgnoreCase(action))
          || (null != dbName && !dbName.equalsIgnoreCase(db.getDatabaseName()))
          || (null != table && !table.equalsIgnoreCase(tb.getTableName()))) {
        // A privilege counts only for this server and the given database and table (names compared
        // ignoring case), and only for select, "*" or all. A privilege naming no database or table
        // is not held against them.
        return;
      }
      // No db means a server grant. A db without a table, or a table without a column, counts at
      // table level. Only a full server, db, table and column path adds a column grant.
      if (null == dbName) {
        serverPriv = true;
      } else if (null == table || null == column) {
        tablePriv = true;
      } else {
        colPriv = true;
        addColumn(column.toLowerCase());
      }
    }
  }

  @Override
  public AuthzPrivileges getPrivileges(Authorizables.AuthzUser user,
      Authorizables.AuthzDatabase db, Authorizables.AuthzTable tb) throws JXADException
  {
    String serverName = SentryAuthzConf.getServerScope(sentryConf);
    SentryPrivileges privileges = new SentryPrivileges(user, db, tb);

    Set<String> groups = getGroups(user.getUserName());
    // With no groups, Sentry is never asked; the empty privileges report hasNoPrivileges, so the
    // policy check fails on the table.
    if (groups.isEmpty()) {
      return privileges;
    }

    SentryPolicyServiceClient client;
    try {
      // A client that cannot be created is reported as a CONFIG error, the same code as a failed
      // listing.
      client = SentryServiceClientFactory.create(sentryConf);
    } catch (Exception e) {
      throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
          " Cannot connect to Sentry");
    }
    try {
      Set<String> listed = client.listPrivilegesForProvider(groups, ActiveRoleSet.ALL,
          new Server(serverName), new Database(db.getDatabaseName()), new Table(tb.getTableName()));
      for (String privilege : listed) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("sentry privilege " + privilege);
        }
        privileges.addPrivilege(serverName, privilege);
      }
    } catch (Exception e) {
      throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
          "Cannot get Sentry privileges: " + e.getMessage());
    } finally {
      // Closed on every path once created, including when listing throws.
      client.close();
    }
    return privileges;
  }

  /**
   * Groups of the user from the Hadoop group mapping of the configuration; none when the mapping
   * knows no groups.
   */
  private Set<String> getGroups(String userName)
  {
    try {
      // A new Groups is built from the configuration on each call.
      List<String> groups = new Groups(getConf()).getGroups(userName);
      if (LOG.isDebugEnabled()) {
        LOG.debug("groups of " + userName + ": " + groups);
      }
      // The set drops duplicate group names.
      return new HashSet<String>(groups);
    } catch (IOException e) {
      // A lookup failure is treated as no groups, which leads to a privilege error rather than
      // this IOException.
      LOG.debug("no groups for " + userName, e);
      return new HashSet<String>();
    }
  }
}
