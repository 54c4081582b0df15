package oracle.hadoop.sql.xcat.hadoop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeInfoWithStorage;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;

public abstract class XCatInfm extends Configured
{
  private static final Log LOG=
    LogFactory.getLog( XCatInfm.class );

  protected long totalLength;

  // XCatBlockMgr shared by splits
  protected XCatBlockMgr blkMgr;

  // split info
  protected String[] hosts;
  protected String[] storageIDs;

  /** HDFS file system object */
  protected FileSystem fs=null;

  /**
   * flag set to true if all Infm splits are splits on files.
   * The type of the base split is either
   * {@link org.apache.hadoop.mapred.FileSplit} for mapred
   * or {@link org.apache.hadoop.mapreduce.lib.input.FileSplit}
   * for mapreduce.
   */
  protected boolean isAllFileSplits=false;

  // flag set based on the configuration for storage index
  // true is enabled; false is disabled
  protected final boolean isStorageIndexEnabled;

  /**
   * flag set to true when the storage index can be used. This will be
   * true when all of these conditions are met:
   * - isStorageIndexEnabled is true
   * - isAllFileSplits is true
   * - isPartBlockMgrEnabled is true
   */
  protected boolean isStorageIndexCompatible=false;

  // block mgr boolean flag for getting partition (table) block data
  protected final boolean isPartBlockMgrEnabled;

  // flag is set to true if empty splits may be eliminated
  protected boolean pruneEmptySplits;
  
  // partition info pulled up to XCatInfm level
  protected final Integer rfn;
  protected final Integer afn;
  protected final Integer tsn;
  protected final List<String> location;
  protected final Class inputFormatClass;
  protected final int partId;
  protected final Integer partNum;

  /**
   * @param conf the {@link Configuration} instance.
   * @param pInfo the part info; when null, defaults are used.
   */
  public XCatInfm( Configuration conf,
    XCatPartInfo pInfo ) throws ClassNotFoundException
  {
    super(conf);
    
    if( null==conf )
      throw new IllegalArgumentException( "null conf" );

    if( null != pInfo )
    {
      this.pruneEmptySplits=pInfo.isPruneEmptySplitsEnabled();
      // Storage index defaults to enabled when "si.enabled" is absent from the configuration.
      this.isStorageIndexEnabled=conf.getBoolean("si.enabled",true);
      this.location=pInfo.getLocation();
      // Resolving the class here throws ClassNotFoundException at construction, before any splits
      // are computed.
      this.inputFormatClass=conf.getClassByName( pInfo.getInputFormatClassName() );
      this.isPartBlockMgrEnabled=pInfo.getIsBlockMgrEnabled();
      if( LOG.isDebugEnabled() )
        LOG.debug( "pInfo isPartBlockMgrEnabled="+this.isPartBlockMgrEnabled );
      this.partId=pInfo.getPartitionId();
      this.partNum=pInfo.getPartNum();
      this.rfn=pInfo.getRFN();
      this.afn=pInfo.getAFN();
      this.tsn=pInfo.getTSN();
    }
    else
    {
      // Without part info every partition number is 0, the location list is empty and no input
      // format class is known.
      this.pruneEmptySplits=false;
      this.isStorageIndexEnabled=true;
      this.location=new ArrayList<String>( 0 );
      this.inputFormatClass=null;
      this.isPartBlockMgrEnabled=true;
      this.partId=0;
      this.partNum=0;
      this.rfn=0;
      this.afn=0;
      this.tsn=0;
    }
  }

  /**
   * computes the base splits.
   */
  public abstract void computeBaseSplits()
    throws IOException, InterruptedException, ClassNotFoundException;

  /**
   * add {@link XCatSplit} to xcatSplits list with estimated split size.
   */
  public abstract void addXCatSplits( List<XCatSplitInfo> xcatSplits )
    throws IOException, InterruptedException, ClassNotFoundException;

  /**
   * indicates if this part will operate on mapred API.
   * @return false, unless overwritten by subclass.
   */
  public boolean isMapred()
  {
    return false;
  }

  /**
   * indicates if this part will operate on mapreduce API.
   * @return false, unless overwritten by subclass.
   */
  public boolean isMapreduce()
  {
    return false;
  }


  /**
   * returns the total length in bytes of the input splits.
   *
   * @return the total length of the input data
   */
  public long getLength()
  {
    return this.totalLength;
  }

  /**
   * returns number of splits.
   */
  public abstract int getNumSplits();
  
  public void setIsAllFileSplits( boolean isAllFileSplits )
  {
    this.isAllFileSplits=isAllFileSplits;
  }

  /**
   * indicates if all the base splits are splits of a file
   */
  public boolean isAllFileSplits()
  {
    return this.isAllFileSplits;    
  }

  /**
   * indicates if all requirements for XCatBlockMgr to be used with Storage Indexes.
   *
   * <ul><li>isStorageIndexEnabled
   * <li>isAllFileSplits
   * <li>isPartBlockMgrEnabled
   * </ul>
   */
  public boolean isStorageIndexCompatible()
  {
    // flag set if all requirements to use the XCatBlockMgr are satisfied
    return isStorageIndexCompatible;
  }

  /**
   * indicates if storage index is enabled.
   * @return true if storage index is enabled.
   */
  public boolean isStorageIndexEnabled()
  {
    return isStorageIndexEnabled;
  }
  
  // ++ static hadoop methods ++

  /**
  * copy the job properties into the job config.
  *
  *@param props the job properties to copy
  *@param jConf the jobConf to copy the properties to
  */
  protected void copyJobPropertiesToJobConf( Map<String, String> props,
    Configuration jConf )
  {
    for( Map.Entry<String,String> prop : props.entrySet() )
      jConf.set( prop.getKey(), prop.getValue() );
  }


  /**
   * Indicates if a location should be made qualified. If it starts with
   * '{', it looks like a nameservice and should not be made qualified.
   */
  protected static boolean shouldMakeQualified(final String text)
  {
    // For example "{ns}/data" is passed through unchanged, while "/data" is qualified against the
    // file system.
    return !text.startsWith( "{" );
  }

  /**
   * expand the input paths into actual HDFS paths.
   * Includes some simple wildcard processing.
   */
  private static void listStatus( FileSystem fs,
    Configuration conf, Path path, boolean expandDir, boolean makeQual,
    List<Path> paths ) throws IOException
  {
    listStatus(fs, conf, path, expandDir, makeQual, false, paths);
  }

  /**
   * expand the input paths into actual HDFS paths.
   * Includes some simple wildcard processing.
   */
  private static void listStatus( FileSystem fs,
    Configuration conf, final Path pathI, final boolean expandDir,
    boolean makeQual, final boolean minimalExp, List<Path> paths ) throws IOException
  {
    // if fs is null, get the default
    if( null==fs )
      fs=FileSystem.get( conf );

    final InFmPathFilter pf=
      new InFmPathFilter( LOG.isDebugEnabled() );

    FileStatus fstatus=null;

    Path path=pathI;
    // When the path is qualified and neither expansion mode is asked for, it is added without any
    // file system lookup.
    if( makeQual )
    {
      path=fs.makeQualified( path );
      if( LOG.isDebugEnabled() )
        LOG.debug( "listStatus qualified path ="+path.toString() );
      if( !expandDir && !minimalExp )
      {
        paths.add( path );
        return;
      }
    }

    // try to check the initial path; if it does not exist, fall
    // back to wild card processing.
    // If input path is a dir, then get all files in dir and subdirs.
    try
    {
      // A missing path is not an error here; it may be a glob, which listGlobStatus resolves or
      // rejects.
      fstatus=fs.getFileStatus( path );
    } catch( FileNotFoundException fnfe )
    {
      LOG.debug( "listStatus initial path check failed, proceed to wild card processing" );
    }

    int numExpanded=0;

    if( null!=fstatus )
    {
      if( fstatus.isFile() )
      {
        paths.add( fstatus.getPath() );
      }
      else
      if( fstatus.isDirectory() )
      {
        if( expandDir )
        {
          // Only files under the directory are counted in numExpanded; a plain file adds a path
          // but leaves the count at 0.
          numExpanded+=getExpandedResults(fs, fstatus, pf, paths);
        }
        else
        {
          // for whole dir and table, just pass the Path.
          paths.add( path );
        }
      }
      else
      {
        throw new IOException(
          "listSatus - not file or directory "+fstatus.getPath().toString() );
      }
    }
    else
    {
      numExpanded=listGlobStatus( fs, path, pf, expandDir, minimalExp, paths );
    }

    if( LOG.isDebugEnabled() )
    {
      LOG.debug( "listStatus numExpanded="+numExpanded );
      for( Path f : paths )
        LOG.debug( "listStatus(final) file ="+f.toString() );
    }
  }

  private static int listGlobStatus( FileSystem fs, Path path,
    InFmPathFilter pf, final boolean expandDir, final boolean minimalExp,
    List<Path> paths ) throws IOException 
  {
    int numFiles=0;

    // The filter drops matches whose names start with "_" or ".", so a glob matching only such
    // entries fails as not existing.
    FileStatus[] matches=fs.globStatus(path, pf);

    if( null==matches || 0==matches.length )
      throw new IOException("Input path does not exist: " + path);

    // Minimal expansion adds the glob matches themselves, directories included, without listing
    // their contents.
    if( minimalExp )
    {
      if( LOG.isDebugEnabled() )
        LOG.debug( "return minimalExpansion paths" );
      for( FileStatus globStat: matches )
      {
        paths.add( globStat.getPath() );
        numFiles++;
      }
    }
    else if( expandDir )
    {
      for( FileStatus globStat : matches )
      {
        // if not a simple file, expand the directory and retrieve listStatus
        if( globStat.isDirectory() )
        {
          numFiles+=
            getExpandedResults( fs, globStat, pf, paths );
        }
        else
        {
          paths.add( globStat.getPath() );
        }
      }
    }
    else
    {
      // just pass the wild card Path itself.
      paths.add( path );
    }
            
    return numFiles;
  }

  protected static int getExpandedResults( FileSystem fs,
    FileStatus fstatus, InFmPathFilter pf, List<Path> paths ) throws IOException
  {
    int numExpanded=0;

    if( fstatus.isDirectory() )
    {
      Path fpath=fstatus.getPath();
      numExpanded+=expandDir(fpath, fs, pf, paths);
      if( LOG.isDebugEnabled() )
        LOG.debug( "getExpanded paths isDir "+fpath.toString() );
    }
    else
    {
      throw new IOException( "not a directory" );
    }

    if( LOG.isDebugEnabled() )
    {
      LOG.debug( "getExpanded num paths : "+paths.size() );

      if( null!=pf )
        LOG.debug( "path filter pass="+pf.getNumPass()+" fail="+pf.getNumFail());
    }

    return numExpanded;
  }

  private static int expandDir(Path path, FileSystem fs, PathFilter inputFilter,
                                   List<Path> paths) throws IOException {
    int numExpanded=0;

    // Recursion goes through every subdirectory depth; the filter also prunes hidden or underscore
    // directories, so their contents are skipped.
    for (FileStatus stat: fs.listStatus(path, inputFilter))
    {
      if (stat.isDirectory())
      {
        numExpanded+= expandDir(stat.getPath(), fs, inputFilter, paths);
      }
      else
      {
        paths.add(stat.getPath());
        numExpanded++;
      }
    }
    return numExpanded;
  }


  /**
   * PathFilter used when expanding a directory; all files are included
   * except those that start with underscore or dot.
   */
  private static class InFmPathFilter implements PathFilter
  {
    private int numPass;
    private int numFail;
    private final boolean debug;
    
    public InFmPathFilter( boolean isDebugEnabled )
    {
      this.debug=isDebugEnabled;
    }

    protected int getNumPass()
    {
      return this.numPass;
    }

    protected int getNumFail()
    {
      return this.numFail;
    }
    
    @Override
    public boolean accept(Path path)
    {
      String name = path.getName();
      boolean accept= !name.startsWith("_") && !name.startsWith(".");
      // Counters are kept only in debug mode, so getNumPass and getNumFail read 0 otherwise.
      if( debug )
      {
        if(accept)
          numPass++;
        else
          numFail++;
      }
      return accept;
    }
  }

  /**
   * init the hosts and storage ids info from the LocatedBlock.
   */
  protected void initStorageInfo( LocatedBlock locatedB )
  {
    // Both arrays are reset first so a block without usable locations leaves hosts and storageIDs
    // null instead of the previous block's values.
    this.hosts=null;
    this.storageIDs=null;

    if( null==locatedB )
      return;

    DatanodeInfo[] dinfos=locatedB.getLocations();
    if( null==dinfos || 0==dinfos.length )
      return;

    int len=dinfos.length;

    DatanodeInfoWithStorage[] dnodes=
      new DatanodeInfoWithStorage[ len ];

    // cast each DatanodeInfo to DatanodeInfoWithStorage;
    // give up if any is not a DatanodeInfoWithStorage
    for( int i=0; i < dinfos.length ; i++ )
    {
      DatanodeInfo dinfo=dinfos[i];

      // One location without storage info drops all of them, leaving both arrays null.
      if( ( null==dinfo ) || !(dinfo instanceof DatanodeInfoWithStorage) )
        return;

      dnodes[i] = (DatanodeInfoWithStorage)dinfo;
    }

    // Sorting gives a fixed order for the same replicas, and keeps hosts[i] and storageIDs[i] from
    // the same datanode.
    Arrays.sort( dnodes, DataNodeComp.INSTANCE );

    this.hosts=new String[len];
    this.storageIDs=new String[len];

    // Now copy in sorted order
    for( int i=0 ; i < len ; i++ )
    {
      DatanodeInfoWithStorage dn=
        dnodes[i];

      this.hosts[i]=dn.getHostName();
      this.storageIDs[i]=dn.getStorageID();

      if( LOG.isDebugEnabled() )
        LOG.debug( "host="+dn.getHostName()+" storageID="+dn.getStorageID() );
    }
  }

  /**
   * Sort by hostname as primary key and storage ID as secondary
   * key.
   */
  static class DataNodeComp implements Comparator<DatanodeInfoWithStorage> {
    static final DataNodeComp INSTANCE = new DataNodeComp();
    @Override
    public int compare(DatanodeInfoWithStorage o1, DatanodeInfoWithStorage o2) {
      // primary key is hostName
      int compHost=o1.getHostName().compareTo(o2.getHostName());
      if( 0!=compHost )
        return compHost;

      // secondary key is storage ID
      return o1.getStorageID().compareTo(o2.getStorageID());
    }
  }

  /**
   * set the HDFS file system object
   */
  public void setFileSystem( final FileSystem fs )
  {
    this.fs=fs;
  }

  /**
   * sets the {@link XCatBlockMgr}
   */
  public void setBlockMgr( final XCatBlockMgr blkMgr )
  {
    this.blkMgr=blkMgr;
  }
  
  protected void setIsStorageIndexCompatible()
  {
    // Call this after setIsAllFileSplits; the result is fixed at call time and does not follow
    // later flag changes.
    this.isStorageIndexCompatible=
      isStorageIndexEnabled && isAllFileSplits && isPartBlockMgrEnabled;

    if( LOG.isDebugEnabled() )
      LOG.debug( "isAllFileSplits="+isAllFileSplits+" isStorageIndexEnabled="+isStorageIndexEnabled+" isPartBlockMgrEnabled="+isPartBlockMgrEnabled+" isStorageIndexCompatible="+isStorageIndexCompatible );
  }

  /**
   * expand the input paths into actual HDFS paths.
   * Includes some simple wildcard processing.
   */
  public static List<Path> getInputPath( Configuration jConf,
    FileSystem fs, List<String> ips )  throws IOException
  {
    return getInputPath(jConf, fs, false, ips);
  }

  /**
   * expand the input paths into actual HDFS paths.
   * Includes some simple wildcard processing.
   * Returns null if the configuration or the location list is null or empty.
   */
  public static List<Path> getInputPath( Configuration jConf,
    FileSystem fs, final boolean minimalExp, List<String> ips ) 
    throws IOException
  {
    List<Path> allPaths=null;

    // Null, not an empty list, is returned for a null configuration or empty location list, while
    // blank entries are skipped and can still give an empty list.
    if( null!=jConf && null!=ips && 0!=ips.size() )
    {
      allPaths=new ArrayList<>();
      final boolean expandDir=jConf.getBoolean( "com.oracle.bigdata.expanddir", false );

      if( LOG.isDebugEnabled() )
        LOG.debug( "minimalExpansion="+minimalExp );
      // Directory expansion wins; minimal expansion applies only when
      // "com.oracle.bigdata.expanddir" is false.
      final boolean mExpand=(expandDir) ? false:minimalExp;

      // simple addition and the path needs to be qualified
      for( String dir : ips )
      {
        if( ( null==dir ) || dir.trim().isEmpty() )
          continue;

        final boolean makeQual=XCatInfm.shouldMakeQualified( dir );

        Path path=new Path( dir );

        if( LOG.isDebugEnabled() )
          LOG.debug( "getInputPath="+path.toString() );

        listStatus(fs, jConf, path, expandDir, makeQual, mExpand, allPaths);
      }
    }
    return allPaths;
  }
}
