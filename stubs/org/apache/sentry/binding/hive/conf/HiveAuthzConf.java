/*
 * Stand-in for Apache Sentry's org.apache.sentry.binding.hive.conf.HiveAuthzConf
 * (sentry-binding-hive is not served by any registry). Only the setting names this project reads.
 */
package org.apache.sentry.binding.hive.conf;

/**
 * Unlike Sentry's class, which is a Hadoop Configuration, this one holds no settings.
 */
public class HiveAuthzConf
{
  public static enum AuthzConfVars
  {
    AUTHZ_SERVER_NAME("sentry.hive.server"),
    AUTHZ_RESTRICT_DEFAULT_DB("sentry.hive.restrict.defaultDB");

    private final String varName;

    AuthzConfVars(String varName)
    {
      this.varName = varName;
    }

    public String getVar()
    {
      return varName;
    }
  }
}
