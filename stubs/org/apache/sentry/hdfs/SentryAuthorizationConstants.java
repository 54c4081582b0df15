/*
 * Stand-in for Apache Sentry's org.apache.sentry.hdfs.SentryAuthorizationConstants
 * (sentry-hdfs-common is not served by any registry). Only the constant this project reads:
 * no HDFS sync path prefixes unless configured.
 */
package org.apache.sentry.hdfs;

public final class SentryAuthorizationConstants
{
  private SentryAuthorizationConstants()
  {}

  public static final String[] HDFS_PATH_PREFIXES_DEFAULT = new String[0];
}
