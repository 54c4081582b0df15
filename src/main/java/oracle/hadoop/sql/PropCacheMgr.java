package oracle.hadoop.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;

import oracle.hadoop.sql.metrics.TaskMetrics;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

/** 
 * Utility to get information about properties, both nested properties and
 *  string information about those properties by Column (column index).
 * 
 */
public class PropCacheMgr implements java.io.Serializable, Configurable
{
  private static final long serialVersionUID = 1L;
  private static final org.apache.commons.logging.Log LOG 
              = org.apache.commons.logging.LogFactory.getLog(PropCacheMgr.class);
  private transient Configuration conf = null;

  public void setConf(Configuration conf) {
    this.conf = conf;
  }
  
  public Configuration getConf() {
    if(null == this.conf)
    {
      this.conf = new Configuration();
    }
    return conf;
  }
  
  public static final int CACHE_PROPSETS_THRESHOLD = 1;
  private boolean deflated = false;
  private final int numPropSets;
  private static final int HITS_THRESHOLD = 1;
  private transient HashMap<StringPair,StringInfo> propMap;
  private transient ArrayList<PropCache> pcList;
  private ArrayList<StringPair> propList; //serialized
  private transient int numNonUnique = 0;
  private final transient TaskMetrics.TASK task;
  private final transient TaskMetrics.TASK parentTask;
  private final transient TaskMetrics parentMetrics;
  private transient long numLookup = 0;
  
  /**
   * Constructor.
   * 
   * @param numPropSets The number of prop sets - duplicates and empty sets counted.
   * @param conf
   */
  public PropCacheMgr(Configuration conf, int numPropSets,
                    TaskMetrics parentMetrics, TaskMetrics.TASK parentTask, TaskMetrics.TASK msrTsk)
  {
    super();
    if(null == conf)
    {
      throw new IllegalArgumentException("null conf");
    }
    else if(parentMetrics == null)
    {
      this.parentMetrics = null;
      this.task = null;
      this.parentTask = null;
    }
    else
    {
      this.parentMetrics = parentMetrics;
      if(msrTsk == null)
      {
        throw new IllegalArgumentException("null task");
      }
      this.task = msrTsk;
      if(parentTask == null)
      {
        throw new IllegalArgumentException("null parent task");
      }
      this.parentTask = parentTask;
    }

    this.numPropSets = numPropSets;
    this.conf = conf;
    boolean useCache
                   = conf.getBoolean("com.oracle.bigdata.conf.default.serdepropcacheenabled",
                             true);
    // Caching needs at least two property sets; with one there is nothing to share, so propMap and
    // pcList stay null and getPropCache returns plain wrappers.
    if(useCache && (numPropSets > CACHE_PROPSETS_THRESHOLD))
    {
      // strange to define these heuristics as 2 * numPropsSets but seems OK
      final int initialCapacity = Math.max(16, 2 * numPropSets);
      this.propMap = new HashMap<StringPair,StringInfo>(initialCapacity);
      this.pcList = new ArrayList<PropCache>(numPropSets);
      if(LOG.isDebugEnabled())
      {
        LOG.debug("PropCacheMgr: numPropSets="+numPropSets+
              " initial capacity="+initialCapacity);
      }
    }
    else
    {
      this.propMap = null;
      this.pcList = null;
      if(LOG.isDebugEnabled())
      {
        LOG.debug("PropCacheMgr: caching disabled numPropSets="
              +numPropSets+", useCache="+useCache);
      }
    }
  }

  /** 
   * Add information about local (uncached) properties to pcList.
   * 
   * @param si StringInfo
   * @param sp StringPair
   * @param pcList ArrayList<PropCache> 
   */
  static void addLocalProperty(final StringInfo si, final StringPair sp,
          final ArrayList<PropCache> pcList)
  {
    // Every property set containing this pair gets it copied back into its own Properties.
    for( IndexInfoIter indexInfoIter = new IndexInfoIter(si.getIndex());
   indexInfoIter.hasNext();)
    {
      PropCache pc = pcList.get(indexInfoIter.next());
      pc.getProps().setProperty(sp.getString1(),sp.getString2());
    }
  }

  /**
   * Add information about cache properties to pcList. 
   * 
   * @param si
   * @param pcList
   * @param nextIdx
   * @param numNonUnique Approximate number set bits = number cached properties
   */
  static void addCacheProperty(final StringInfo si, final ArrayList<PropCache> pcList,
          final int nextIdx, final int numNonUnique)
  {
    for( IndexInfoIter indexInfoIter = new IndexInfoIter(si.getIndex());
                 indexInfoIter.hasNext();)
    {
      PropCache pc = pcList.get(indexInfoIter.next());
      BitSet bitSet = pc.getBitSet();
      if(null == bitSet)
      {
        // Initial size is the number of cached properties;
        // BitSet grows as needed.
        bitSet = new BitSet(numNonUnique);
        pc.setBitSet(bitSet);
      }
      // nextIdx is the pair's position in propList, so the set bit lets getProperties find the
      // shared pair later.
      bitSet.set(nextIdx);
    }
  }

  /** 
   * Identify a set of cached properties in the cache.
   */
  public static class PropCache implements Serializable
  {
    private static final long serialVersionUID = 1L;
    
    private BitSet bs = null;
    
    /**
     *  property set not in the cache
     */
    private final Properties props;
    
    public PropCache(final Properties properties)
    {
      this.props = properties;
    }
 
    /**
     * Requires a BitSet to have been set first; bs starts out null.
     */
    void setID(int id)
    {
      bs.set(id);
    }
    
    BitSet getBitSet()
    {
      return this.bs;
    }
    
    void setBitSet(final BitSet bs)
    {
      this.bs = bs;
    }
    
    Properties getProps()
    {
      return this.props;
    }
      
  } // PropCache
    
  /**
   * Iterator over index information. Each index is the index into a list
   * of target objects to which a property applies.
   * 
   */
  static class IndexInfoIter
  {
    private int current;
    private final IndexInfo ii;
    private int nextBit = -1;
    
    IndexInfoIter(final IndexInfo ii)
    {
      super();
      if(null == ii)
      {
        throw new IllegalArgumentException("null IndexInfo");
      }
      this.ii = ii;
      int start = ii.getStart();
      if(start >= 0)
      {
        this.current = start;
      }
      else
      {
        this.current = 0;
      }
    }
    
    /**
     * With a BitSet the next set bit from current is found and stored; otherwise indices run from
     * start to last inclusive, and last of -1 means empty.
     */
    boolean hasNext()
    {
      BitSet bs = ii.getDenseIndex();
      if(null != bs)
      {
        this.nextBit = bs.nextSetBit(this.current);
        return (-1 != nextBit);
      }

      // not using BitSet
      int last = ii.getLast();
      if(-1 == last)
      { // empty
        return false;
      }
      else if( current <= last)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * hasNext() must be called before next() in BitSet mode, because nextBit is cleared after each
     * return.
     */
    int next()
    {
      if(null != ii.getDenseIndex())
      { // using a BitSet to track indices
        if(-1 == this.nextBit)
        {
          throw new NoSuchElementException();
        }
        this.current = this.nextBit + 1;
        int rc = this.nextBit;
        this.nextBit = -1;
        return rc;
      }
      else
      { // not using BitSet to track indices
        int last = ii.getLast();
        if(-1 == last)
        { // empty
          throw new NoSuchElementException();
        }
        else if( current <= last)
        {
          return current++;
        }
        else
        {
          throw new NoSuchElementException();
        }
      }
    }

  }
  
  /**
   * Track index information, from the index (0-based)
   * of a property set having BitSets over the set of 
   * target objects (Columns, Fields, etc.) to which the
   * property set applies.<br>
   * A contiguous run of indices is kept as a start/last range.
   * Once an index is added that does not extend the run,
   * a BitSet representation is used instead.
   * 
   */
  static class IndexInfo
  {
    private final int maxSize;
    private int start = -1;
    private int last = -1;
    private BitSet denseIndex = null;    
    
    IndexInfo(final int maxSize)
    {
      this.maxSize = maxSize;
      this.denseIndex = null;
    }
    
    int getSize()
    {
      if(null != denseIndex)
      { // must round to next basic size
        // Integer division happens before ceil, so this gives BitSet words times 4; e.g. size 64
        // gives (127/64)*4 = 4.
        return (int) Math.ceil((denseIndex.size()+63)/64*4);
      }
      else
      {
        return 0;
      }
    }
 
    // optimized for sparse index assumption
    void set(final int idx)
    {
      if(idx < 0)
      {
        throw new NoSuchElementException();
      }
      if(null != denseIndex)
      { // have BitSet implementation
        denseIndex.set(idx);
      }
      // not yet converted to BitSet
      else if (-1 == this.start)
      { // index is empty
        this.last = idx;
        this.start = idx;
      }
      else if(idx == this.last+1)
      {
        this.last = idx;
      }
      else
      {
        // The run start..last is copied over so no earlier index is lost, e.g. run 2..4 then 7
        // gives bits 2,3,4,7.
        this.denseIndex = new BitSet(maxSize);
        this.denseIndex.set(this.start, this.last+1);
        this.denseIndex.set(idx);
        this.last = -1;
        this.start = -1;
      }
    }

    /**
     * No way to reset values.
     */
    int getStart()
    {
      return this.start;
    }
    
    /**
     * No way to reset values.
     */
    int getLast()
    {
      return this.last;
    }
    
    BitSet getDenseIndex()
    {
      return this.denseIndex;
    }
    
  } //IndexInfo

  /** 
   * For a specific property, identify the number of times the property
   * is used and the set of indices (objects) it applies to.
   */
  static class StringInfo
  {
    /**
     * How many times the property is used.
     * Initialized to 1, not 0, as instantiation often corresponds 
     * to going in use, hence the +1.
     */
    private int hits = 1;
    private IndexInfo index;    
    public StringInfo(final int maxSize)
    {
      index = new IndexInfo(maxSize);
    }
    
    IndexInfo getIndex()
    {
      return this.index;
    }
    
    void incrHits()
    {
      ++hits;
    }
  
    void addToIndex(final int nextIndex)
    {
      this.index.set(nextIndex);
    }
    
    int getHits()
    {
      return this.hits;
    }
    
    int getSize()
    {
      return this.index.getSize();
    }
    
    void clear()
    {
      this.index = null;
    }
    
  } // StringInfo

  /**
   * For caching, we need to build a key using a combination
   * of strings, such as PropertyName and PropertyValue.
   * This is essentially a KV Pair of Strings.
   * Objects in this class are immutable.
   * 
   */
  static class StringPair implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private final String s1;
    private final String s2;
    
    public StringPair(final String s1, final String s2)
    {
      super();
      if(null == s1 || null == s2)
      {
        throw new IllegalArgumentException("StringPair null input");
      }
      this.s1 = s1;
      this.s2 = s2;
    }
  
    @Override
    public int hashCode()
    {
      return Objects.hash(this.s1,this.s2);
    }

    @Override
    public boolean equals(final Object oth)
    {
      if(!(oth instanceof StringPair))
      {
        return false;
      }
      StringPair oth2 = (StringPair)oth;
      return s1.equals(oth2.getString1()) && s2.equals(oth2.getString2());
    }

    String getString1()
    {
      return this.s1;
    }
    
    String getString2()
    {
      return this.s2;
    }
    
    public String toString()
    {
      return s1+"="+s2;
    }
    
  } // StringPair

  /**
   * Build the ArrayList of property sets.
   * Now it is too late to update the "local" view of property sets.
   */
  public void deflate()
  {
    if(this.deflated)
    {
      return;
    }
    // Set before the null check so getProperties works even when caching was never on.
    this.deflated = true;    
    if(null == propMap || null == pcList)
    {
      return;
    }
    
    // compute size under the assumption that there is a lot of duplication
    this.propList = new ArrayList<StringPair>(this.numNonUnique);
        
    // The following variables are initialized and computed
    // only if logging is enabled
    long entryLen = 0;
    long totalCacheSize = 0;
    long cachedSize = 0;
    long totalUnCachedSize = 0;
    long infoOverhead = 0;
    long totalCachedHits = 0;
    long numDenseIndex = 0;
    long totalSizeInfMap = 0;
    long totalUnCachedHits = 0;

    try
    {
      if( null != this.parentMetrics )
      {
        this.parentMetrics.getSubTask(this.parentTask).startSubTask(this.task);
      }
      for(Map.Entry<StringPair,StringInfo> en : propMap.entrySet())
      {
        StringPair sp = en.getKey();
        StringInfo si = en.getValue();
        int hits = si.getHits();
        if (LOG.isInfoEnabled() )
        { // additional logging
          entryLen =  sp.getString1().length()+sp.getString2().length();
          totalSizeInfMap += entryLen * hits;
          infoOverhead += si.getSize();
        }

        // A pair seen by only one property set stays local to that set; pairs with two or more
        // hits go into the shared propList.
        if( hits == HITS_THRESHOLD )
        {
          // don't cache as a scalar
          addLocalProperty(si, sp, this.pcList);
          if (LOG.isInfoEnabled() )
          {
            totalUnCachedSize += entryLen*hits;
            totalUnCachedHits += hits;
          }
        }
        else
        { // worthwhile to cache
          if (LOG.isInfoEnabled() )
          {
            totalCacheSize += entryLen*hits;
            cachedSize += entryLen;
            totalCachedHits += hits;
            if(null != si.getIndex().getDenseIndex())
            {
              ++numDenseIndex;
            }
          }
          addCacheProperty(si, this.pcList, propList.size(), this.numNonUnique);
          propList.add(sp);
        }
        // Index data is dropped per entry as soon as it is used, since propMap is discarded after
        // deflate.
        si.clear();
      } // for on Map.Entry
    }
    finally
    {
      if(null != this.parentMetrics )
      {
        TaskMetrics sm = this.parentMetrics.getSubTask(this.parentTask);
        if(null != sm)
        {
          sm = sm.getSubTask(this.task);
          if(null != sm)
          {
            JXADMetrics.endAndLog(sm);
          }
        }
      }
    } // finally
    if (LOG.isInfoEnabled() && null != propList)
    {
      LOG.info("PropCacheMgr deflate temp cache:"
        +" size of propMap="+propMap.size()
        +", propList size="+propList.size()
        +", num StringPairs in final cache="+this.numNonUnique
        +", totalSizeInfMap="+totalSizeInfMap
        +", number of property lookups="+numLookup
        +", string info overhead="+infoOverhead
        +", numDenseIndex="+numDenseIndex);
      LOG.info("PropCacheMgr deflate final cache:"
          +", totalCacheSize(size*hits)="+totalCacheSize
          +", cached size="+cachedSize
          +", totalHits on cached elements="+totalCachedHits
          +", totalUnCachedHits="+totalUnCachedHits
          +", avgHits on cahced elements="
          +(numNonUnique == 0 ? 0 : totalCachedHits/numNonUnique)
          +", totalUnCachedSize="+totalUnCachedSize);
      LOG.info("PropCacheMgr deflate-savings="+(totalCacheSize-cachedSize));
    }
    // Once deflated, later getPropCache calls see null maps and build uncached wrappers.
    pcList = null;
    propMap = null;
  }

  /**
   * One call per column/field/property. While we build a data structure
   * here, the structure is not tied to any particular cardinality. 
   * 
   * @param props
   * @return Always returns a non-null value.
   */
  public PropCache getPropCache(Properties props)
  {
    if(null == props)
    {
      props = new Properties(); // guarantee props is not null
    }
    if(null == this.propMap || null == this.pcList )
    { // not doing caching
      return new PropCache(props);
    }
    PropCache pc = new PropCache(props);
    // Empty sets still take a slot in pcList so indices stay aligned with the order of calls.
    if(props.isEmpty())
    {
      pcList.add(pc);
      return pc;
    }
    // The index of this set is its future position in pcList; it is added only after all pairs are
    // recorded.
    final int nextIdx = pcList.size();
    try
    {
      if( null != this.parentMetrics )
      {
        this.parentMetrics.getSubTask(this.parentTask).startSubTask(this.task);
      }

      StringInfo si;
      StringPair sp = null;
      for (Enumeration<?> mPropertyNames = props.propertyNames();
           mPropertyNames.hasMoreElements();)
      {
        String n = mPropertyNames.nextElement().toString();
        String v = props.getProperty(n);
        sp = new StringPair(n, v);
        si = this.propMap.get(sp);
        if (LOG.isDebugEnabled() )
        {
          // numLookup is counted only when debug logging is on, so the info log shows 0 otherwise.
          ++this.numLookup;
        }
        if(null == si)
        {
          si = new StringInfo(this.numPropSets);
          si.addToIndex(nextIdx);
          this.propMap.put(sp, si);
        }
        else
        {
          si.addToIndex(nextIdx);
          // numNonUnique counts a pair once, at the moment its second use is seen.
          if(HITS_THRESHOLD == si.getHits())
          {
            ++this.numNonUnique;          
          }
          si.incrHits();
        }
      } //..for
      // The caller's Properties is emptied: its pairs live in propMap until deflate puts them back
      // locally or into propList.
      props.clear();
      pcList.add(pc);
      return pc;
    }
    finally
    {
      if(null != this.parentMetrics )
      {
        TaskMetrics sm = this.parentMetrics.getSubTask(this.parentTask);
        if(null != sm)
        {
          sm = sm.getSubTask(this.task);
          if(null != sm)
          {
            JXADMetrics.endAndLog(sm);
          }
        }
      }
    }
  }

  /** 
   * Get properties associated with an given property set.
   * 
   * @param propCache
   * @return Properties
   */
  public Properties getProperties(final PropCache propCache)
  {
    if(!this.deflated)
    {
      throw new IllegalStateException("must have called deflate");
    }
    if(null == propCache)
    { // no property set: return an empty one
      return new Properties();
    }
    final Properties localProps = propCache.getProps();
    if(null == localProps)
    { // this should never occur
      return new Properties();
    }
    final BitSet bs = propCache.getBitSet();

    // With no bits set or no cache, the local Properties object itself is returned, not a copy.
    if(null == bs || null == this.propList)
    { // no cached properties for this set, only local ones
      return localProps;
    }
    // need to add back each of the "cached" items and any "local" items
    final Properties mergedProps = new Properties();
    for(int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i+1))
    {
      final StringPair sp = this.propList.get(i);
      mergedProps.setProperty(sp.getString1(), sp.getString2());
    }
    // now local properties
    for( Enumeration<?> pNames = localProps.propertyNames(); pNames.hasMoreElements(); )
    {
      final String n = pNames.nextElement().toString();
      mergedProps.setProperty(n,localProps.getProperty(n));
    }
    return mergedProps;
  }
  
  /**
   * Return the number of string pairs (prop_name=prop_value) used by
   * more than one property set, i.e. the number of cached pairs.
   * To make this number useful, it is best to call this method after
   * calling deflate()
   * 
   * @return The number of cached string pairs (prop_name=prop_value).
   */
  public int getNumNonUniqueProperties()
  {
    return this.numNonUnique;
  }  
}
