import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.sql.JXADDescribe;
import oracle.hadoop.sql.JXADProvider;
import oracle.hadoop.sql.JXADReader;
import oracle.hadoop.sql.TestEnv;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Does the database's part: sets up the provider on a config folder (TestEnv: bigdata.properties,
 * the cluster's properties, an in-process Hive metastore), makes a partitioned Hive text table and
 * a folder of text files, then describes each table with the xaddocs beside this file and reads
 * every split, as text (DataMode 2) and as binary row pieces (DataMode 1), printing what comes back.
 */
public class Example
{
  public static void main(String[] args) throws Throwable
  {
    JXADProvider provider = TestEnv.provider();
    for (int level = JXADProvider.LOG_LEVEL_TRACE; level <= JXADProvider.LOG_LEVEL_FATAL; level++)
      JXADProvider.jniLog("EXAMPLE", level, "native log line at level " + level);

    File orders = TestEnv.newDir("example_orders");
    Table t = TestEnv.createTable("shop", "orders", TestEnv.cols("id", "int", "name", "string",
        "day", "date", "price", "double"), TestEnv.cols("region", "string"), TestEnv.TEXT,
        TestEnv.loc(orders), null, null);
    String sep = "\u0001";
    TestEnv.writeFile(new File(orders, "region=east"), "000000_0", "1" + sep + "pen" + sep
        + "2024-01-05" + sep + "1.5", "2" + sep + "ink" + sep + "2024-02-10" + sep + "3.25");
    TestEnv.writeFile(new File(orders, "region=west"), "000000_0", "3" + sep + "pad" + sep
        + "2024-03-15" + sep + "12.0");
    TestEnv.addPartition(t, TestEnv.loc(new File(orders, "region=east")), "east");
    TestEnv.addPartition(t, TestEnv.loc(new File(orders, "region=west")), "west");
    File web = TestEnv.newDir("example_web_orders");
    TestEnv.writeFile(web, "part-0.csv", "100,7,2024-04-01,19.99,web", "101,8,2024-04-02,5.00,app");

    for (String doc : new String[] {"hive_orders.xml", "hdfs_orders.xml"})
      for (String mode : new String[] {"2", "1"})
        describeAndRead(provider, doc, mode, web.toURI().toString());
  }

  static void describeAndRead(JXADProvider provider, String doc, String mode, String location)
    throws Throwable
  {
    String xml = new String(Files.readAllBytes(new File("example", doc).toPath()),
                            StandardCharsets.UTF_8)
      .replace("@DATAMODE@", mode).replace("@LOCATION@", location);
    System.out.println("== " + doc + ", DataMode " + mode);
    JXADDescribe describe = provider.openJXADDescribe("EXAMPLE", direct(xml.getBytes(StandardCharsets.UTF_8)));
    byte[] context = null;
    byte[] splits = null;
    byte[] readerXaddoc = xml.getBytes(StandardCharsets.UTF_8);
    for (int type = JXADDescribe.GET_JXAD_CONTEXT_REQTYPE; type <= JXADDescribe.GET_XADDOC_REQTYPE; type++)
    {
      byte[] out;
      try
      {
        out = describe.getInfo(type);
      }
      catch (Exception e)
      {
        System.out.println("getInfo(" + type + "): " + e);
        continue;
      }
      if (type == JXADDescribe.GET_JXAD_CONTEXT_REQTYPE)
        context = out;
      else if (type == JXADDescribe.GET_SPLITS_DOC_REQTYPE)
        splits = out;
      else if (type == JXADDescribe.GET_XADDOC_REQTYPE && null != out && "2".equals(mode))
        readerXaddoc = out;   // the text reader takes the delimiters the planner adds
      System.out.println("getInfo(" + type + "): " + (null == out ? "null" : out.length + " bytes")
                         + (type == 1 || null == out ? "" : ": " + head(out)));
    }
    System.out.println("storage index compatible: " + describe.isStorageIndexCompatible());
    describe.close();

    JXADReader reader = provider.openJXADReader("EXAMPLE", direct(readerXaddoc), direct(context));
    ByteBuffer buf = ByteBuffer.allocateDirect("2".equals(mode) ? JXADReader.FETCH_TEXT_MIN_BUFFER_SIZE
                                                                : JXADReader.FETCH_DP_MIN_BUFFER_SIZE);
    List<XCatSplitInfo> infos = SplitsDoc.getSplits(new ByteArrayInputStream(splits));
    for (XCatSplitInfo split : infos)
    {
      reader.fetchInit(direct(split.getOpaqueSplit().getBytes(StandardCharsets.UTF_8)), buf);
      int[] got;
      do
      {
        got = reader.fetchData();
        byte[] b = new byte[got[0]];
        ((ByteBuffer) buf.duplicate().position(0)).get(b);
        System.out.println("fetchData: " + Arrays.toString(got) + ": "
                           + ("2".equals(mode) ? new String(b, StandardCharsets.UTF_8).replace('\n', '|').replace('\u0001', ',')
                                               : rowPieces(b)));
      } while (got[0] > 0);
    }
    reader.close();
  }

  /** Row pieces (u8 flags, u32 n, n bytes) holding rows (u16 columns, then i32 length, bytes). */
  static String rowPieces(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    ByteBuffer in = ByteBuffer.wrap(b);
    while (in.hasRemaining())
    {
      int flags = in.get();
      ByteBuffer row = ByteBuffer.wrap(b, in.position() + 4, in.getInt());
      in.position(in.position() + row.remaining());
      if ((flags & 1) == 0 || (flags & 2) == 0)
      {
        sb.append("[piece of ").append(row.remaining()).append(" bytes]");
        continue;
      }
      sb.append('[');
      for (int c = row.getShort(); c > 0; c--)
      {
        int len = row.getInt();
        for (int i = 0; i < len; i++)
          sb.append(String.format("%02x", row.get()));
        sb.append(c > 1 ? " " : "]");
      }
    }
    return sb.toString();
  }

  static String head(byte[] b)
  {
    String s = new String(b, 0, Math.min(b.length, 160), StandardCharsets.UTF_8);
    return s.replaceAll("\\s+", " ");
  }

  static ByteBuffer direct(byte[] b)
  {
    ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
    bb.put(b).flip();
    return bb;
  }
}
