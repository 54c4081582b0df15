package oracle.hadoop.sql.authz;

import java.util.Properties;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.sentry.SentryAuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.hadoop.conf.Configuration;

/**
 * Provider specific configuration information.
 */
public abstract class AuthzConf
{

  /**
    * Attribute for getting authorization providers.
  */
 public static final String AUTHZ_PROVIDER_PARAM =
   "bigdatasql.authz.provider";

  /**
   * Providers for Big Data SQL authorization.
   *
   */
  public static enum AUTHZ_PROVIDER
  {

    /**
     * Apache Sentry.
     */
    SENTRY(true), 
    /**
     * Default no authorization provider.
     */
    NONE(false);

    /**
     * Whether provider supports authorization.
     */
    private final boolean enabled;

    /**
     * Only SENTRY is constructed with enabled set to true.
     */
    AUTHZ_PROVIDER(boolean enabled)
    {
      this.enabled = enabled;
    }

    private boolean isEnabled()
    {
      return enabled;
    }
  };
  
  /**
   * Get new configuration instance with authorization configuration environment set up.
   * @return
   */
  public abstract AuthzConf getNewAuthzConf();
  
  /**
   * Get new authorization instance.
   * @param conf Used for staging from configuration.
   * @return
   * @exception JXADException Problem with Policy store.
   */
  public abstract AuthzCore.AuthzBinding getNewBinding(Configuration conf) throws JXADException;

  /**
   * Whether to skip authorization. Database specific.
   * @param db
   * @return
   */
  public boolean skipAuthz(Authorizables.AuthzDatabase db)
  {
    return false;
  }
  
  /**
   * A provider is mandatory, so isAuthzEnabled and getProvider never see null.
   */
  protected AuthzConf(AUTHZ_PROVIDER provider)
  {
    if (null == provider) {
      throw new IllegalArgumentException("no provider");
    }
    this.provider = provider;
  }

  /*
   * Provider specific configuration information.
   */
  private final AUTHZ_PROVIDER provider;
  
  public boolean isAuthzEnabled()
  {
    return provider.isEnabled();
  }
  
  /**
   * Provider for authorization.
   * @return NONE or SENTRY
   */
  public AUTHZ_PROVIDER getProvider()
  {
    return provider;
  }
  
  /**
   * Default provider for authorization.
   * @return
   */
  public static AUTHZ_PROVIDER getDefaultAuthzProvider()
  {
    return AUTHZ_PROVIDER.NONE;
  }
  

  /**
   * Derive provider name from authorization properties without validation.
   * @param authzProperties
   * @return
   */
  private static String getCanonicalProviderNameFromProps(Properties authzProperties)
  {
    // Null properties, a missing key or a blank value all resolve to NONE, so authorization stays
    // off unless a provider is named.
    if (null == authzProperties) {
      return AUTHZ_PROVIDER.NONE.name(); // no authz
    }

    // 1. get AUTHZ_PROVIDER_PARAM

    String propAuthzProvider =
        authzProperties.getProperty(AUTHZ_PROVIDER_PARAM, AUTHZ_PROVIDER.NONE.name());
    if (null == propAuthzProvider) {
      return AUTHZ_PROVIDER.NONE.name(); // no authz
    }
    // Surrounding whitespace is dropped, so " sentry " and "sentry" resolve the same way.
    propAuthzProvider = propAuthzProvider.trim();

    if (propAuthzProvider.isEmpty()) {
      return AUTHZ_PROVIDER.NONE.name(); // no authz
    } else {
      return propAuthzProvider;
    }
  }

  /**
   * Find requested authorization type from authorization properties and return provider type.
   * @param authzProperties
   * @return Provider type: NONE, SENTRY.
   * @throws JXADException only provider type unsupported
   */
  private static AUTHZ_PROVIDER getAuthzProvider(Properties authzProperties) throws JXADException
  {

    if (null == authzProperties) {
      return AUTHZ_PROVIDER.NONE; // no authz
    }

    String propCanonicalProviderName = getCanonicalProviderNameFromProps(authzProperties);
    AUTHZ_PROVIDER authzProvider;

    try {
      // Matching ignores case, so "sentry" selects SENTRY; any other unknown name fails with
      // JXADException rather than falling back to NONE.
      authzProvider = AUTHZ_PROVIDER.valueOf(propCanonicalProviderName.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new JXADException(JXADException.CODE.INTERNAL, HSqlMessage.MSG.INTERNAL, "unsupported "
          + AUTHZ_PROVIDER_PARAM + " " + propCanonicalProviderName);
    }

    return authzProvider;
  }

  /**
   * Get new configuration environment for authorization information.
   * @param authznProperties Server requested authorization properties.
   * @return
   * @throws JXADException Property problems or authz backend problems.
   */
  public static AuthzConf getNewAuthzProviderConfiguration(Properties authznProperties)
      throws JXADException
  {
    AuthzConf authzConf;
    // Sentry configuration is validated right away, so a missing sentry-site.xml or an unreachable
    // Sentry service fails here rather than at the first query.
    switch (getAuthzProvider(authznProperties)) {
    case SENTRY:
      SentryAuthzConf sentryAuthzConf = new SentryAuthzConf();
      sentryAuthzConf.validate();
      authzConf = sentryAuthzConf;
      break;
    case NONE:
    default:
      authzConf = new DefaultAuthzConf();
    }
    return authzConf;
  }
  
  /**
   * If null, create default; otherwise create new configuration from the given one.
   * @param copyConf 
   * @return
   */
  public static AuthzConf getNewAuthzProviderConfiguration(AuthzConf copyConf)
  {
    // A null source yields a default configuration with authorization disabled.
    return null != copyConf ? copyConf.getNewAuthzConf() : new DefaultAuthzConf();
  }
  
  public static class DefaultAuthzConf extends AuthzConf {

    public DefaultAuthzConf()
    {
      super(AuthzConf.getDefaultAuthzProvider());
    }

    /**
     * With no provider there is nothing to bind to, so this always throws.
     */
    @Override
    public AuthzCore.AuthzBinding getNewBinding(Configuration conf) throws JXADException
    {
       throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.INTERNAL, "default authz does not support binding");
    }

    @Override
    public AuthzConf getNewAuthzConf()
    {
      return new DefaultAuthzConf();
    }
  }
}
