/*
 * Supplies Hive with the input format, output format and SerDe classes for a table, falling back
 * to sequence-file formats and LazySimpleSerDe for any class not given at construction. When input
 * jobs are configured, it adds one flag property to the job. Filters are never pushed down: the
 * whole predicate is handed back as residual, so Hive applies all of it itself. The Configuration
 * lives in a public field filled by setConf.
 */
package oracle.hadoop.sql.xcat.common;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.security.authorization.DefaultHiveAuthorizationProvider;
import org.apache.hadoop.hive.ql.security.authorization.HiveAuthorizationProvider;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;

public final class XCatStorageHandler implements HiveStorageHandler, HiveStoragePredicateHandler
{
  /**
   * Null until setConf is called; getConf covers that case without storing anything here.
   */
  public Configuration conf;

  /**
   * Any of these three may be null, which makes the matching getter return its default class.
   */
  private Class<? extends InputFormat> ifClass;
  private Class<? extends OutputFormat> ofClass;
  private Class<? extends SerDe> serDeClass;

  public XCatStorageHandler()
  {
  }

  /**
   * Each name is loaded with Class.forName, and a missing class throws ClassNotFoundException. The
   * casts are unchecked, so this does not verify that the loaded class implements the expected
   * interface.
   */
  public XCatStorageHandler(String ifClassName, String ofClassName, String serDeClassName) throws ClassNotFoundException
  {
    this((Class<? extends InputFormat>)Class.forName(ifClassName),
         (Class<? extends OutputFormat>)Class.forName(ofClassName),
         (Class<? extends SerDe>)Class.forName(serDeClassName));
  }
  
  public XCatStorageHandler(Class<? extends InputFormat> ifClass, Class<? extends OutputFormat> ofClass, Class<? extends SerDe> serDeClass)
  {
    this.ifClass = ifClass;
    this.ofClass = ofClass;
    this.serDeClass = serDeClass;
  }

  @Override
  public Class<? extends InputFormat> getInputFormatClass()
  {
    // A handler built with the no-argument constructor, for example, reads through
    // SequenceFileInputFormat.
    return (null != ifClass) ? ifClass : SequenceFileInputFormat.class;
  }

  @Override
  public Class<? extends OutputFormat> getOutputFormatClass()
  {
    return (null != ofClass) ? ofClass : SequenceFileOutputFormat.class;
  }

  @Override
  public Class<? extends SerDe> getSerDeClass()
  {
    return (null != serDeClass) ? serDeClass : LazySimpleSerDe.class;
  }

  @Override
  public HiveMetaHook getMetaHook()
  {
    // Returning null supplies no metastore hook for table creation or deletion.
    return null;
  }

  @Override
  public void configureInputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
  {
    // A null map is skipped instead of failing.
    if(null != jobProperties)
    {
      // The key is used exactly as spelled here, and readers of the job properties must match it.
      String xcatHndlrConf = "XCatStorageHndler";
      jobProperties.put(xcatHndlrConf, "true");
    }
  }

  @Override
  public void configureOutputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
  {
  }

    @Override
    public void configureJobConf(TableDesc tableDesc, JobConf jobConf) {
    }

    @Override
    public Configuration getConf() {
    // When no configuration was set, a new default Configuration is built on each call and never
    // kept, so changes made to it are lost.
    return (null != conf) ? conf : new Configuration();
    }

    @Override
    public void setConf(Configuration configuration)
    {
      this.conf = configuration;
    }

    @Override
    public HiveAuthorizationProvider getAuthorizationProvider() throws HiveException
    {
      return new DefaultHiveAuthorizationProvider();
    }

    @Deprecated
    @Override
    public void configureTableJobProperties(TableDesc tableDesc, Map<String, String> jobProperties)
    {
    }

  @Override
  public String toString()
  {
    // Returns the fully qualified class name.
    return this.getClass().getName();
  }

  @Override
  public DecomposedPredicate decomposePredicate(JobConf jobConf, Deserializer deserializer, ExprNodeDesc predicate)
  {
       DecomposedPredicate decomposedPredicate = new DecomposedPredicate();
     
       // With nothing pushed, the storage layer receives no filter.
       decomposedPredicate.pushedPredicate = null;
       // The cast throws ClassCastException if the predicate is not a generic function node.
       decomposedPredicate.residualPredicate = (ExprNodeGenericFuncDesc)predicate;
       return decomposedPredicate;  
  }
  
}
