/*
 * Builds a process-wide provider from a directory of cluster properties files and uses it to open
 * reader and describe objects for XML request documents. getProvider must run first: it checks the
 * requested version, merges bigdata.properties with an optional per-cluster file, and checks HDFS
 * encryption settings before creating the single instance. Each open call then receives its own
 * copy of the merged properties and a session ID with a counter suffix. The impersonation settings
 * and cluster host list are read once, when the instance is built. Static helpers route log
 * messages from native code and print runtime, jar and native-library diagnostics, which main also
 * exposes.
 */
package oracle.hadoop.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.utils.HdfsUtils;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.OpensslCipher;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.io.compress.Lz4Codec;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.io.compress.bzip2.Bzip2Factory;
import org.apache.hadoop.io.compress.zlib.ZlibFactory;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.NativeCodeLoader;

public final class JXADProvider {
  //---------------------------------------------------------------------------
  static private final String SUPPORTED_VERSIONS[] = {
    "4.0.0",
    "3.1.0",
    "3.0.0",
    "1.1.0"
  };
  
  /**
   * The first entry of SUPPORTED_VERSIONS is the current one, so the list must be kept newest
   * first.
   */
  final static public String CURRENT_VERSION = SUPPORTED_VERSIONS[0];
  
  private final String bigdataConfigDir;
  private final String clusterName;
  /**
   * This is the version passed to getProvider, already checked against SUPPORTED_VERSIONS.
   */
  final String version;
  private final Properties clusterProperties;

  private static final String BIGDATA_PROPERTIES_FILENAME = "bigdata.properties";
  private static final String BIGDATA_HOSTS = "bigdata.hosts";
  public static final String IMPERSONATION_ENABLED = "impersonation.enabled";
  public static final String IMPERSONATION_BLACKLIST = "impersonation.blacklist";
  
  /**
   * This field is filled lazily by getClusterHosts, which the constructor calls, so it is set once
   * construction finishes.
   */
  private ClusterHosts clusterHosts;
  
  private final boolean impersonationEnabled;
  /**
   * This set is null when impersonation is disabled; canImpersonateUser checks
   * impersonationEnabled before reading it.
   */
  private final Set<String> impersonationBlacklist;

  // Setup by getProvider()
  private AuthzConf authzConf = null;
  
  private final static String INFO_SWITCH = "-info";

  //---------------------------------------------------------------------------
  private JXADProvider(String bigdataConfigDir,
                       String clusterName,
                       String version,
                       Properties clusterProperties,
                       AuthzConf authzConf) {
    this.bigdataConfigDir = bigdataConfigDir;
    this.clusterName = clusterName;
    this.version = version;
    this.clusterProperties = clusterProperties;
    this.authzConf = authzConf;
    // The impersonation setting is looked up case-insensitively in the merged cluster properties.
    this.impersonationEnabled = 
      XadUtils.caseInsensitiveGetBoolean(clusterProperties, 
                                         IMPERSONATION_ENABLED, 
                                         true,
                                         true);
    if (this.impersonationEnabled)
      this.impersonationBlacklist = getImpersonationBlacklist(clusterProperties);
    else
      this.impersonationBlacklist = null;
    
    // The host list is loaded eagerly so that openJXADDescribe can pass clusterHosts directly
    // instead of calling the lazy getter.
    getClusterHosts();
  }
  
  public static final void main(String args[]) {
    // Only a single argument equal to -info, in any letter case, prints diagnostics; anything else
    // prints usage. The version is passed as null, so the output shows "Version: null".
    if (null != args && 1 ==  args.length && INFO_SWITCH.equalsIgnoreCase(args[0]))
      printInfo(null, true);
    else
      System.err.println("Usage: java " + JXADProvider.class.getName() + " " + INFO_SWITCH);
  }
  
  public String getClusterName() {
    return clusterName;
  }
  
  //---------------------------------------------------------------------------
  public static synchronized String[] getVersions() {
    // A copy is returned so callers cannot reorder or overwrite the list that CURRENT_VERSION and
    // isSupportedVersion rely on.
    return SUPPORTED_VERSIONS.clone();
  }
  
  //---------------------------------------------------------------------------
  private static boolean isSupportedVersion(String version) {
    // Versions must match exactly, so "3.0" or " 3.0.0" is rejected.
    for (String v : SUPPORTED_VERSIONS)
      if (v.equals(version))
        return true;
    return false;
  }
  
  //---------------------------------------------------------------------------
  private static JXADProvider INSTANCE = null;
  
  /**
   * Get singleton JXADProvider object.
   * 
   * @param bigdataConfigDir Directory with cluster properties files
   * @param clusterName Cluster name. If <code>null</code>, use default value
   * specified in {@value BIGDATA_PROPERTIES_FILENAME} file
   * @param version JXADProvider implementation version to use
   * @return singleton JXADProvider object
   * @throws JXADException if {@code version} is not supported
   */
  public static synchronized JXADProvider getProvider(String bigdataConfigDir,
                                                      String clusterName,
                                                      String version)
    throws Throwable {
    // Every failure is logged. A JXADException is rethrown unchanged, and any other Throwable is
    // wrapped in a plain Exception whose message is prefixed with "Error initializing
    // JXADProvider".
    try {
      if (null == bigdataConfigDir)
        throw new NullPointerException("bigdataConfigDir is null");
      if (bigdataConfigDir.isEmpty())
        throw new NullPointerException("bigdataConfigDir is empty");
      if (!isSupportedVersion(version))
        throw new JXADException(JXADException.CODE.INTERNAL, 
                                HSqlMessage.MSG.INTERNAL, 
                                "Requested JXADProvider version \"" + version + "\" is not supported");

      // A context class loader is supplied only when the calling thread has none, which can happen
      // on a thread attached from native code.
      if (null == Thread.currentThread().getContextClassLoader())
        Thread.currentThread().setContextClassLoader(JXADProvider.class.getClassLoader());
      if (null == INSTANCE) {
        // Diagnostics go to the log only on the first successful creation path. A failed attempt
        // still prints them again on the next try, because INSTANCE remains null.
        printInfo(version, false);
        File f = new File(bigdataConfigDir, BIGDATA_PROPERTIES_FILENAME);
        Properties clusterProperties = loadProperties(f);
        if (LOG.isInfoEnabled())
          LOG.info("general cluster properties loaded from " + f.getPath());
        // If clusterName is null or empty, bigdata.cluster.default is used. For example,
        // default=c1 makes the code load c1.properties, and putAll lets its values override the
        // general ones.
        final String defaultedClusterName =
          MiscUtils.isNullOrEmpty(clusterName) ?
          clusterProperties.getProperty("bigdata.cluster.default") :
          clusterName;
        // A missing cluster name only produces a warning, and the provider is built from
        // bigdata.properties alone.
        if (MiscUtils.isNullOrEmpty(defaultedClusterName)) {
          LOG.warn("clusterName is null or empty");
        } else {
          f = new File(bigdataConfigDir, defaultedClusterName + ".properties");
          // The per-cluster file is optional, whereas a missing bigdata.properties fails
          // loadProperties.
          if (f.exists()) {
            clusterProperties.putAll(loadProperties(f));
            if (LOG.isInfoEnabled())
              LOG.info("specific cluster properties loaded from " + f.getPath());
          }
        }
        //---
        validateDefaultFS();
        
        // INSTANCE is assigned only after loading and HDFS validation succeed, so any failure
        // leaves it null and the next call retries from scratch. The raw clusterName argument, not
        // the defaulted name, is stored for later comparisons.
        INSTANCE = new JXADProvider(bigdataConfigDir, 
                                    clusterName,
                                    version,
                                    clusterProperties,
                                    AuthzConf.getNewAuthzProviderConfiguration(clusterProperties));
      } else {
        // Later calls must name the same directory and cluster. Null and empty cluster names count
        // as equal, so a first call with null and a second with "" both succeed.
        if (!INSTANCE.bigdataConfigDir.equals(bigdataConfigDir) ||
            !equals(clusterName, INSTANCE.clusterName))
          throw new IllegalArgumentException("Cannot change cluster in the same session"); // TODO:NLS
      }
      
      return INSTANCE;
    }
    catch(Throwable t) {
      LOG.error("Error initializing JXADProvider", t); // TODO:NLS
      if (t instanceof JXADException)
        throw t;
      throw new Exception("Error initializing JXADProvider: " + t.getMessage(), t); // TODO:NLS
    }
  }

  //---------------------------------------------------------------------------
  /**
   * Load properties from the given file
   * 
   * @param f properties file
   * @return Properties object
   * @throws IOException if the file cannot be read
   */
  private static Properties loadProperties(File f) 
    throws IOException {
    // A missing file throws FileNotFoundException, an IOException, which getProvider wraps in its
    // generic Exception.
    Properties p = new Properties();
    try (FileInputStream fis = new FileInputStream(f)) {
      p.load(fis);
    }
    return p;
  }
  
  //---------------------------------------------------------------------------
  private static boolean equals(String a, String b) {
    // This treats null and "" as equal to each other and to nothing else. Otherwise it compares
    // the strings case-sensitively.
    return MiscUtils.isNullOrEmpty(a) ? 
      MiscUtils.isNullOrEmpty(b) :
      a.equals(b);
  }
  
  //---------------------------------------------------------------------------
  private Properties getClusterProperties() {
    // Each reader or describe object gets its own Properties copy, so changes it makes do not
    // reach the shared configuration or other sessions.
    return (Properties)clusterProperties.clone();
  }
  
  //---------------------------------------------------------------------------
  private static final AtomicInteger objectIdGenerator = new AtomicInteger();
  private static final int OBJECT_ID_MAX = 1000000;
  private static final NumberFormat OBJECT_ID_FORMAT = new DecimalFormat("000000");
  
  /**
   * A null or empty ID becomes "NOID", and a six-digit counter is appended. For example, session
   * "S1" with counter 1000003 gives i = 3 and "S1_000003".
   */
  private static String augmentSessionID(String sessionID) {
    if (null == sessionID || sessionID.isEmpty())
      sessionID = "NOID";
    int i = objectIdGenerator.getAndIncrement() % OBJECT_ID_MAX;
    // After the counter wraps past Integer.MAX_VALUE, getAndIncrement returns negatives. For
    // Integer.MIN_VALUE the remainder is -483648, and adding 1000000 gives 516352, which keeps the
    // suffix in the range 0 to 999999.
    if (i < 0)
      i += OBJECT_ID_MAX;
    final String s;
    // DecimalFormat is not thread-safe, so concurrent sessions share the formatter only under this
    // lock.
    synchronized(OBJECT_ID_FORMAT) {
      s = OBJECT_ID_FORMAT.format(i);
    }
    return sessionID + "_" + s;
  }
  
  //---------------------------------------------------------------------------
  /**
   * Create JXADReader object for the given XML documents
   * 
   * @param sessionID session ID
   * @param oxdeq data cartridge metadata XML document
   * @param oxadq XAD XML document
   * @return JXADReader object
   * @throws Throwable
   */
  public JXADReader openJXADReader(String sessionID,
                                   ByteBuffer oxdeq,
                                   ByteBuffer oxadq)
    throws Throwable {
    // Unlike openJXADDescribe, this passes neither the host list nor the authorization
    // configuration, only the properties copy, the suffixed session ID and both documents.
    return JXADReader.open(getClusterProperties(), 
                           augmentSessionID(sessionID),
                           oxdeq,
                           oxadq);
  }
  
  //---------------------------------------------------------------------------
  /**
   * Create JXADDescribe object processing data cartridge metadata XML document.
   * 
   * @param sessionID session ID
   * @param oxdeq data cartridge metadata XML document
   * @return JXADDescribe object
   * @throws Throwable
   */
  public JXADDescribe openJXADDescribe(String sessionID,
                                       ByteBuffer oxdeq)
    throws Throwable {
    // The describe path shares the instance's single ClusterHosts and AuthzConf objects with every
    // session, while the properties are copied per call.
    return JXADDescribe.open(getClusterProperties(), 
                             augmentSessionID(sessionID),
                             oxdeq,
                             clusterHosts,
                             this.authzConf);
  }

  //---------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(JXADProvider.class);

  /**
   * These codes are the level values that native code passes to jniLog, from most to least
   * verbose.
   */
  public static final int LOG_LEVEL_TRACE = 1;
  public static final int LOG_LEVEL_DEBUG = 2;
  public static final int LOG_LEVEL_INFO  = 3;
  public static final int LOG_LEVEL_WARN  = 4;
  public static final int LOG_LEVEL_ERROR = 5;
  public static final int LOG_LEVEL_FATAL = 6;
  
  public static final String JNI_COMPONENT = "JNIAGT";
  
  /**
   * Log method called from native code
   * 
   * @param sessionID session ID
   * @param level one of the LOG_LEVEL_* values
   * @param msg message to log
   */
  public static void jniLog(final String sessionID, final int level, final String msg) {
    // Each branch sets the MDC only when its level is enabled, tagging the line with the session
    // and JNIAGT, and clears it afterwards so the tags do not linger on the thread.
    switch(level) {
    case LOG_LEVEL_TRACE:
      if (LOG.isTraceEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.trace(msg);
        JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_DEBUG:
      if (LOG.isDebugEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.debug(msg);
        JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_INFO:
      if (LOG.isInfoEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.info(msg);
        JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_WARN:
      if (LOG.isWarnEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.warn(msg);
        JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_ERROR:
      if (LOG.isErrorEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.error(msg);
        JXADBase.clearMDC();
      }
      break;
    case LOG_LEVEL_FATAL:
      if (LOG.isFatalEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.fatal(msg);
        JXADBase.clearMDC();
      }
      break;
    // An unknown level is reported as a warning and the message is still written at WARN, so it is
    // not lost; both lines are suppressed if WARN is off.
    default:
      if (LOG.isWarnEnabled()) {
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.warn("jniLog: invalid log level " + level); // TODO:NLS
        LOG.warn(msg);
        JXADBase.clearMDC();
      }
      break;
    }
  }
  
  //---------------------------------------------------------------------------
  private static void printInfo(String version, boolean toStdout) {
    // A null Log makes print write to standard output; that is the main path, while getProvider
    // logs at INFO.
    Log log = toStdout ? null : LOG;
    try {
      print("Version: " + version, log); // TODO:NLS
      if (toStdout)
        print("Supported versions: " + Arrays.toString(getVersions()), log);
      printJarInfo("OLH jars:", InputField.class, log);
      printJarInfo("HCORE jars:", JXADProvider.class, log);
      print("System properties:", log); // TODO:NLS
      Properties p = System.getProperties();
      // Any property whose name contains "password", in any letter case, is masked before it is
      // printed.
      for (String name : p.stringPropertyNames()) {
        // Do not reveal password values
        String value = name.toLowerCase().contains("password") ?
          "********" : p.getProperty(name);
        print("\t" + name + ": " + value, log);
      }
      print("Default timezone: " + TimeZone.getDefault().getID(), log);
      final String[] ENVS = {"KRB5_CONFIG", "KRB5_KDC_PROFILE",
                             "KRB5_KTNAME", "KRB5_CLIENT_KTNAME",
                             "KRB5CCNAME",
                             "KRB5RCACHETYPE", "KRB5RCACHEDIR",
                             "KPROP_PORT",
                             "KRB5_TRACE"};
      {
        Map<String, String> envs = System.getenv();
        boolean first = true;
        // The header is printed once, before the first variable that is set; if none of these
        // variables exist, nothing is printed.
        for (final String E : ENVS) {
          String v = envs.get(E);
          if (null != v) {
            if (first) {
              print("Kerberos env vars:", log); // TODO:NLS
              first = false;
            }
            print("\t" + E + ": " + v, log);
          }
        }
      }
      print("UGI login   user: " + UserGroupInformation.getLoginUser(), log);
      print("UGI current user: " + UserGroupInformation.getCurrentUser(), log);
      checkNativeLibraries(log);
    }
    catch(Exception e) {
      // Errors are reported but not propagated, so diagnostics can never stop getProvider from
      // creating the provider.
      if (toStdout)
        e.printStackTrace();
      else
        log.error("printInfo", e);
    }
  }
  
  //---------------------------------------------------------------------------
  private static void checkNativeLibraries(Log log) {
    print("java.library.path: " + System.getProperty("java.library.path"), log);
    print("LD_LIBRARY_PATH: " + System.getenv("LD_LIBRARY_PATH"), log);
    Configuration conf = new Configuration();
    // The zlib, snappy, openssl and library-name checks run only when the native hadoop library is
    // loaded; otherwise they stay false with empty names.
    boolean hadoop = NativeCodeLoader.isNativeCodeLoaded();
    boolean zlib = false;
    boolean snappy = false;
    // LZ4 is reported as available exactly when the native hadoop library is loaded; there is no
    // separate probe.
    boolean lz4 = hadoop;
    // The bzip2 flag is probed even without native hadoop, but its library name is fetched only
    // inside the hadoop branch.
    boolean bzip2 = Bzip2Factory.isNativeBzip2Loaded(conf);
    boolean openssl = false;
    String opensslDetail = "";
    String hadoopLib = "";
    String zlibLib = "";
    String snappyLib = "";
    String lz4Lib = "";
    String bzip2Lib = "";
    if (hadoop) {
      hadoopLib = NativeCodeLoader.getLibraryName();
      zlib = ZlibFactory.isNativeZlibLoaded(conf);
      if (zlib)
        zlibLib = ZlibFactory.getLibraryName();
      snappy = NativeCodeLoader.buildSupportsSnappy() &&
               SnappyCodec.isNativeCodeLoaded();
      if (snappy && NativeCodeLoader.buildSupportsSnappy())
        snappyLib = SnappyCodec.getLibraryName();
      // When openssl fails to load, its failure reason replaces the library name in the output.
      if (OpensslCipher.getLoadingFailureReason() != null) {
        opensslDetail = OpensslCipher.getLoadingFailureReason();
        openssl = false;
      }
      else {
        opensslDetail = OpensslCipher.getLibraryName();
        openssl = true;
      }
      if (lz4)
        lz4Lib = Lz4Codec.getLibraryName();
      if (bzip2)
        bzip2Lib = Bzip2Factory.getLibraryName(conf);
    }
    print("Native library checking:", log); // TODO:NLS
    print(String.format("\thadoop:  %b %s", hadoop, hadoopLib), log);
    print(String.format("\tzlib:    %b %s", zlib, zlibLib), log);
    print(String.format("\tsnappy:  %b %s", snappy, snappyLib), log);
    print(String.format("\tlz4:     %b %s", lz4, lz4Lib), log);
    print(String.format("\tbzip2:   %b %s", bzip2, bzip2Lib), log);
    print(String.format("\topenssl: %b %s", openssl, opensslDetail), log);
  }
  
  //---------------------------------------------------------------------------
  private static void printJarInfo(String label, Class<?> cls, Log log) {
    // MiscUtils.getInfoFromJar must return at least one value per attribute. A shorter array
    // throws IllegalStateException, which printInfo catches and reports.
    final String ATTRIBUTES[] = {"Repository-Id", "Built-Against"};
    String info[] = MiscUtils.getInfoFromJar(cls, null, ATTRIBUTES);
    if (null == info)
      print(label + " information not available", log); // TODO:NLS
    else {
      print(label, log);
      int min = Math.min(ATTRIBUTES.length, info.length);
      if (min != ATTRIBUTES.length)
        throw new IllegalStateException("Internal error: getInfoFromJar " +
                                        ATTRIBUTES.length + " " + info.length); //??:NLS
      for (int i = 0; i < min; ++i)
        print("\t" + ATTRIBUTES[i] + ": " + info[i], log);
    }
  }
  
  //---------------------------------------------------------------------------
  private static void print(String s, Log log) {
    // A null Log sends output to stdout; otherwise each line is logged at INFO.
    if (null == log)
      System.out.println(s);
    else
      log.info(s);
  }
  
  //---------------------------------------------------------------------------
  ClusterHosts getClusterHosts() {
    // This uses double-checked locking: a fast unsynchronized read, then a second check under the
    // instance lock so only one thread loads the hosts.
    if (clusterHosts != null) {
      return clusterHosts;
    }
    else {
      synchronized (this) {
        if (clusterHosts != null) {
          return clusterHosts;
        }
        else {
          // Try to retrieve bigdata.hosts
          try {
            // bigdata.hosts is looked up as a resource through Hadoop Configuration. Inside it,
            // the property of the same name holds a comma-separated host list.
            try (
                 InputStream fis = new Configuration().getConfResourceAsInputStream(BIGDATA_HOSTS)) {
              if (null == fis) {
                if (LOG.isInfoEnabled()) {
                  LOG.info("Could not find optional file " + BIGDATA_HOSTS);
                }
              }
              else {
                java.util.Properties properties = new java.util.Properties();
                properties.load(fis);
                String hosts = properties.getProperty(BIGDATA_HOSTS);
                
                if (null != hosts) {
                  hosts = hosts.trim();
                  if (hosts.isEmpty()) {
                    hosts = null;
                  }
                  else {
                    String exportHosts[] = hosts.split(",");
                    // String.split never returns null, but a value such as "," splits into zero
                    // entries, so that case ends up with an empty ClusterHosts.
                    if (null == exportHosts || exportHosts.length <= 0) {
                      hosts = null;
                    }
                    else {
                      clusterHosts = new ClusterHosts(Arrays.asList(exportHosts));
                      // Returning here still runs the finally block, but clusterHosts is already
                      // set, so no empty fallback is created.
                      return clusterHosts;
                    }
                  }
                }
              }
            }
          }
          catch (IOException ioe) {
            if (LOG.isInfoEnabled()) {
              LOG.info("cannot load cluster hosts ", ioe);
            }
          } finally {
            // Whether the file is absent, blank, unreadable or has no hosts, an empty ClusterHosts
            // is stored, so this getter never returns null.
            if (null == clusterHosts) {
              clusterHosts = new ClusterHosts();
              if (LOG.isInfoEnabled()) {
                LOG.info("create empty ClusterHosts");
              }
            }
          }
        }
        return this.clusterHosts;
      }
    }
  }
  
  //---------------------------------------------------------------------------
  private static void validateDefaultFS() throws JXADException {
    // The check runs only when the default filesystem is HDFS and Hadoop security is enabled;
    // otherwise it does nothing.
    Configuration conf = new Configuration();
    if (HdfsUtils.isDefaultFSHdfs(conf) && UserGroupInformation.isSecurityEnabled()) {
      DFSClient dfsClient = HdfsUtils.dfsConnectHdfs(conf);
      if (null != dfsClient ) {
        try {
          if (DFSUtil.isHDFSEncryptionEnabled(conf)) {
            KeyProvider kp;
            try {
              kp = dfsClient.getKeyProvider();
            } catch (RuntimeException re) {
              // The cause is kept, and the CONFIG code passes through getProvider unwrapped,
              // because JXADExceptions are rethrown as they are.
              throw new JXADException(JXADException.CODE.CONFIG, re, HSqlMessage.MSG.INTERNAL, "HDFS Encryption is enabled but no key provider can be found. This may be due to a missing truststore. Please check your configuration.");
            }
            if (null== kp) {
              throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.INTERNAL, "HDFS Encryption is enabled but no key provider can be found. This may be due to a missing truststore. Please check your configuration.");
            }
          }
        } finally {
          // closed whether the key provider check passes or throws
          HdfsUtils.dfsClose(dfsClient);
        }
      } else {
        // Failing to connect only logs a warning, and initialization continues without the
        // encryption check.
        if(LOG.isWarnEnabled())
          LOG.warn("Cannot get DFSClient. This may result is unpredictable configuration issues.");
      }
    }
  }
  
  //---------------------------------------------------------------------------
  enum Impersonation {
    /**
     * DISABLED means the feature is off for the whole provider, while DENIED means the specific
     * user is on the blacklist.
     */
    ALLOWED,
    DENIED,
    DISABLED
  }
  
  /**
   * This throws IllegalStateException until getProvider has succeeded once. The blacklist check is
   * an exact, case-sensitive set lookup on the user name.
   */
  static Impersonation canImpersonateUser(final String userName) {
    if (null == INSTANCE)
      throw new IllegalStateException("JXADProvider is not initialized");
    if (!INSTANCE.impersonationEnabled) {
      LOG.warn("Impersonation is not enabled");
      return Impersonation.DISABLED;
    }
    if (INSTANCE.impersonationBlacklist.contains(userName)) {
      if (LOG.isErrorEnabled())
        LOG.error("Impersonation of user \"" + userName + "\" is not allowed");
      return Impersonation.DENIED;
    }
    return Impersonation.ALLOWED;
  }
  
  //---------------------------------------------------------------------------
  private static Set<String> getImpersonationBlacklist(Properties props) {
    // The property is split on commas, and each part is trimmed, passed through
    // MiscUtils.unquoteSingle and kept only if non-empty. Duplicate names collapse in the set, and
    // null properties give an empty set.
    Set<String> blackList = new HashSet<String>();
    if (null != props) {
      final String PARTS[] = 
        props.getProperty(IMPERSONATION_BLACKLIST, "").split(",");
      for (String p : PARTS) {
        p = MiscUtils.unquoteSingle(p.trim());
        if (p.length() > 0)
          blackList.add(p);
      }
    }
    return blackList;
  }
}
