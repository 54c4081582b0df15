/*
 * Value holders for the user, database, table and column that an authorization check names. Each
 * constructor rejects a null or empty name with IllegalArgumentException, so every instance
 * carries non-empty names. The fields are final, so an instance never changes after construction.
 * Tables and columns each pair an Oracle-side name with a Hive-side name.
 */
package oracle.hadoop.sql.authz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Objects with authorizable properties. Objects within (AuthzBinding) operate on these objects.
 */
public final class Authorizables
{

  /**
   * The class is never instantiated; it only groups the nested types.
   */
  private Authorizables()
  {}
  
  public static final class AuthzUser {

    private static final Log LOG = LogFactory.getLog(AuthzUser.class);

    final String user;
    
    public String getUserName() {
      return user;
    }
    
    public AuthzUser(String connectUser) {
      if (null == connectUser || connectUser.isEmpty()) {
        throw new IllegalArgumentException("no authz user");
      }
      this.user = connectUser;
    }
  };

  public static final class AuthzDatabase
  {
    
    final String dbName;

    public AuthzDatabase(String authzDatabase)
    {
      if (null == authzDatabase || authzDatabase.isEmpty()) {
        throw new IllegalArgumentException("no authz database");
      }
      this.dbName = authzDatabase;
    }
    
    public String getDatabaseName() {
      return dbName;
    }

  };

  public static final class AuthzTable
  {
    
    /**
     * Table name in Hive.
     */
    final String hiveTableName;
    
    /**
     * Table name in Oracle 
     */
    final String oracleTableName;

    /**
     * Arguments come Oracle name first, Hive name second. Swapping them at a call site still
     * passes both checks, so the wrong names get paired without any error.
     */
    public AuthzTable(String oracleTable, String hiveTable)
    {
      if (null == oracleTable || oracleTable.isEmpty()) {
        throw new IllegalArgumentException("oracle authz table null or empty");
      }
      if (null == hiveTable || hiveTable.isEmpty()) {
        throw new IllegalArgumentException("hive authz table null or empty");
      }
      this.hiveTableName = hiveTable;
      this.oracleTableName = oracleTable;
    }

    /**
     * Returns the Hive name; the Oracle name comes from getOracleTableName.
     */
    public String getTableName() {
      return hiveTableName;
    }
    
    public String getOracleTableName() {
      return oracleTableName;
    }
  };

  /**
   * External Hive table column with mapped Oracle column name. 
   */
  public static final class AuthzColumn
  {
    
    /**
     * Mapped Oracle column name.
     */
    private final String colName;
    
    /**
     * Hive external table column name.
     */
    private final String fieldName;

    /**
     * Arguments follow the same Oracle-then-Hive order as AuthzTable. Each name is checked on its
     * own, so the message tells which side was null or empty.
     */
    public AuthzColumn(String oracleColumn, String hiveColumn)
    {
      if (null == oracleColumn || oracleColumn.isEmpty()) {
        throw new IllegalArgumentException("oracle authz column null or empty");
      }
      if (null == hiveColumn || hiveColumn.isEmpty()) {
        throw new IllegalArgumentException("hive authz column null or empty");
      }
      this.colName = oracleColumn;
      this.fieldName = hiveColumn;
    }

    public String getColName()
    {
      return colName;
    }

    public String getFieldName()
    {
      return fieldName;
    }
  }
}
