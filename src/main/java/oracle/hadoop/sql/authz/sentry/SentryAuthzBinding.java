/*
 * Passes a privilege check for a user, database, table and column list on to a Sentry policy
 * engine after rejecting null inputs. The constructor requires a non-null engine and a non-null
 * Sentry configuration. The two status queries also delegate to that engine.
 */
package oracle.hadoop.sql.authz.sentry;

import java.util.List;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.Authorizables;
import oracle.hadoop.sql.authz.AuthzCore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Main policy enforcing binding for working with Sentry.
 * 
 */
public final class SentryAuthzBinding extends AuthzCore.AuthzBinding
{

  private static final Log LOG = LogFactory.getLog(SentryAuthzBinding.class);

  private final Configuration sentryConf;

  public SentryAuthzBinding(Configuration conf, SentryAuthzConf sentryConf,
      SentryPolicyEngine authzPolicyEngine) throws JXADException
  {
    // The superclass stores the engine in the inherited authzPolicyEngine field, so the null check
    // below tests that field after super returns.
    super(conf, authzPolicyEngine);
    this.sentryConf = sentryConf.getSentryConf();
    if (null == this.authzPolicyEngine) {
      throw new IllegalArgumentException("null authzPolicyEngine");
    }
    if (null == this.sentryConf) {
      throw new IllegalArgumentException("null sentry conf");
    }
  }

  @Override
  public void checkPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
      Authorizables.AuthzTable tb, List<Authorizables.AuthzColumn> columns) throws JXADException
  {
    if (null == user || null == db || null == tb || null == columns) {
      throw new IllegalArgumentException("null input");
    }

    authzPolicyEngine.checkPrivileges(user, db, tb, columns);
  }
  
  /**
   * Whether the last authorization check found only column level privileges.
   */
  public boolean hasOnlyColPrivileges() {
    // The cast always holds because the constructor accepts only a SentryPolicyEngine.
    return ((SentryPolicyEngine)authzPolicyEngine).hasOnlyColPrivileges();
  }
  
  public boolean hasOnlyServerPrivileges() {
    return ((SentryPolicyEngine)authzPolicyEngine).hasOnlyServerPrivileges();
  }
  
  
}
