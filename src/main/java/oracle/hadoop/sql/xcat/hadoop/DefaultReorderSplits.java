package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.hadoop.sql.ClusterHosts;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class DefaultReorderSplits extends SplitsOptimizer
{
  private static final Log LOG =
    LogFactory.getLog(DefaultReorderSplits.class);

  private boolean usedStorageIDs = false;
  private int numSplits = 0;
  private long totalLengthReord = 0;
  private int hostCount = 0;
  private int numHbExhausted = 0;

  private HashMap<String,HostBucket> hbMap;
  // for multi-disk case with storageIDs
  private HashMap<String,ArrayList<HostBucket>> hostHbMap;
  
  private LinkedList<HostBucket> hbVec;

  // calculate the weight using this as chunk size
  public static final long CHUNK_SIZE = 16 * 1000000;
  public static final long CHUNK_FUDGE = (long)(.5 * CHUNK_SIZE);

  public DefaultReorderSplits(Configuration config,
                              ClusterHosts cHosts,
                              ArrayList<XCatSplitInfo> sList)
  {
    super(config, cHosts, sList);
  }

  // an empty split host list is replaced with the entire cluster list
  // hosts that are not members of the cluster are replaced with members;
  //   if no storageIDs are used and none of the hosts is in the cluster,
  //   the entire cluster list is used instead
  private static void setVerifiedHostsFromCluster(ClusterHosts cluster, XCatSplitInfo si)
  {

    ArrayList<String> hosts = si.getHosts();
    if (null == hosts || 0 == hosts.size()) {
      si.setHosts(cluster.getHostList());
      return;
    }

    int nrhosts = hosts.size();
    int nrhostsNotInCluster = 0;
    // count hosts not in cluster
    for (String h : hosts) {
      if (!cluster.contains(h)) {
        nrhostsNotInCluster++;
      }
    }
    // if all good, just leave this split alone
    if (0 == nrhostsNotInCluster) {
      return;
    }

    // at this point we know there is missing or bogous host(s)
    ArrayList<String> storageIDS = si.getStorageIDs();

    // without storageids and with no host in the cluster the host list
    //  is useless
    if ((null == storageIDS || storageIDS.isEmpty()) &&
        (nrhostsNotInCluster == nrhosts)) {

      // replace with entire list of host in cluster
      si.setHosts(cluster.getHostList());
      return;
    }

    // replace only the hosts that arent in the cluster

    int count = 0;
    ArrayList<String> clusterHostList = cluster.getHostList();
    int clusterHostCount = cluster.getNumHosts();

    for (int j = 0; j < hosts.size(); ++j) {
      String currentHost = hosts.get(j);
      if (cluster.contains(currentHost)) {
        continue;
      }
      String goodHost = clusterHostList.get(count++);
      if (LOG.isDebugEnabled()) {
        LOG.debug("replace host " + currentHost + " with " + goodHost);
      }
      hosts.set(j, goodHost);
      // Replacement hosts are drawn round-robin from the cluster list, wrapping to the start after
      // the last, so repeated bad hosts get different cluster hosts.
      if (count >= clusterHostCount) {
        count = 0;
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("replaced hosts=" + hosts.toString());
    }
  }

  @Override
  public void semAnalysis() throws IOException
  {
    if (null == xcatSplitInfo) {
      throw new IllegalArgumentException("no splits");
    }

    // will fix up splits that have empty host lists at this point
    boolean hostListEmpty = clusterHosts.isEmpty();
    
    // check (and adjust as needed) each split host list
    for (XCatSplitInfo xsi : xcatSplitInfo) {
      if (hostListEmpty) {
        // With no known cluster hosts nothing can be substituted, so a split without its own hosts
        // cannot be placed.
        ArrayList<String> hosts = xsi.getHosts();
        // cannot handle
        if (null == hosts || 0 == hosts.size()) {
          throw new IOException("split has empty hosts list");
        }
      }
      else {
        setVerifiedHostsFromCluster(clusterHosts, xsi);
      }
    }
    return;
  }

  // this should be the first routine called so we can determine
  //   right here if multiple disks are used in the cluster
  private void initForReorder()
  {
    int listSize;

    totalLengthReord = 0;
    hbMap = new HashMap<String,HostBucket>();
    hbVec = new LinkedList<HostBucket>();
    hostCount = 0;

    listSize = xcatSplitInfo.size();

    // build hbMap - map of host name to HostBucket
    // build hbVec with one HostBucket per single host name
    for (int i = 0; i < listSize; ++i) {

      XCatSplitInfo xsi = xcatSplitInfo.get(i);
      long reorderLen = 1;
      long len = xsi.getLength();
      if (len > 0) {
        // Weight is the length in 16,000,000-byte chunks, rounded to nearest: 40,000,000 bytes
        // gives (40M+8M)/16M = 3. Any positive length below 8,000,000 rounds to 0 and is raised to
        // 1, and non-positive lengths also weigh 1, so every split counts toward bin weight.
        reorderLen = (len + CHUNK_FUDGE) / CHUNK_SIZE;
        if (0 == reorderLen) {
          reorderLen = 1;
        }
      }
      totalLengthReord += reorderLen;
      xsi.setWeight(reorderLen);

      // unlabeled splits are going to be a problem
      if (LOG.isInfoEnabled() || LOG.isDebugEnabled()) {
        if (null == xsi.getLabel()) {
          xsi.setLabel(Integer.toString(i));
        }
      }

      ArrayList<String> hostNames = xsi.getHosts();
      ArrayList<String> uniqueIDs;
      // if this split supports multiple disk format then use
      //   storage IDs
      if (null != (uniqueIDs = xsi.getStorageIDs()) && !uniqueIDs.isEmpty()) {
        xsi.setUsedStorageIDs(true);
        if (!usedStorageIDs) {
          usedStorageIDs = true;
        }
      }
      else {
        // no storage ids, just use host names as unique ids
        //  keep them in sync with the host names
        uniqueIDs = new ArrayList<String>(hostNames);
      }

      // since can have multiple disk per host, map (uniquely) them to
      //   HostBuckets, one HB per actual disk (duplicate host names
      //   are expected)

      // the uniqueIDs are used as the map keys
      //     actual host names are saved in the HostBuckets
      Iterator<String> hidIter = uniqueIDs.iterator();

      // hostNames and uniqueIDs are walked in parallel by position, so the i-th storage ID must
      // belong to the i-th host; a shorter or null-holding ID list falls back to the host name for
      // the remaining entries.
      for (String host : hostNames) {
        HostBucket hb;
        // initially, unique id and host are same, in loop we will move continually through
        //     the uniqueID list as well, if it exists.
        String uniqueKey = host;
        String storageident = null;

        if (hidIter.hasNext()) {
          String hid = hidIter.next();
          if (null != hid) {
            uniqueKey = hid;
            storageident = hid;
          }
        }

        // Buckets are keyed by storage ID when present, so one host with several disks gets one
        // bucket per disk while hostName repeats across them.
        if (null == (hb = hbMap.get(uniqueKey))) {
          // using storage key if it is different from host name means that the hb is unique
          //  (ergo one per disk per host) and host name may be duplicated, even triplicated.
          hb = new HostBucket(host, storageident);  // host name and id (may be different)
          if (LOG.isDebugEnabled()) {
            LOG.debug("created disk bin " + hb.toString() + " from host " + host + " split " + xsi.getLabel() + ": " + xsi.getSplit().toString());
          }
          // first split this bin can take
          hb.setFirstSplitIdx(i);
          // add to the map
          hbMap.put(uniqueKey, hb);
          // add to vector
          hbVec.addFirst(hb);
        }
        // if this host (disk) appears later in the splits list, update the link
        //  (correct value is the highest one - thus we know where to stop)
        hb.setLastSplitIdx(i);
        // Initial bucket weight is the sum of weights of all splits that list it, i.e. its
        // potential load; assignments later adjust it up for the taker and down for the other
        // candidates.
        hb.incrWeight(reorderLen > 0 ? reorderLen : 1);
      }
    }

    hostCount = hbVec.size();

    if (LOG.isDebugEnabled()) {
      for (HostBucket hb : hbVec) {
        long wt = hb.getWeight();
        String name = hb.getHost();
        LOG.debug("potential size of host " + name + " weight = " + wt);
      }
    }

    return;
  }

  @Override
  public void optimizeSplits() throws IOException {

    if (LOG.isInfoEnabled()) {
      LOG.info("optimizeSplits entered");
    }

    Configuration conf = getConf();

    if (null == conf) {
      LOG.warn("reorderSplits is not configured");
      return;
    }

    if (null == xcatSplitInfo || xcatSplitInfo.isEmpty()) {
      return;
    }
    
    // first time will be zero
    if (0 == numSplits) {
      numSplits = xcatSplitInfo.size();
    }
    else if (numSplits != xcatSplitInfo.size()) {
      LOG.warn("reorderSplits numSplits=" + numSplits + " splitList size=" + xcatSplitInfo.size());
      return; // shouldnt have changed size
    }

    // init stuff for reorder splits..
    initForReorder();
    
    // check if disabled, but way to test with random set, too
    if (false == conf.getBoolean("com.oracle.bigdata.conf.default.splits.reorder", true)) {
      LOG.info("cluster property com.oracle.bigdata.conf.default.splits.reorder is false");
      return;
    }

    boolean randomOrder = conf.getBoolean("com.oracle.bigdata.conf.default.splits.random", false);
    LOG.info("cluster property com.oracle.bigdata.conf.default.splits.random is " + randomOrder);

    try {
      reorderSplitsInternal(randomOrder);
    }
    catch (IOException e) {
      LOG.warn("reorderSplits(" + randomOrder + ") failed " + e.getMessage());
    }
    
    // Storage-ID splits carry storage IDs in their host list positions after reordering; this
    // rebuilds each host list from the storage IDs via their buckets, keeping the reordered order.
    // hbMap must hold every storage ID, which initForReorder ensures.
    if (usedStorageIDs) {
      // restore and translate host list
      for (int i = 0, n = xcatSplitInfo.size(); i < n; ++i) {
        XCatSplitInfo xsi = xcatSplitInfo.get(i);
        if (xsi.usedStorageIDs()) {
          ArrayList<String> hList = xsi.getHosts();
          hList.clear();
          for (String unq : xsi.getStorageIDs()) {
            hList.add(hbMap.get(unq).getHostName());
          }
          xsi.setHosts(hList);
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("reordering finished ...");
        dumpSplitsInfoList(xcatSplitInfo, "final reordered splits with storageIDs" +
                           " replaced with hosts");
      }
    }
    return;
  }

  // distributes the splits over the bins, then hands them out into a
  //  new split list that replaces the current one
  private void reorderSplitsInternal(boolean random) throws IOException
  {
    ArrayList<XCatSplitInfo> newSplitInfoList;

    if (LOG.isDebugEnabled()) {
      LOG.debug("hostCount=" + hostCount);
      dumpHbVecInfo("before distribute - should be 0 splits");
    }

    // distribute the splits per bin
    if (false == distributeSplits(random)) {
      throw new IOException("host->split map not drained");
    }

    verifyBucketsAfterDistribute();

    if (LOG.isDebugEnabled()) {
      dumpHbVecInfo("after distribute - (bins packed)");
    }

    newSplitInfoList = getReorderedSplits(random);

    // Every split must come out exactly once; a count mismatch aborts before the list is replaced.
    if (numSplits != newSplitInfoList.size()) {
      throw new IOException("new split count " + newSplitInfoList.size() + " !=" + numSplits);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("reordering finished ...");
      dumpSplitsInfoList(newSplitInfoList,
                         "final reordered splits, usedStorageIDs=" + usedStorageIDs);
    }

    xcatSplitInfo = newSplitInfoList;

    return;
  }


  // distributes splits among bins using heuristic
  //  remember, may be multiple disk specs per node
  private boolean distributeSplits(boolean random) throws IOException
  {
    HostBucket hb;
    long i = 0;

    if (LOG.isDebugEnabled()) {
      LOG.debug("\ndistributeSplits entered--");
      long target = ((totalLengthReord/hostCount) + 1 );
      LOG.debug("target for bins is " + totalLengthReord + "/" + hostCount + "=" + target);
    }

    do {
      // Upper bound on iterations so a loop that never exhausts buckets fails with an IOException
      // instead of spinning.
      if (i++ > 100000000L) {
        throw new IOException("max loop count exceeded");
      }

      if (null != (hb = findLowestWeightBucket())) {
        if (processBucket(hb)) {
          break;
        }
        continue;
      }
      break;  // didnt find anything
    } while(true);

    if (LOG.isDebugEnabled()) {
      LOG.debug("distributeSplits exit--\n");
    }

    // True only when every bucket ran out of candidate splits, which is what
    // verifyBucketsAfterDistribute rechecks.
    return (numHbExhausted == hostCount);
  }

  // select a bucket that is/contructs a data node/disk, which has the
  //  lowest current weight (total size of all the splits in this bin
  //  so far).
  private HostBucket findLowestWeightBucket()
  {
    HostBucket lowest = null;
    
    Iterator<HostBucket> iter = hbVec.iterator();
    HostBucket current = null;

    while (iter.hasNext()) {

      current = iter.next();
      if (current.isExhausted()) {
        continue;
      }
      if (null == lowest) {
        lowest = current;
        continue;
      }
      
      if (current.getWeight() < lowest.getWeight()) {
        lowest = current;
      }
    }

    return (lowest);
  }

  // given a disk/data node (be it single or multiple disks)
  //  assign it a split by scanning the split info array backwards
  //  and selecting the first unassigned split from which the bin specified by hb
  //   can accept
  private boolean processBucket(HostBucket hb) throws IOException
  {
    final String currentHost = hb.getHost();

    // ignore any exhausted buckets
    if (hb.isExhausted()) {
      return (numHbExhausted == hostCount);
    }

    // start from nr of this bin and scan backwards

    // search for a split which can get dispatched on this host (disk)
    boolean foundSplit = false;
    int size = xcatSplitInfo.size();

    int firstSplit = hb.getFirstSplitIdx();
    int lastSplit = hb.getLastSplitIdx();

    // Scans backwards from the highest candidate index. Assigning split i sets lastSplitIdx to i,
    // so the next scan for this bucket starts there and skips the already-examined tail.
    for (int i = lastSplit; i >= firstSplit; --i) {
      if (! (i >= 0 && i < size)) {
        throw new IOException("bad split idx " + i);
      }
      XCatSplitInfo xsi = xcatSplitInfo.get(i);

      if (xsi.isAssigned()) {
        continue;
      }

      // this can be hosts or storage ids
      ArrayList<String> listToCheck = null;

      // For storage-ID splits the bucket key (host) is a storage ID, so the match must be against
      // storage IDs, not host names.
      if (xsi.usedStorageIDs()) {
        listToCheck = xsi.getStorageIDs();
      }
      else {
        listToCheck =  xsi.getHosts();
      }

      // see if this split can run on this host
      boolean amIOnList = false;
      for (String hname : listToCheck) {
        if (hname.equals(currentHost)) {
          amIOnList = true;
          break;
        }
      }
      if (false == amIOnList) {
        continue; // this cant be our target
      }
      
      foundSplit = true;
      
      hb.setLastSplitIdx(i);
      xsi.setAssigned(true);
      // Moves the chosen host or disk to the front of the split's list so it is listed as the
      // preferred location.
      reorderHostNames(listToCheck, currentHost);
      // inflate the bin weight by the number of other hosts of the split
      {
        int ct = xsi.getNumHosts();

        // with a single host the weight is added once,
        //  otherwise it is multiplied by the number of other hosts
        if (ct <= 0) {
          throw new IOException("invalid numHosts" + ct);
        }
        else if (1 < ct) {
          --ct;
        }
        long inflateFactor = (xsi.getWeight() * ct);
        
        // total accumulated size, total size of splits for bin
        if (inflateFactor <= 0) {
          throw new IOException("overflow calculating fudged weight");
        }

        hb.incrWeight(inflateFactor);
        
      }
      hb.addSplitInfoFirst(xsi);
      
      // update stats for actual weight
      if (LOG.isInfoEnabled() || LOG.isDebugEnabled()) {
        hb.incrActualWeight(xsi.getWeight());
      }
      
      // the other disks/hosts of this split can no longer take it,
      //  so lower their weights accordingly
      for (String h : listToCheck) {
        if (!h.equals(currentHost)) {
          // hb2 is an actual disk/data node
          HostBucket hb2 = hbMap.get(h);
          if (null == hb2) {
            throw new IllegalStateException ("hb2 not found, host=" + h);
          }
          hb2.decrWeight(xsi.getWeight());
        }
      }
      break;
    }
    // no more splits from this bin
    if (false == foundSplit) {
      ++numHbExhausted;
      hb.setIsExhausted();
      if (LOG.isDebugEnabled()) {
        LOG.debug ("host[" + currentHost + "]" + " is set to exhausted");
      }
    }

    return (numHbExhausted == hostCount);
  }

  private ArrayList<XCatSplitInfo> getReorderedSplits(boolean random) throws IOException
  {
    final ArrayList<XCatSplitInfo> newSplitInfoList = new ArrayList<XCatSplitInfo>(numSplits);

    handOutSplits(newSplitInfoList, random);

    if (LOG.isDebugEnabled()) {
      dumpHbVecInfo("getReordedSplits(ratio) dump hbVec");
    }

    return newSplitInfoList;
  }
      
  // iterate through hbVec - take splits from each bin each
  //  time around, until all bins are empty
  private void handOutSplits(final ArrayList<XCatSplitInfo> reorderedList,
                             boolean random) throws IOException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("--hand out initialization hostCount=" + hostCount);
    }
    
    int maxCount = 0;
    int minCount = 0;
    long splitCountTotal = 0;
    long splitWeightTotal = 0;

    if (usedStorageIDs) {
      // if using multiple disk per node, build a new
      //  map by host name so we can enforce round robin access by
      //   full physical node

      hostHbMap = new HashMap<String,ArrayList<HostBucket>>();
      
      for (HostBucket hb: hbVec) {

        LinkedList<XCatSplitInfo> sl = hb.getSplitInfoList();
        if (null == sl || sl.isEmpty()) {
          // empty bins are sorted to the end
          hb.setDisknr(Integer.MAX_VALUE);
          continue;
        }
        
        String hname = hb.getHostName();

        ArrayList<HostBucket> hblist = hostHbMap.get(hname);
        if (null == hblist) {
          hblist = new ArrayList<HostBucket>(12);
          hostHbMap.put(hname,hblist);
        }

        hblist.add(hb);
        // Disk numbers run 1..n per physical host; sorting by them puts every host's first disk
        // before any second disk, so handing out in vector order rotates across nodes before
        // reusing one node's disks.
        hb.setDisknr(hblist.size());
      }
      // Collections.sort is stable, so buckets with equal disk numbers keep their relative order.
      Collections.sort(hbVec);
    }
    
    // determine counts for each bin
    for (Iterator<HostBucket> it = hbVec.iterator(); it.hasNext(); ) {

      HostBucket currentBucket = it.next();
      if (null == currentBucket) {
        throw new IOException("bucket is null");
      }
      LinkedList<XCatSplitInfo> sl = currentBucket.getSplitInfoList();
      if (null == sl) {
        throw new IOException("splitlist is null");
      }
      
      int sliceSize = sl.size();
      // this test for logging only
      if (LOG.isDebugEnabled()) {
        splitCountTotal += sliceSize;
        splitWeightTotal += currentBucket.getActualWeight();
        LOG.debug("Bucket for " + currentBucket.toString() + " has " + sliceSize +" splits" + "    with total size of " + currentBucket.getActualWeight());
      }
      // Zero-split bins are removed so the handout loop only indexes bins with work; an entirely
      // empty vector is an error.
      if (0 == sliceSize) {
        it.remove();
        LOG.debug("host " + currentBucket.getHost() + " has zero splits so removing");
        continue;
      }
      currentBucket.setNumSplits(sliceSize);

      if (sliceSize > maxCount) {
        maxCount = sliceSize;
      }
      if (0 == minCount || sliceSize < minCount) {
        minCount = sliceSize;
      }
    }

    if (0 == hbVec.size()) {
      throw new IOException("hbVec is empty");
    }

    hostCount = hbVec.size();
    
    // total all the counts
    if (LOG.isDebugEnabled()) {
      LOG.debug("total counts: splits = " + splitCountTotal + ", bins=" + hostCount +
                ",  avg splits per bin =" + splitCountTotal/hostCount + " ,min = " + minCount + " max = " + maxCount);
      // Weights are 16,000,000-byte chunks, so multiplying by 16 gives approximate megabytes for
      // the log.
      LOG.debug("total lengths: size = " + (splitWeightTotal * 16) + "MB" + " avg bin size =" + (splitWeightTotal * 16)/hostCount + "MB");
      LOG.debug("start handing out ..");
    }

    int iteration = 0; // nr of times iterating throughthe whole bin list
    boolean incompleteChecking = true;

    while (incompleteChecking) {
      
      // check to see when we are finished
      int emptyBuckets = 0;  // will increment this at top of the loop
      int skipped = 0;	     // how many skipped for busying
      int handed = 0;	     // how many split handed out
      incompleteChecking = false;
      ++iteration; // first time (most degenerative case) wil be 1
      
      // Skip threshold scaled by 1000 to keep integer precision: with maxCount 5 it is 5000 in
      // iteration 1, 2500 in iteration 2, 1666 in iteration 3, so the bar falls each pass and
      // every nonempty bin eventually qualifies.
      long avgSplitsPerBinPerIteration = 1000 * maxCount / iteration;
      
      int startLoc = 0;
      if (random) {
        // Random start bin per pass; hostCount here is the count after empty bins were removed, so
        // the index stays in range.
        startLoc = (int)(Math.random() * hostCount);
      }
      
      // process all the bins
      for (int i = 0; i < hostCount; ++i) {
        HostBucket currentBucket = hbVec.get((i + startLoc) % hostCount);
        LinkedList<XCatSplitInfo> splitList = currentBucket.getSplitInfoList();

        // should always be true else should have been removed from hbvec in init
        if (splitList.size() > 0) {

          incompleteChecking = true; /* let them know theres more to do */

          int numHandedAlready = currentBucket.getNumHanded();
          int myDenominator = numHandedAlready != 0 ? numHandedAlready : 1;
          
          // this is how we determine if this bucket hands out a split this round
          //  skip if its ratio is below the target of this iteration
          long ratio = currentBucket.getNumSplits() * 1000; 
          ratio /= myDenominator;
          
          // In random mode every nonempty bin hands out each pass and only the start position
          // varies, so the ratio test is bypassed.
          if (ratio >= avgSplitsPerBinPerIteration || random == true) {
            reorderedList.add(splitList.removeFirst());
            currentBucket.incrNumHanded();
            ++ handed;
            
            if (LOG.isDebugEnabled() && 0 == splitList.size()) {
              LOG.debug ("last split handed out for host[" +  currentBucket.getHost() + "]" +
                         " iteration nr=" + iteration + "  final weight = " + currentBucket.getActualWeight());
            }
          }
          else {
            ++ skipped;
            if (LOG.isDebugEnabled()) {
              LOG.debug ("skipping " + currentBucket.getHost() + " in iteration nr " + iteration + " br " + ratio +
                         " < maxbr " +  avgSplitsPerBinPerIteration + " skipped=" + skipped);
            }
          }
        }
        else {
          // this bucket is already drained
          ++emptyBuckets;
        }
      }    
      if (LOG.isDebugEnabled() && emptyBuckets > 0) {
        LOG.debug ("" + emptyBuckets + " empty buckets" + " in iteration nr " + iteration);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(skipped  + " skipped buckets " + handed + " handed");
      }
    }
  }

  // get what we came for
  @Override
  public ArrayList<XCatSplitInfo> getOptimizedSplits()
  {
    return xcatSplitInfo;
  }

  @Override
  public int getDistinctHostCount()
  {
    return (hostCount);
  }

  private void dumpSplitsInfoList(final List<XCatSplitInfo> sl, final String title)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("\n--dump split info list entered---" + title);
   
      for (XCatSplitInfo xsi : sl) {
        final ArrayList<String> hosts = xsi.getHosts();
        LOG.debug("[" + hosts.toString()  + "]" +
                  " SPLIT[" + xsi.getSplit().toString() + "]");
      }

      LOG.debug("--dump split info exit---\n");
    }
    return;
  }

  private void dumpHbVecInfo(final String title)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("\n--dump hbVecInfo entered---" + title);
   
      for (HostBucket hb : hbVec) {
        LOG.debug("size of host " + hb.toString() + " = " + (16 * hb.getActualWeight()) + "MB" 
                  + "     fudged weight=" + hb.getWeight() +
                  " actual (non fudged) weight=" + hb.getActualWeight() +
                  " splitCount=" + hb.getSplitInfoList().size());
      }

      LOG.debug("--dump hbVec exit---\n");
    }

    return;
  }

  /**
   * Swaps rather than shifts, so only the first position and the old position of h change; the
   * list is left alone if h is absent.
   */
  private static void reorderHostNames(ArrayList<String> list, String h)
  {
    for (int i = 0; i < list.size(); ++i) {
      if (list.get(i).equals(h)) {
        if (i<=0) {  // already top
          break;
        }
        // swap with top of list
        String t = list.get(0);
        list.set(0, list.get(i));
        list.set(i, t);
        break;
      }
    }
    return;
  }

  private void verifyBucketsAfterDistribute() throws IOException
  {
    for (HostBucket hb : hbVec) {
      if (!hb.isExhausted()) {
        throw new IOException("bucket not exhausted, host=" + hb.getHost());
      }
    }
  }

  // state per node/disk

  private static class HostBucket implements Comparable<HostBucket>
  {
    private long weight;
    private long actualWeight;
    private final String host;
    private final String hostName;
    private int numSplits;
    private int numHanded;
    private boolean isExhausted;

    private final LinkedList<XCatSplitInfo> splitInfoList;
    // for normal dist case we could keep just first and last - probably ok
    //  but if multiple disk spec cant save first and last easily because cant
    //  join the two splits lists

    // we can however keep the first index, updating as changes occur
    //  and the last index, updating if the existing is only bigger
    private int firstSplitIdx = -1;
    private int lastSplitIdx = -1;

    // for fair handout using multiple disks per node
    // marks this buckets disk nr. Mark the disks as ordered from
    // 1 to n
    // drawing splits from the lower numbered disk, across the cluster
    // makes sure we have a round robin across nodes
    private int disknr = 0;

    @Override
    public int compareTo(HostBucket that)
    {
      // Orders by disk number only, for the round-robin sort in handOutSplits.
      return (this.disknr < that.disknr ? -1 : 
              this.disknr == that.disknr ? 0 : 1);
    }

    @Override
    public String toString()
    {
      return "#" + disknr + "#" + host + "#" + hostName;
    }
    
    private void setDisknr(int disknr) {
      this.disknr = disknr;
    }

    private int getLastSplitIdx() {
      return lastSplitIdx;
    }

    private void setLastSplitIdx(int lastSplitIdx) {
      this.lastSplitIdx = lastSplitIdx;
    }
    
    private int getFirstSplitIdx() {
      return firstSplitIdx;
    }

    private void setFirstSplitIdx(int firstSplitIdx) {
      this.firstSplitIdx = firstSplitIdx;
    }

    // private host is a node and disk spec,  hostName is node
    public HostBucket(String nodeName, String id) {
      if (null != id) {
        host = id;
      }
      else {
        host = nodeName;
      }
      hostName = nodeName;
      // numHanded starts at 1, so the first ratio divides by 1 and the second also by 2 after one
      // handout; the zero guard in handOutSplits never fires for buckets built here.
      numHanded = 1;
      splitInfoList = new LinkedList<XCatSplitInfo>();
    }

    private String getHost() {
      return host;
    }
      
    private void addSplitInfoFirst(XCatSplitInfo xcatSplitInfo) {
      splitInfoList.addFirst(xcatSplitInfo);
    }

    private LinkedList<XCatSplitInfo> getSplitInfoList() {
      return splitInfoList;
    }
    
    private long getWeight() {
      return weight;
    }

    private void incrWeight(long l) {
      weight += l;
    }
      
    private void decrWeight(long l) {
      weight -= l;
    }

    private boolean isExhausted() {
      return isExhausted;
    }

    private void setIsExhausted() {
      isExhausted = true;
    }
    
    private long getActualWeight() {
      return actualWeight;
    }

    private void incrActualWeight(long l) {
      actualWeight += l;
    }

    private int getNumSplits() {
      return numSplits;
    }
      
    private void setNumSplits(int n) {
      numSplits = n;
    }

    private void incrNumHanded() {
      ++numHanded;
    }
    private int getNumHanded() {
      return numHanded;
    }

    private String getHostName() {
      return hostName;
    }
  }
}
