package oracle.hadoop.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Test environment shared by all test classes of a JVM, made once on first use under
 * target/test-env: a config folder (bigdata.properties and the cluster's properties for the
 * provider, hive-site.xml for the Hive client, as a cluster's config dirs would give them), an
 * embedded Hive metastore on Derby, the local file system as default file system, and the
 * JXADProvider singleton. Cluster properties do not reach the Hadoop/Hive Configuration (only
 * access parameters do, filtered by conf.prop_mod/prop_list), so the metastore is set in
 * hive-site.xml.
 */
public final class TestEnv
{
  /** Input format, output format and serde of Hive text, Parquet and ORC tables. */
  public static final String[] TEXT = {"org.apache.hadoop.mapred.TextInputFormat",
    "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat",
    "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"};
  public static final String[] PARQUET = {"org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
    "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat",
    "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe"};
  public static final String[] ORC = {"org.apache.hadoop.hive.ql.io.orc.OrcInputFormat",
    "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat", "org.apache.hadoop.hive.ql.io.orc.OrcSerde"};

  public static final String CLUSTER = "test";
  // one folder per JVM, so test runs side by side do not share a metastore
  public static final File DIR = new File("target/test-env/"
    + java.lang.management.ManagementFactory.getRuntimeMXBean().getName()).getAbsoluteFile();
  public static final File CONF_DIR = new File(DIR, "conf");

  /**
   * Set only once init has fully succeeded, so a failed init is retried (and DIR wiped again) on
   * the next call.
   */
  private static boolean ready = false;
  private static JXADProvider provider;
  private static IMetaStoreClient metastore;

  private TestEnv()
  {}

  private static synchronized void init()
  {
    if (ready)
      return;
    try
    {
      // DataNucleus 3.2 misreads Java 17's version and maps no types: it reads the version once,
      // so give it 1.8.0 and put the real one back for the others (JAXB); test harness only.
      String javaVersion = System.getProperty("java.version");
      System.setProperty("java.version", "1.8.0");
      // Makes DataNucleus read and cache the version now, while the property still says 1.8.0.
      org.datanucleus.util.JavaUtils.getJREMajorVersion();
      System.setProperty("java.version", javaVersion);
      // Clears what an earlier JVM with the same runtime name left behind, including the Derby
      // metastore.
      FileUtils.deleteDirectory(DIR);
      CONF_DIR.mkdirs();
      // Must be set before Derby starts, or its log goes to the working directory.
      System.setProperty("derby.stream.error.file", new File(DIR, "derby.log").getPath());
      write(new File(CONF_DIR, "bigdata.properties"), "bigdata.cluster.default=" + CLUSTER
            + "\nimpersonation.blacklist=general_only\n");
      // cluster properties for every test: src/test/resources/test-cluster.properties, if any
      try (InputStream in = TestEnv.class.getResourceAsStream("/test-cluster.properties"))
      {
        if (null != in)
          FileUtils.copyInputStreamToFile(in, new File(CONF_DIR, CLUSTER + ".properties"));
      }
      StringBuilder site = new StringBuilder("<configuration>\n");
      String[][] props = {
        {"javax.jdo.option.ConnectionURL",
         "jdbc:derby:;databaseName=" + new File(DIR, "metastore_db") + ";create=true"},
        {"hive.metastore.schema.verification", "false"},
        {"datanucleus.autoCreateSchema", "true"},
        {"datanucleus.fixedDatastore", "false"},
        {"hive.metastore.warehouse.dir", "file://" + new File(DIR, "warehouse")},
        {"fs.defaultFS", "file:///"}};
      for (String[] p : props)
        site.append("<property><name>").append(p[0]).append("</name><value>").append(p[1])
            .append("</value></property>\n");
      File hiveSite = new File(CONF_DIR, "hive-site.xml");
      write(hiveSite, site.append("</configuration>\n").toString());
      // Must come before the HiveConf is made, so that it reads this file and not one on the
      // classpath.
      HiveConf.setHiveSiteLocation(hiveSite.toURI().toURL());
      metastore = new HiveMetaStoreClient(new HiveConf());
      ready = true;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("test environment", e);
    }
  }

  /** The provider singleton on the test config folder and cluster. */
  public static synchronized JXADProvider provider()
  {
    init();
    // Made lazily, once; if getProvider throws, the field stays null and the next call tries
    // again.
    if (null == provider)
    {
      try
      {
        provider = JXADProvider.getProvider(CONF_DIR.getPath(), CLUSTER, "4.0.0");
      }
      catch (Throwable t)
      {
        throw new IllegalStateException("provider", t);
      }
    }
    return provider;
  }

  public static IMetaStoreClient metastore()
  {
    init();
    return metastore;
  }

  /** The cluster properties as the provider loads them: bigdata.properties, then the cluster's. */
  public static Properties clusterProperties() throws IOException
  {
    init();
    Properties p = new Properties();
    for (String f : new String[] {"bigdata.properties", CLUSTER + ".properties"})
      try (InputStream in = new FileInputStream(new File(CONF_DIR, f)))
      {
        p.load(in);
      }
    return p;
  }

  /** Columns from name, type pairs: cols("id", "int", "name", "string"). */
  public static List<FieldSchema> cols(String... nameTypes)
  {
    List<FieldSchema> cols = new ArrayList<FieldSchema>();
    // Expects an even count: an odd one throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < nameTypes.length; i += 2)
      cols.add(new FieldSchema(nameTypes[i], nameTypes[i + 1], null));
    return cols;
  }

  /**
   * Creates (or re-creates) a Hive table, and its database if needed. A table with a location
   * is external, one without is managed (the metastore picks the location).
   * @param partKeys partition keys, or null
   * @param format TEXT, PARQUET, ORC or another {input format, output format, serde}
   * @param serdeParams serde parameters, or null (text tables get serialization.format 1)
   * @param tableParams table parameters, or null
   * @return the table as stored by the metastore
   */
  public static Table createTable(String db, String name, List<FieldSchema> cols,
                                  List<FieldSchema> partKeys, String[] format, String location,
                                  Map<String, String> serdeParams, Map<String, String> tableParams)
    throws Exception
  {
    IMetaStoreClient msc = metastore();
    try
    {
      msc.getDatabase(db);
    }
    catch (NoSuchObjectException e)
    {
      msc.createDatabase(new Database(db, null, null, new HashMap<String, String>()));
    }
    // Drops the data too and ignores a missing table, so a second call with the same name starts
    // afresh.
    msc.dropTable(db, name, true, true);
    Map<String, String> sp = new HashMap<String, String>();
    // Put first, so that a serialization.format in serdeParams overrides it.
    sp.put("serialization.format", "1");
    if (null != serdeParams)
      sp.putAll(serdeParams);
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(cols);
    sd.setLocation(location);
    sd.setInputFormat(format[0]);
    sd.setOutputFormat(format[1]);
    sd.setSerdeInfo(new SerDeInfo(name, format[2], sp));
    sd.setBucketCols(new ArrayList<String>());
    sd.setSortCols(new ArrayList<org.apache.hadoop.hive.metastore.api.Order>());
    sd.setParameters(new HashMap<String, String>());
    Table t = new Table();
    t.setDbName(db);
    t.setTableName(name);
    t.setOwner(System.getProperty("user.name"));
    t.setSd(sd);
    // An unpartitioned table gets an empty list, not null.
    t.setPartitionKeys(null == partKeys ? new ArrayList<FieldSchema>() : partKeys);
    // A copy, so that adding EXTERNAL below does not change the caller's map.
    t.setParameters(null == tableParams ? new HashMap<String, String>()
                                        : new HashMap<String, String>(tableParams));
    if (null != location)
    {
      t.setTableType(TableType.EXTERNAL_TABLE.toString());
      // The metastore goes by this parameter as well as by the type; with it, dropping the table
      // leaves the files.
      t.getParameters().put("EXTERNAL", "TRUE");
    }
    else
      t.setTableType(TableType.MANAGED_TABLE.toString());
    msc.createTable(t);
    // Read back so that the caller sees what the metastore filled in, such as the location of a
    // managed table.
    return msc.getTable(db, name);
  }

  /**
   * Adds a partition with the table's storage and the given location (null: under the table's).
   * @return the partition as stored by the metastore
   */
  public static Partition addPartition(Table table, String location, String... values)
    throws Exception
  {
    // The Thrift copy constructor copies deeply, so the new location does not change the table's
    // descriptor.
    StorageDescriptor sd = new StorageDescriptor(table.getSd());
    sd.setLocation(location);
    List<String> vals = new ArrayList<String>();
    for (String v : values)
      vals.add(v);
    Partition p = new Partition(vals, table.getDbName(), table.getTableName(), 0, 0, sd,
                                new HashMap<String, String>());
    return metastore().add_partition(p);
  }

  /** A new empty directory target/test-env/data/name (emptied if it exists). */
  public static File newDir(String name) throws IOException
  {
    init();   // first, so that making the environment does not wipe the folder
    File d = new File(DIR, "data/" + name);
    FileUtils.deleteDirectory(d);
    d.mkdirs();
    return d;
  }

  /** Location string of a local directory or file, as the metastore stores it (file:/...). */
  public static String loc(File f)
  {
    return "file:" + f.getAbsolutePath();
  }

  /** Writes lines (each ended by \n) to dir/name, creating dir; returns the file. */
  public static File writeFile(File dir, String name, String... lines) throws IOException
  {
    dir.mkdirs();
    StringBuilder sb = new StringBuilder();
    for (String l : lines)
      sb.append(l).append('\n');
    File f = new File(dir, name);
    write(f, sb.toString());
    return f;
  }

  /**
   * Loads a test resource (e.g. "/xaddoc/hive.xml"), replaces each target by its replacement
   * (pairs: target1, replacement1, ...) and returns it in a direct buffer, as the database hands
   * documents over.
   */
  public static ByteBuffer xaddoc(String resource, String... replacements) throws IOException
  {
    String doc;
    try (InputStream in = TestEnv.class.getResourceAsStream(resource))
    {
      if (null == in)
        throw new IOException("no resource " + resource);
      doc = IOUtils.toString(in, "UTF-8");
    }
    // Pairs are applied in order, each to the result of the ones before, and every occurrence is
    // replaced. An odd count throws.
    for (int i = 0; i < replacements.length; i += 2)
      doc = doc.replace(replacements[i], replacements[i + 1]);
    byte[] bytes = doc.getBytes(StandardCharsets.UTF_8);
    ByteBuffer buf = ByteBuffer.allocateDirect(bytes.length);
    buf.put(bytes);
    // Sets the position to 0 and the limit to the length, so a reader sees the whole document.
    buf.flip();
    return buf;
  }

  private static void write(File f, String s) throws IOException
  {
    // UTF-8 whatever the platform default, to match how xaddoc() and text() decode.
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))
    {
      w.write(s);
    }
  }
}
