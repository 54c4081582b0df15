package oracle.hadoop.sql.authz.sentry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.sentry.hdfs.SentryAuthorizationConstants;

/**
 * Canonical Hadoop path and filesystem decomposition for Sentry sync paths to identify matching paths.
 *
 */
public class HdfsSyncPrefixes
{

  private static final Log LOG = LogFactory.getLog(HdfsSyncPrefixes.class);

  /**
   * True if a configured prefix has no components and so matches every path.
   */
  private final boolean matchAll;

  /**
   * Prefix path has been decomposed into components for easier comparison to other paths.
   */
  private final List<String[]> hdfsSyncPrefixes;

  /**
   * Decompose Hadoop path to filesystem independent path components.
   * @param path
   * @return
   */
  private static String[] getPathPrefixes(Path path)
  {

    String hdfsSyncPath = Path.getPathWithoutSchemeAndAuthority(path).toString();
    if (LOG.isDebugEnabled()) {
      LOG.debug("hdfsPath without schemeandauthority=" + hdfsSyncPath);
    }
    return hdfsSyncPath.split(Character.toString( Path.SEPARATOR_CHAR ));
  }
  
  public boolean isEmpty() {
    return hdfsSyncPrefixes.isEmpty();
  }
  
  /**
   * Decompose each hdfs sentry sync path to filesystem independent path components and see if match any path.
   * @param conf
   * @throws JXADException
   */
  public HdfsSyncPrefixes(Configuration conf) throws JXADException
  {
    String[] hdfsPathPrefixes =
        conf.getTrimmedStrings("sentry.authorization-provider.hdfs-path-prefixes",
            SentryAuthorizationConstants.HDFS_PATH_PREFIXES_DEFAULT);

    // The filesystem is only checked when prefixes are configured.
    if (hdfsPathPrefixes.length > 0) {
      
      /**
       * Fail early if the default filesystem is unavailable.
       */
      try {
        FileSystem.get(conf);
      } catch (IOException e) {
        throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
            "cannot get filesystem");
      }
    }

    List<String[]> hdfsSyncPrefixesArray = new ArrayList<String[]>(hdfsPathPrefixes.length);

    boolean matchAll = false;

    for (String hdfsPrefixPath : hdfsPathPrefixes) {
      
      // Blank entries are skipped so they cannot be mistaken for a prefix that matches everything.
      if (null == hdfsPrefixPath || hdfsPrefixPath.trim().isEmpty()) {
        continue;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("decomposing hdfs-sync path prefix=" + hdfsPrefixPath);
      }

      Path prefixPath = new Path(hdfsPrefixPath);
      String[] prefixes = getPathPrefixes(prefixPath);

      hdfsSyncPrefixesArray.add(prefixes);

      // String.split drops trailing empty strings, so "/" yields an empty array; that prefix
      // covers everything, and scanning the remaining prefixes would change nothing.
      if (0 == prefixes.length) {
        matchAll = true;
        break;
      } else if (LOG.isDebugEnabled()) {
        for (String prefix : prefixes) {
          LOG.debug("hdfs-sync prefix component='" + prefix + "'");
        }
      }
    }

    this.matchAll = matchAll;

    if (hdfsSyncPrefixesArray.isEmpty()) {
      hdfsSyncPrefixes = Collections.<String[]> emptyList();
    } else {
      hdfsSyncPrefixes = Collections.<String[]> unmodifiableList(hdfsSyncPrefixesArray);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("sentry sync prefix count=" + hdfsSyncPrefixes.size() + " matchAll=" + matchAll);
    }
  }

  public boolean isMatchAll()
  {
    return matchAll;
  }

  /**
   * Is prefix strictly path component equal in order?
   * 
   * @param inputPath
   * @return
   */
  public boolean isMatched(Path inputPath)
  {

    String[] viewComponents = getPathPrefixes(inputPath);
    boolean matched = matchAll;

    if (!matchAll) {
      Iterator<String[]> iterator = hdfsSyncPrefixes.iterator();
      while (iterator.hasNext()) {
        String[] prefixPaths = iterator.next();

        // A path shorter than the prefix cannot lie beneath it; this also keeps the index within
        // viewComponents.
        if (viewComponents.length < prefixPaths.length) {
          continue;
        }

        for (int i = 0; i < prefixPaths.length; i++) {
          String prefixPath = prefixPaths[i];
          String viewComponent = viewComponents[i];
          if (LOG.isDebugEnabled()) {
            LOG.debug("hdfs-sync compare '" + prefixPath + "' to '" + viewComponent + "'");
          }
          matched = prefixPath.equals(viewComponent);
          if (!matched) {
            break;
          }
        }

        // matched holds the result of the last prefix tried, so it is reset by each comparison
        // loop.
        if (matched) {
          break;
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("hdfs-sync matched=" + matched);
    }
    return matched;
  }
  
  /**
   * Are there supplied hadoop paths based on inputs that match the set of configured hdfs synced storage prefixes? 
   * @param conf For finding file system roots.
   * @param inputs Hdfs paths.
   * @return First matching input path, or an empty list.
   * @throws JXADException
   */
  public List<Path> findAMatchingPathPrefix(Configuration conf, List<String> inputs)
      throws JXADException
  {
    List<Path> paths = new LinkedList<Path>();

    // If no inputs or no prefixes are given, the result is an empty list and no filesystem is
    // touched.
    if (null == conf || null == hdfsSyncPrefixes || null == inputs || inputs.isEmpty() || hdfsSyncPrefixes.isEmpty() ) {
      return paths;
    }
    
    /**
     * Default filesystem resolves the input paths.
     */
    FileSystem fs = null;

    try {
      fs = FileSystem.get(conf);
    } catch (IOException e) {
      throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
          "cannot get filesystem");
    }
    List<Path> inputPaths;
    try {
      inputPaths = XCatInfm.getInputPath(conf, fs, true, inputs);
    } catch (IOException e) {
      throw new JXADException(JXADException.CODE.CONFIG, e, HSqlMessage.MSG.INTERNAL,
              "cannot get paths");
    }
    if ( null == inputPaths || inputPaths.isEmpty() ) {
      return paths;
    }

    Iterator<Path> pathIterator = inputPaths.iterator();
    while ( pathIterator.hasNext() ) {
      Path path = pathIterator.next();
      if ( isMatched(path) ) {
        paths.add(path);
        break;
      }
    }
    
    return paths;
  }
}
