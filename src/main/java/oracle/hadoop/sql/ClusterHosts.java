/*
 * Holds a cluster's host names as an ordered list with duplicates and blanks removed, plus a set
 * for fast membership checks; an empty or null input gives an empty instance.
 */
package oracle.hadoop.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterHosts {

  private static final Log LOG = LogFactory.getLog(ClusterHosts.class);

  private final ArrayList<String> clHosts;
  private final HashSet<String> hostSet;

  public ClusterHosts() {
    this(null);
  }

  ClusterHosts(List<String> hosts) {
  
    if ((null == hosts) || hosts.isEmpty()) {
      clHosts = new ArrayList<>(0);
      hostSet = new HashSet<>(0);
    } else {
      int numHosts = hosts.size();
      clHosts = new ArrayList<>(numHosts);
      hostSet = new HashSet<>(numHosts);

      // keep the first occurrence of each non-empty host, in order
      for (String host : hosts) {
        // Trimming before the duplicate check makes " a" and "a" one host.
        host = host.trim();

        if (!host.isEmpty() && !hostSet.contains(host)) {
          clHosts.add(host);
          hostSet.add(host);
        }
      }

      if (LOG.isInfoEnabled()) {
        LOG.info("clusterHosts="+clHosts.toString());
      }
    }
  }

  /**
   * Returns a copy, so callers cannot change the stored list.
   */
  public ArrayList<String> getHostList() {
    return new ArrayList<>(clHosts);
  }

  /**
   * The host is looked up exactly as given, without trimming; null gives false.
   */
  public boolean contains(String host) {
    if (null != host) {
      return hostSet.contains(host);
    }
    return false;
  }

  public boolean isEmpty() {
    return clHosts.isEmpty();
  }

  public int getNumHosts() {
    return clHosts.size();
  }

  @Override
  public String toString() {
    return clHosts.toString();
  }
}
