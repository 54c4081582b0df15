package oracle.hadoop.sql.authz;

import java.util.List;

import oracle.hadoop.sql.JXADException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 * Core objects required for authorization.
 */
public class AuthzCore
{

  /**
   * Holder for nested types only; never instantiated.
   */
  private AuthzCore()
  {}

  /**
   * Binds modules of authorization system. 
   */
  public static abstract class AuthzBinding extends Configured
  {

    protected final AuthzPolicyEngine authzPolicyEngine;

    /**
     * The engine may be null here; subclasses are expected to check it.
     */
    protected AuthzBinding(Configuration conf, AuthzPolicyEngine authzPolicyEngine)
    {
      super(conf);
      this.authzPolicyEngine = authzPolicyEngine;
    }

    /**
     * User requests external table access on database and table.
     * @param user End connect user.
     * @param db Authorizing on database.
     * @param tb Authorizing on table.
     * @param hiveColumns Hive map to Oracle columns needed for authorization checks.
     * @throws JXADException If no privileges or backend problems.
     */
    public abstract void checkPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
        Authorizables.AuthzTable tb, List<Authorizables.AuthzColumn> hiveColumns) throws JXADException;
  }

  /**
   * Get privileges.
   */
  public static abstract class AuthzProviderBackend extends Configured
  {

    protected AuthzProviderBackend(Configuration conf)
    {
      super(conf);
    }

    /**
     * User requests external table access on database and table.
     * @param user End connect user.
     * @param db Authorizing on database.
     * @param tb Authorizing on table.
     * @return Table privileges and column specific privileges.
     * @throws JXADException If connection problems.
     */
    public abstract AuthzPrivileges getPrivileges(Authorizables.AuthzUser user,
        Authorizables.AuthzDatabase db, Authorizables.AuthzTable tb)
        throws JXADException;
  }

  /**
   * Main authorization policy checking.
   */
  public static abstract class AuthzPolicyEngine extends Configured
  {

    protected final AuthzProviderBackend providerBackend;

    protected AuthzPolicyEngine(Configuration conf, AuthzProviderBackend backend)
    {
      super(conf);
      this.providerBackend = backend;
    }

    /**
     * User requests external table access on database and table.
     * @param user End connect user.
     * @param db Authorizing on database.
     * @param tb Authorizing on table.
     * @param hiveColumns Hive map to Oracle columns needed for authorization checks.
     * @throws JXADException If no privileges or backend problems.
     */
    public abstract void checkPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
        Authorizables.AuthzTable tb, List<Authorizables.AuthzColumn> hiveColumns) throws JXADException;
  }
}
