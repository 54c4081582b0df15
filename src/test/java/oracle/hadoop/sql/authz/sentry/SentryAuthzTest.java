package oracle.hadoop.sql.authz.sentry;

import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import oracle.hadoop.sql.JXADDescribe;
import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.TestEnv;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.hadoop.conf.Configuration;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryService;
import org.apache.sentry.service.thrift.SentryServiceClientFactory;
import org.apache.sentry.service.thrift.ServiceConstants.ServerConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Describe of a Hive table with Sentry authorization on: the real Sentry service on the loopback
 * with its own Derby store, roles and grants made through its client, the client settings in
 * src/test/resources/sentry-site.xml, users and groups in core-site.xml. Users: alice (SELECT on the
 * table), dave (ALL on the server), bob (SELECT on both columns), erin (SELECT on id only), carol
 * (nothing).
 */
public class SentryAuthzTest
{
  private static final String ADMIN = "admin1";
  private static SentryService service;
  private static Properties clusterProperties;
  private static SentryAuthzConf authz;

  @BeforeClass
  public static void startSentry() throws Exception
  {
    TestEnv.provider();   // config folder, metastore (and DataNucleus set up for Java 17)
    File dir = TestEnv.newDir("sentry");
    // Local group mapping: admin1 is in group admin, which ADMIN_GROUPS makes Sentry's admin group
    // for role and grant calls.
    File groups = TestEnv.writeFile(dir, "groups.ini", "[users]", ADMIN + " = admin");
    Configuration conf = new Configuration(false);
    conf.set(ServerConfig.SECURITY_MODE, ServerConfig.SECURITY_MODE_NONE);
    conf.set(ServerConfig.RPC_ADDRESS, "127.0.0.1");
    conf.set(ServerConfig.RPC_PORT, "0");
    conf.set(ServerConfig.ADMIN_GROUPS, "admin");
    conf.set(ServerConfig.SENTRY_STORE_JDBC_URL,
             "jdbc:derby:;databaseName=" + new File(dir, "store") + ";create=true");
    conf.set(ServerConfig.SENTRY_STORE_JDBC_PASS, "sentry");
    // The Derby store is created fresh, so there is no schema version to check.
    conf.set(ServerConfig.SENTRY_VERIFY_SCHEM_VERSION, "false");
    conf.set(ServerConfig.SENTRY_STORE_GROUP_MAPPING, ServerConfig.SENTRY_STORE_LOCAL_GROUP_MAPPING);
    conf.set(ServerConfig.SENTRY_STORE_GROUP_MAPPING_RESOURCE, groups.getPath());
    service = new SentryService(conf);
    service.start();
    // Waits at most 600 x 100 ms, 60 seconds, for the service to run; it does not fail here if it
    // never does.
    for (int i = 0; i < 600 && !service.isRunning(); i++)
      Thread.sleep(100);
    // Port 0 let the service pick a free port; its actual port is published before the client
    // configuration is built.
    System.setProperty("sentry.test.port", Integer.toString(service.getAddress().getPort()));

    // the cluster properties as the provider loads them, with Sentry as authorization provider
    clusterProperties = TestEnv.clusterProperties();
    // Set before the configuration is built, so the provider comes back as a SentryAuthzConf.
    clusterProperties.setProperty(AuthzConf.AUTHZ_PROVIDER_PARAM, "sentry");
    authz = (SentryAuthzConf) AuthzConf.getNewAuthzProviderConfiguration(clusterProperties);

    SentryPolicyServiceClient client = SentryServiceClientFactory.create(authz.getSentryConf());
    try
    {
      // Roles are named as the groups: readers get the table, admins the server, colreaders both
      // columns, idreaders only id.
      grant(client, "readers").grantTablePrivilege(ADMIN, "readers", "server1", "sentrydb", "items", "select");
      grant(client, "admins").grantServerPrivilege(ADMIN, "admins", "server1", "*");
      grant(client, "colreaders").grantColumnPrivilege(ADMIN, "colreaders", "server1", "sentrydb", "items", "id", "select");
      // The colreaders role already exists, so the second column grant goes to the client
      // directly.
      client.grantColumnPrivilege(ADMIN, "colreaders", "server1", "sentrydb", "items", "name", "select");
      grant(client, "idreaders").grantColumnPrivilege(ADMIN, "idreaders", "server1", "sentrydb", "items", "id", "select");
    }
    finally
    {
      client.close();
    }
    // The same table in sentrydb and default, for the default database test.
    for (String db : new String[] {"sentrydb", "default"})
      TestEnv.createTable(db, "items", cols("id", "int", "name", "string"), null, TestEnv.TEXT,
                          loc(TestEnv.newDir(db + "_items")), null, null);
  }

  /** Makes a role named as the group and gives it to the group. */
  private static SentryPolicyServiceClient grant(SentryPolicyServiceClient client, String group)
    throws Exception
  {
    // The role must exist before it is given to the group.
    client.createRole(ADMIN, group);
    client.grantRoleToGroup(ADMIN, group, group);
    return client;
  }

  @AfterClass
  public static void stopSentry() throws Exception
  {
    // service is still null if construction failed.
    if (null != service)
      service.stop();
  }

  /** Describes the table for the user; returns whether fetch is to bypass the proxy user. */
  private static boolean describe(SentryAuthzConf conf, String table, String user) throws Throwable
  {
    JXADDescribe d = JXADDescribe.open(clusterProperties, "sentry", TestEnv.xaddoc(
        "/xaddoc/hive_sentry.xml", "@TABLE@", table, "@USER@", user), null, conf);
    try
    {
      // Read before close.
      return d.isBypassDoAs();
    }
    finally
    {
      d.close();
    }
  }

  private static void assertRefused(SentryAuthzConf conf, String table, String user,
                                    HSqlMessage.MSG msg, Object... args) throws Throwable
  {
    try
    {
      describe(conf, table, user);
      fail(user + " described " + table);
    }
    catch (JXADException e)
    {
      // Both the privilege code and the exact message text are checked.
      assertEquals(JXADException.CODE.PRIVILEGE, e.getCode());
      assertEquals(HSqlMessage.getString(msg, args), e.getMessage());
    }
  }

  @Test
  public void tableServerOrEveryColumnGrantPasses() throws Throwable
  {
    // with sync prefixes, only server or only column grants let describe and fetch skip the proxy
    assertFalse(describe(authz, "sentrydb.items", "alice"));
    assertTrue(describe(authz, "sentrydb.items", "dave"));
    assertTrue(describe(authz, "sentrydb.items", "bob"));
  }

  @Test
  public void missingGrantsRefused() throws Throwable
  {
    // erin is refused on name, the column idreaders lacks; the message gives it in upper and lower
    // case.
    assertRefused(authz, "sentrydb.items", "erin", HSqlMessage.MSG.SENTRY_COL_PRIV,
                  "erin", "SENTRY_EXT", "NAME", "server1", "sentrydb", "items", "name");
    assertRefused(authz, "sentrydb.items", "carol", HSqlMessage.MSG.SENTRY_TBL_PRIV,
                  "carol", "SENTRY_EXT", "server1", "sentrydb", "items");
  }

  @Test
  public void defaultDatabaseSkippedUnlessRestricted() throws Throwable
  {
    // carol has no grants, yet the default database is not checked.
    assertFalse(describe(authz, "default.items", "carol"));
    SentryAuthzConf restricted = new SentryAuthzConf(authz);
    // The restriction is set only on the configuration built from authz; other tests use authz.
    restricted.getSentryConf().set("sentry.hive.restrict.defaultDB", "true");
    assertRefused(restricted, "default.items", "carol", HSqlMessage.MSG.SENTRY_TBL_PRIV,
                  "carol", "SENTRY_EXT", "server1", "default", "items");
  }
}
