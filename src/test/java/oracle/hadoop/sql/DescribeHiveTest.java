package oracle.hadoop.sql;

import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The describe job as the database runs it on Hive tables: the provider opens a describe on an
 * xaddoc, the database asks getInfo for each request type, the storage index compatibility, and
 * closes it. The documents are checked against the tables made here.
 */
public class DescribeHiveTest
{
  private static final String DB = "dsc";

  /** What the request types of one describe gave. */
  static final class Docs
  {
    JXADContext context;
    String splitsDoc, stgObjDoc, sizeDoc, xaddoc, unknownError;
    List<XCatSplitInfo> splits;
    boolean storageIndex;

    List<String> partitionValues(String key)
    {
      List<String> vals = new ArrayList<String>();
      for (XCatPartInfo p : context.xcatInfo.getPartitions())
        vals.add(p.getPartitionValue(key));
      return vals;
    }

    FileSplit split(int i)
    {
      return (FileSplit) ((XCatMapredSplit) splits.get(i).getSplit()).getBaseSplit();
    }

    /** The Hive fields of the rewritten xaddoc: "name type, ...". */
    String fields()
    {
      Matcher m = Pattern.compile("<Name>(\\w+)</Name><OrderNum>\\d+</OrderNum><DataTypeName>([^<]+)"
          + "</DataTypeName>(?:<Precision>(\\d+)</Precision><Scale>(\\d+)</Scale>)?").matcher(xaddoc);
      StringBuilder sb = new StringBuilder();
      while (m.find())
        sb.append(sb.length() > 0 ? ", " : "").append(m.group(1)).append(' ').append(m.group(2))
          .append(null == m.group(3) ? "" : "(" + m.group(3) + "," + m.group(4) + ")");
      return sb.toString();
    }
  }

  static String text(byte[] b)
  {
    return null == b ? null : new String(b, StandardCharsets.UTF_8);
  }

  static String param(String prop, String val)
  {
    return "<AccessParam><Prop>" + prop + "</Prop><Val>" + val + "</Val></AccessParam>";
  }

  /** Runs every request type, an unknown one, the storage index check and close. */
  static Docs describe(ByteBuffer xaddoc) throws Throwable
  {
    JXADDescribe d = TestEnv.provider().openJXADDescribe("describe", xaddoc);
    Docs r = new Docs();
    try
    {
      r.context = JXADContext.deserialize(d.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE));
      byte[] splits = d.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE);
      r.splitsDoc = text(splits);
      r.splits = SplitsDoc.getSplits(new ByteArrayInputStream(splits));
      r.stgObjDoc = text(d.getInfo(JXADDescribe.GET_STORAGE_OBJECT_DOC_REQTYPE));
      d.getInfo(JXADDescribe.GET_STREAM_METADATA_REQTYPE);
      r.sizeDoc = text(d.getInfo(JXADDescribe.GET_SIZE_DOC_REQTYPE));
      r.xaddoc = text(d.getInfo(JXADDescribe.GET_XADDOC_REQTYPE));
      try
      {
        d.getInfo(99);
      }
      catch (XCatException e)
      {
        r.unknownError = e.getMessage();
      }
      r.storageIndex = d.isStorageIndexCompatible();
    }
    finally
    {
      d.close();
    }
    return r;
  }

  interface Call<T>
  {
    T call() throws Throwable;
  }

  /** Runs the call and adds the messages the catalog code logs meanwhile at INFO to log. */
  static <T> T logged(final List<String> log, Call<T> call) throws Throwable
  {
    AppenderSkeleton app = new AppenderSkeleton()
    {
      @Override
      protected void append(LoggingEvent e)
      {
        log.add(e.getRenderedMessage());
      }
      @Override
      public void close() {}
      @Override
      public boolean requiresLayout() { return false; }
    };
    app.setThreshold(Level.INFO);
    Logger l = Logger.getLogger("oracle.hadoop.sql.xcat");
    Level level = l.getLevel();
    l.setLevel(Level.INFO);
    l.setAdditivity(false);
    l.addAppender(app);
    try
    {
      return call.call();
    }
    finally
    {
      l.removeAppender(app);
      l.setAdditivity(true);
      l.setLevel(level);
    }
  }

  static boolean anyStartsWith(List<String> log, String prefix)
  {
    for (String s : log)
      if (s.startsWith(prefix))
        return true;
    return false;
  }

  static ByteBuffer items(String table, String params) throws Exception
  {
    return TestEnv.xaddoc("/xaddoc/hive_dp_items.xml", "@TABLE@", DB + "." + table, "@PARAMS@", params);
  }

  @Test
  public void partitionedTextTableEveryRequestType() throws Throwable
  {
    File root = TestEnv.newDir(DB + "_items");
    Table t = TestEnv.createTable(DB, "items", cols("id", "int", "name", "string", "day", "date",
        "price", "double"), cols("region", "string"), TestEnv.TEXT, loc(root), null, null);
    Map<String, File> files = new HashMap<String, File>();
    long total = 0;
    for (String region : new String[] {"west", "east", "north"})
    {
      File f = TestEnv.writeFile(new File(root, "region=" + region), "000000_0",
          "1\u0001a\u00012020-01-01\u00011.5", region.length() + "\u0001" + region + "\u0001\u0001");
      files.put(region, f);
      total += f.length();
      TestEnv.addPartition(t, loc(f.getParentFile()), region);
    }

    // the cluster's default: partitions and splits fetched by job pools
    final List<String> multiLog = new ArrayList<String>();
    Docs r = logged(multiLog, () -> describe(items("items", "")));
    assertTrue(anyStartsWith(multiLog, "workers (fetchPartitions) finished"));
    assertTrue(anyStartsWith(multiLog, "multiThreadedFetchSplits finished"));

    List<String> regions = r.partitionValues("region");
    assertEquals(Arrays.asList("east", "north", "west"), regions);
    assertTrue(r.splitsDoc.contains("<sC>3</sC>"));
    assertFalse(r.splitsDoc.contains("<fA>"));
    assertEquals(3, r.splits.size());
    for (int i = 0; i < 3; i++)
    {
      File f = files.get(regions.get(i));
      assertEquals(i, r.splits.get(i).getSplit().getPartitionId());
      assertEquals(new Path(f.toURI()), r.split(i).getPath());
      assertEquals(f.length(), r.splits.get(i).getLength());
      assertEquals(Arrays.asList("localhost"), r.splits.get(i).getHosts());
    }
    assertTrue(r.stgObjDoc, r.stgObjDoc.endsWith("<StgObj><soSize>" + total + "</soSize></StgObj>"));
    assertTrue(r.sizeDoc, r.sizeDoc.endsWith("?><soSize>" + total + "</soSize>"));
    // a text table: the xaddoc is rewritten for C mode with the table's fields and delimiters
    assertTrue(r.xaddoc.contains("<DataMode>2</DataMode>"));
    assertEquals("id int, name string, day date, price double, region string", r.fields());
    assertTrue(r.xaddoc.contains("<FieldDelimiter>1</FieldDelimiter><LineDelimiter>10</LineDelimiter>"));
    assertTrue(r.unknownError, r.unknownError.endsWith("JXADDescribe - bad request type"));
    assertFalse(r.storageIndex);   // no HDFS block manager on the local file system

    // partition batching off: both fetched in the calling thread, with the same result
    final List<String> singleLog = new ArrayList<String>();
    Docs s = logged(singleLog, () -> describe(items("items",
        param("com.oracle.bigdata.partbatch", "false"))));
    assertTrue(singleLog.contains("try single-threaded fetchPartitions"));
    assertTrue(anyStartsWith(singleLog, "singleThreadedFetchSplits finished"));
    assertFalse(anyStartsWith(singleLog, "workers"));
    assertEquals(r.splitsDoc, s.splitsDoc);

    // a partition that escapes with '\' while the others do not: one delimiter set cannot read
    // them all, so no C mode
    t.getSd().getSerdeInfo().getParameters().put("escape.delim", "\\");
    TestEnv.addPartition(t, loc(TestEnv.newDir(DB + "_items_south")), "south");
    assertNull(describe(items("items", "")).xaddoc);
  }

  /** One row of an ORC file, as Hive's reflection object inspector sees it. */
  static final class Item
  {
    int id;
    String name;
    java.sql.Date day;
    double price;
    String region;
  }

  /** An ORC file writer of Items. */
  static Writer orcWriter(Path path, Configuration conf) throws IOException
  {
    return OrcFile.createWriter(path, OrcFile.writerOptions(conf).inspector(
        ObjectInspectorFactory.getReflectionObjectInspector(Item.class,
            ObjectInspectorFactory.ObjectInspectorOptions.JAVA)));
  }

  @Test
  public void orcTable() throws Throwable
  {
    File root = TestEnv.newDir(DB + "_orc_items");
    File file = new File(root, "000000_0");
    Writer w = orcWriter(new Path(file.toURI()), new Configuration());
    for (int i = 0; i < 100; i++)
    {
      Item it = new Item();
      it.id = i;
      it.name = "n" + i;
      it.day = java.sql.Date.valueOf("2020-01-01");
      it.price = i * 0.5;
      it.region = "east";
      w.addRow(it);
    }
    w.close();
    TestEnv.createTable(DB, "orc_items", cols("id", "int", "name", "string", "day", "date",
        "price", "double", "region", "string"), null, TestEnv.ORC, loc(root), null, null);

    Docs r = describe(items("orc_items", ""));
    XCatPartInfo part = r.context.xcatInfo.getPartitions().get(0);
    assertEquals(TestEnv.ORC[0], part.getInputFormatClassName());
    assertEquals("org.apache.hadoop.hive.ql.io.orc.OrcSplit", r.split(0).getClass().getName());
    assertNull(r.xaddoc);   // no C mode for ORC: the database keeps its xaddoc
  }

  /** hive_customers.xml filters on CUST_ID > 1000 AND STATE = 'CA'. */
  @Test
  public void partitionFilterPrunesTwoOfThreePartitions() throws Throwable
  {
    File root = TestEnv.newDir("sales_customers");
    Table t = TestEnv.createTable("sales", "customers", cols("id", "int", "name", "string",
        "balance", "decimal(12,2)", "signup_date", "date", "last_seen", "timestamp"),
        cols("state", "string"), TestEnv.TEXT, loc(root), null, null);
    Map<String, File> files = new HashMap<String, File>();
    for (String state : new String[] {"CA", "NY", "TX"})
    {
      File f = TestEnv.writeFile(new File(root, "state=" + state), "000000_0",
          "1001\u0001x\u00011.50\u00012020-01-01\u00012020-01-01 10:00:00");
      files.put(state, f);
      TestEnv.addPartition(t, loc(f.getParentFile()), state);
    }
    File ca = files.get("CA");
    // client-side pruning of the partition names (job pool), then the metastore's own
    for (String params : new String[] {"", param("com.oracle.bigdata.partbatch", "false")})
    {
      Docs r = describe(TestEnv.xaddoc("/xaddoc/hive_customers.xml",
          "<AccessParamList>", "<AccessParamList>" + params));
      assertEquals(Arrays.asList("CA"), r.partitionValues("state"));
      assertTrue(r.splitsDoc.contains("<sC>1</sC><hC>1</hC><fA>true</fA>"));
      assertEquals(1, r.splits.size());
      assertEquals(new Path(ca.toURI()), r.split(0).getPath());
      assertTrue(r.sizeDoc.endsWith("<soSize>" + ca.length() + "</soSize>"));
    }
  }

  /** The STATE = 'CA' predicate of hive_customers.xml, in parts. */
  private static final String STATE_COL = "<DataType>96</DataType><Column>STATE</Column>";
  private static final String CA_LITERAL = "<DataType>96</DataType><strtyp>STRTCONS</strtyp><strcons>CA</strcons>";

  /**
   * Filter literals and unary predicates: a CHAR literal loses its trailing blanks only; a
   * malformed date literal prunes its predicate alone; IS NULL is pushed with its column.
   */
  @Test
  public void charDateAndIsNullPredicates() throws Throwable
  {
    List<FieldSchema> cols = cols("id", "int", "name", "string", "balance", "decimal(12,2)",
        "signup_date", "date", "last_seen", "timestamp");
    Table t = TestEnv.createTable("sales", "char_customers", cols, cols("state", "char(4)"),
        TestEnv.TEXT, loc(TestEnv.newDir("sales_char_customers")), null, null);
    TestEnv.addPartition(t, loc(TestEnv.newDir("sales_char_customers/ca")), "CA");
    TestEnv.addPartition(t, loc(TestEnv.newDir("sales_char_customers/blank_ca")), " CA");
    Docs r = describe(TestEnv.xaddoc("/xaddoc/hive_customers.xml", "sales.customers",
        "sales.char_customers", "<strcons>CA</strcons>", "<strcons> CA </strcons>",
        "<DataSize>2</DataSize><CharSize>2</CharSize>", "<DataSize>4</DataSize><CharSize>4</CharSize>"));
    assertEquals(Arrays.asList(" CA"), r.partitionValues("state"));

    cols.add(new FieldSchema("state", "string", null));
    TestEnv.createTable("sales", "orc_customers", cols, null, TestEnv.ORC,
        loc(TestEnv.newDir("sales_orc_customers")), null, null);
    // each case: the pushed filter, then the xaddoc's replacements
    String[][] cases = {
      {"((id > 1000) and balance is null)", "sales.customers", "sales.orc_customers",
       "<opttype>OPTTEQ</opttype>", "<opttype>OPTTNU</opttype>",
       STATE_COL, "<DataType>2</DataType><Column>BALANCE</Column>",
       "<optopv xsi:type=\"strdef\"><opntyp>OPNTSTR</opntyp>" + CA_LITERAL + "</optopv>", ""},
      {"(id > 1000)", "sales.customers", "sales.orc_customers",
       STATE_COL, "<DataType>12</DataType><Column>SIGNUP_DATE</Column>",
       CA_LITERAL, CA_LITERAL.replace("96", "12").replace("CA", "01-JAN-20")}};
    for (String[] c : cases)
    {
      Docs o = describe(TestEnv.xaddoc("/xaddoc/hive_customers.xml", Arrays.copyOfRange(c, 1, c.length)));
      assertEquals(c[0], o.context.xcatInfo.getTableInfo().getFilterProperties()
                          .getProperty("hive.io.filter.text"));
    }
  }

  /**
   * CUST_ID > n on an HBase-backed table (CUST_ID maps to the row key): on a binary int key the
   * range gets the upper bound of int, as HBase orders keys as bytes; a negative lower bound would
   * cross into the negative keys and is not pushed; a string-stored int key takes no range. No
   * HBase server: only the context (request 1) is asked for, splits would need the server.
   */
  @Test
  public void hbaseKeyRangeRewrite() throws Throwable
  {
    Map<String, String> tp = new HashMap<String, String>();
    tp.put("storage_handler", "org.apache.hadoop.hive.hbase.HBaseStorageHandler");
    String[] handler = {null, null, "org.apache.hadoop.hive.hbase.HBaseSerDe"};
    String[][] cases = {{":key#b", "1000", "((id > 1000) and (id <= 2147483647))"},
                        {":key#b", "-5", null}, {":key", "1000", null}};
    for (String[] c : cases)
    {
      Map<String, String> sp = new HashMap<String, String>();
      sp.put("hbase.columns.mapping", c[0] + ",cf:name,cf:state,cf:balance,cf:signup_date,cf:last_seen");
      TestEnv.createTable("sales", "hb_customers", cols("id", "int", "name", "string", "state", "string",
          "balance", "decimal(12,2)", "signup_date", "date", "last_seen", "timestamp"), null,
          handler, null, sp, tp);
      JXADDescribe d = TestEnv.provider().openJXADDescribe("hbase", TestEnv.xaddoc(
          "/xaddoc/hive_customers.xml", "sales.customers", "sales.hb_customers",
          "<strcons>1000</strcons>", "<strcons>" + c[1] + "</strcons>"));
      JXADContext context = JXADContext.deserialize(d.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE));
      d.close();
      java.util.Properties filter = context.xcatInfo.getTableInfo().getFilterProperties();
      assertEquals(c[2], null == filter ? null : filter.getProperty("hive.io.filter.text"));
      assertEquals(null != c[2], context.xcatInfo.getTableInfo().hasStorageHandlerFilters());
    }
  }
}
