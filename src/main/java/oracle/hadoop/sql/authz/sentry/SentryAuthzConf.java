/*
 * Builds the Sentry authorization setup. It loads sentry-site.xml from the classpath into a
 * Configuration without Hadoop defaults, records the Hive server scope there, and decomposes the
 * HDFS sync path prefixes. validate reports configuration gaps in debug logs and then probes the
 * Sentry service. getNewBinding chains a backend, policy engine and binding around this
 * configuration. The site file URL is resolved once at class load and shared by every instance.
 */
package oracle.hadoop.sql.authz.sentry;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.Authorizables;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.authz.AuthzCore;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.sentry.binding.hive.conf.HiveAuthzConf;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryServiceClientFactory;

/**
 * Authorization configuration for providers that allow Oracle Hadoop clients to
 * query external table data.
 * 
 */
public final class SentryAuthzConf extends AuthzConf
{

  private static final Log LOG = LogFactory.getLog(SentryAuthzConf.class);

  /**
   * Attempts to create a Sentry client before giving up.
   */
  private static final int SENTRY_RETRIES = 5;
  
  public static final String SENTRY_HIVE_SERVER =
      HiveAuthzConf.AuthzConfVars.AUTHZ_SERVER_NAME.getVar();

  public static final String SENTRY_AUTHZ_SITE_FILE = "sentry-site.xml";

  public static final String SENTRY_HIVE_SERVER_DEFAULT = "";

  private final Configuration sentryConf;

  /**
   * The context class loader is tried first, so a resource visible to the calling thread is found;
   * the class's own loader is the fallback when the thread has none. A null result is not an error
   * here; the no-argument constructor reports it.
   */
  static
  {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    if (classLoader == null) {
      classLoader = SentryAuthzConf.class.getClassLoader();
    }
    sentrySiteURL = classLoader.getResource(SENTRY_AUTHZ_SITE_FILE);
  }

  /**
   * Copy constructor; copies the Sentry configuration and shares the sync prefixes.
   * 
   * @param sentryAuthzConf
   */
  public SentryAuthzConf(SentryAuthzConf sentryAuthzConf)
  {
    super(AUTHZ_PROVIDER.SENTRY);
    Configuration loadedSentryConf = sentryAuthzConf.getSentryConf();
    // The configuration is copied, so later set calls on this instance leave the source untouched.
    // The HdfsSyncPrefixes object is shared, and its prefix list cannot be modified.
    sentryConf = new Configuration(loadedSentryConf);
    hdfsSyncPrefixes = sentryAuthzConf.getSentrySyncPrefixes();
  }

  /**
   * Configuration loaded from sentry-site.xml on the classpath.
   */
  public SentryAuthzConf() throws JXADException
  {
    super(AUTHZ_PROVIDER.SENTRY);
    URL url = sentrySiteURL;
    if (null == url) {
      throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.INTERNAL,
          SENTRY_AUTHZ_SITE_FILE + " is null ");
    }

    // Prevent missing file exception; may happen if sentry-site.xml removed
    try {
      // url.toURI only maps to a File for file: URLs; a resource packed inside a jar is read as
      // it is.
      File file = "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
      // A file: URL whose target was deleted or is a directory is rejected here with a clear
      // message.
      if (null != file && (!file.exists() || !file.isFile())) {
        throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.INTERNAL,
            SENTRY_AUTHZ_SITE_FILE + " does not exist");
      }
    } catch (URISyntaxException e) {
      throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
          e.getMessage());
    }
    // Passing false keeps Hadoop's default resources out, so only entries from sentry-site.xml are
    // present.
    sentryConf = new Configuration(false);
    sentryConf.addResource(url);

    // Writing the resolved value back makes the scope key explicitly set from here on. When the
    // site file omits the key, SENTRY_HIVE_SERVER_DEFAULT is written.
    String serverScope = getServerScope(sentryConf);

    // Hive uses only scope
    sentryConf.set(SENTRY_HIVE_SERVER, serverScope);

    // This throws JXADException if prefixes are configured but the default filesystem cannot be
    // obtained.
    hdfsSyncPrefixes = new HdfsSyncPrefixes(sentryConf);

    if (LOG.isDebugEnabled()) {
      LOG.debug("sentry sync prefixes found=" + (false == hdfsSyncPrefixes.isEmpty()));
    }
  }
  
  public Configuration getSentryConf() 
  {
    return sentryConf;
  }

  /**
   * use only in test case.
   * 
   * @param sentryConf
   * @throws JXADException
   */
  @VisibleForTesting
  public SentryAuthzConf(Configuration sentryConf) throws JXADException
  {
    super(AUTHZ_PROVIDER.SENTRY);
    if (null == sentryConf) {
      throw new IllegalArgumentException("null sentry onf");
    }
    this.sentryConf = sentryConf;

    // Unlike the no-argument constructor, this one uses the caller's configuration as given and
    // does not set the server scope.
    hdfsSyncPrefixes = new HdfsSyncPrefixes(sentryConf);
  }

  private final HdfsSyncPrefixes hdfsSyncPrefixes;
  
  public HdfsSyncPrefixes getSentrySyncPrefixes()
  {
    return hdfsSyncPrefixes;
  }

  private static final URL sentrySiteURL;

  public static String getServerScope(Configuration conf)
  {
    if (null == conf) {
      throw new IllegalArgumentException("null conf");
    }
    return conf.get(SentryAuthzConf.SENTRY_HIVE_SERVER, SENTRY_HIVE_SERVER_DEFAULT);
  }

  private static void verifySentryClient(Configuration conf) throws JXADException
  {

    int attempt;

    Exception ex = null;

    // The loop makes up to SENTRY_RETRIES (5) attempts with no pause between them. Each client
    // serves only as a connectivity probe, and closing is attempted in finally, with any close
    // failure ignored. For example, if attempts 0 and 1 fail and attempt 2 succeeds, ex is reset
    // to null and the loop stops after three tries. If all five fail, ex holds the last failure
    // and the method throws.
    for (attempt = 0; attempt < SENTRY_RETRIES; ++attempt) {
      SentryPolicyServiceClient client = null;
      try {
        client = SentryServiceClientFactory.create(conf);
        ex = null;
        break; // success so no more attempts
      } catch (Exception e) {
        LOG.debug("SentryServiceClient attempt " + attempt, e);
        ex = e;
      } finally {
        try {
          client.close();
        } catch (Exception e) {
          // close failure does not affect the check
        }
      }
    }
    if (null != ex) {
      throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.INTERNAL,
          " Cannot connect to Sentry");
    }
  }

  public void validate() throws JXADException
  {
    if (null == sentryConf) {
      throw new IllegalArgumentException("null sentry conf");
    }

    // The key scan below only produces diagnostics, so it runs only with debug logging on. Missing
    // settings are logged, never rejected. The connection probe at the end runs in every case.
    if (LOG.isDebugEnabled()) {

      String kerberosPrincipal = null;
      boolean configuredForKerberos = false;

      boolean hasRpcAddress = false;
      boolean hasRpcPort = false;

      Iterator<Map.Entry<String, String>> iterator = sentryConf.iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        String key = entry.getKey();
        String value = entry.getValue();
        if (null == key || null == value) {
          continue;
        }
        switch (key) {
        case "sentry.service.client.server.rpc-address":
          hasRpcAddress = true;
          break;
        case "sentry.service.client.server.rpc-port":
          hasRpcPort = true;
          break;
        case "sentry.service.security.mode":
          if ("kerberos".equalsIgnoreCase(value)) {
            configuredForKerberos = true;
          }
          break;
        case "sentry.service.server.principal":
          kerberosPrincipal = value;
          break;
        default:
        }
      }

      if (configuredForKerberos && null == kerberosPrincipal) {
        LOG.debug(SENTRY_AUTHZ_SITE_FILE + " does not have kerberos principal");
      }

      // This reports a mismatch between Hadoop's security setting and the Sentry security mode.
      if (UserGroupInformation.isSecurityEnabled()
          && (configuredForKerberos == false)) {
        LOG.debug(SENTRY_AUTHZ_SITE_FILE + " does not have kerberos but UserGroupInformation security is set");
      }

      if (!hasRpcAddress) {
        LOG.debug(SENTRY_AUTHZ_SITE_FILE + " does not have rpc-address");
      }

      if (!hasRpcPort) {
        LOG.debug(SENTRY_AUTHZ_SITE_FILE + " does not have rpc-port");
      }
    }

    verifySentryClient(sentryConf);
  }

  @Override
  public boolean skipAuthz(Authorizables.AuthzDatabase db)
  {
    if (null == sentryConf) {
      return false;
    }
    // Only the database named exactly "default" can be skipped, and only when the
    // restrict-default-db value is "false" in any letter case. For example, "FALSE" skips the
    // check, while "true" or an unset key keeps it.
    if ("default".equals(db.getDatabaseName())) {
      // if accessRestrictDefaultDb is false, skip authorization for default db
      if ("false".equalsIgnoreCase(
          sentryConf.get(HiveAuthzConf.AuthzConfVars.AUTHZ_RESTRICT_DEFAULT_DB.getVar()))) {
        LOG.debug("skip privilege checks on default db");
        return true;
      }
    }
   return false;
  }

  @Override
  public AuthzCore.AuthzBinding getNewBinding(Configuration conf) throws JXADException
  {
    if (null == conf) {
      throw new IllegalArgumentException("null conf");
    }

    // Each call builds a fresh backend, engine and binding. All three share this configuration
    // object and the caller's conf. The backend is handed to the engine, and the binding delegates
    // to the engine.
    return new SentryAuthzBinding(conf, this, new SentryPolicyEngine(conf, this,
        new SentryProviderBackend(conf, this)));
  }

  @Override
  public AuthzConf getNewAuthzConf()
  {
    // The Sentry configuration is duplicated, but the site file is not reread and no new
    // connection probe is made.
    return new SentryAuthzConf(this);
  }
  
  /**
   * Whether binding should no-op FetchProxy callbacks.
   */
  private boolean bypassFetchProxy = false;
  
  public boolean isBypassFetchProxy()
  {
    return bypassFetchProxy;
  }

  /**
   * Set to true to no-op FetchProxy callbacks.
   * @param bypassFetchProxy
   */
  public void setBypassFetchProxy(boolean bypassFetchProxy)
  {
    this.bypassFetchProxy = bypassFetchProxy;
  }

  public boolean hasSentrySyncPrefixes()
  {
    // This returns true when at least one non-blank prefix was configured. In the matchAll case
    // the list still holds that single empty prefix array, so the result is also true.
    return !hdfsSyncPrefixes.isEmpty();
  }
}
