package oracle.hadoop.sql.authz;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Result object of AuthzProviderBackend.getPrivileges. Will have privileges if initialized
 * from provider backend.
 */
public class AuthzPrivileges
{
  
  private static final Log LOG = LogFactory.getLog(AuthzPrivileges.class);
  
  protected final Authorizables.AuthzUser user;
  protected final Authorizables.AuthzDatabase db;
  protected final Authorizables.AuthzTable tb;
  
  final Set<String> privCols;

  /**
   * Default initialize with NO privileges. Privileged if repository has privileges on these authzables.
   * @param user Processing user
   * @param db Authz database
   * @param tb Authz table
   */
  protected AuthzPrivileges(Authorizables.AuthzUser user, Authorizables.AuthzDatabase db,
      Authorizables.AuthzTable tb)
  {
    this.user = user;
    this.db = db;
    this.tb = tb;
    this.privCols = new HashSet<>();
  }
  
  /**
   * Protected privileges hold data to help make quick decision on whether a query can be optimized
   * to skip some authorization.
   */
  protected static class AuthzPrivilege
  {
    
  }
  
  /**
   * The base class never reports table privileges; subclasses override this.
   */
  public boolean hasTablePrivileges() {
    return false;
  }
  
  /**
   * @return NO table or column specific privileges.
   */
  public boolean hasNoPrivileges() {
    return true;
  }

  /**
   * Column specific privileges.
   * @param colName
   * @return TRUE if column privileged for this user
   */
  public boolean isPrivileged( String colName)
  {
    // Exact, case-sensitive match against the names passed to addColumn.
    return privCols.contains(colName);
  }
  
  /**
   * Grant column privileges for this table and user because of matching repository column.
   * @param colName
   */
  public void addColumn(String colName)
  {
    privCols.add(colName);
  }
}
