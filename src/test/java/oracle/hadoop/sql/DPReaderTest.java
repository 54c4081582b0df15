package oracle.hadoop.sql;

import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The binary reader (DataMode 1) turns the rows of a Hive table into row pieces of database column
 * values: u8 flags (1 first, 2 last piece of a row), u32 n, n bytes of row data; a row is u16
 * column count, then per column i32 length (-1 NULL) and the value.
 */
public class DPReaderTest
{
  private static final String DB = "dp_reader";

  @BeforeClass
  public static void env()
  {
    TestEnv.metastore();   // makes the test folder before the tests write into it
  }

  /** What reading a table's splits gave. */
  public static final class Result
  {
    public final List<byte[][]> rows = new ArrayList<byte[][]>();
    final List<Integer> fetchSizes = new ArrayList<Integer>();
    int rejected;
    byte[] describeMetadata;
    byte[] readerMetadata;
    String[] keyNames;
    String[] keyValues;
    public Configuration readerConf;
  }

  static ByteBuffer direct(byte[] b)
  {
    ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
    bb.put(b).flip();
    return bb;
  }

  static String param(String prop, String val)
  {
    return "<AccessParam><Prop>" + prop + "</Prop><Val>" + val + "</Val></AccessParam>";
  }

  /** Describes db.table with hive_dp_items.xml and reads every split with a 64 KiB buffer. */
  public static Result read(String db, String table, String params) throws Throwable
  {
    return read(db, table, params, null);
  }

  /**
   * As read(db, table, params), the xaddoc with the further replacements more (pairs), and the
   * splits read once for each bind document in binds (null: none) on the same reader.
   */
  public static Result read(String db, String table, String params, String[] binds,
                            String... more)
    throws Throwable
  {
    String[] subst = Stream.concat(Stream.of("@TABLE@", db + "." + table, "@PARAMS@", params),
                                   Stream.of(more)).toArray(String[]::new);
    JXADDescribe describe = TestEnv.provider().openJXADDescribe("dp", TestEnv.xaddoc(
        "/xaddoc/hive_dp_items.xml", subst));
    Result res = new Result();
    byte[] context = describe.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    List<XCatSplitInfo> splits = SplitsDoc.getSplits(
        new ByteArrayInputStream(describe.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE)));
    res.describeMetadata = describe.getInfo(JXADDescribe.GET_STREAM_METADATA_REQTYPE);
    describe.close();

    JXADReader reader = TestEnv.provider().openJXADReader("dp",
        TestEnv.xaddoc("/xaddoc/hive_dp_items.xml", subst), direct(context));
    res.readerMetadata = reader.getDPStreamMetadata();
    res.keyNames = reader.getPartitionKeyNames();
    ByteBuffer buf = ByteBuffer.allocateDirect(65536);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (String binddoc : null == binds ? new String[] {null} : binds)
    for (XCatSplitInfo split : splits)
    {
      reader.fetchInit(direct(split.getOpaqueSplit().getBytes(StandardCharsets.UTF_8)), buf,
          null == binddoc ? null : direct(binddoc.getBytes(StandardCharsets.UTF_8)));
      res.keyValues = reader.getPartitionKeyValues(res.keyNames);
      int[] got;
      do
      {
        got = reader.fetchData();
        byte[] b = new byte[got[0]];
        ((ByteBuffer) buf.duplicate().position(0)).get(b);
        stream.write(b);
        res.fetchSizes.add(got[0]);
        res.rejected += got[1];
      } while (got[0] > 0);
    }
    res.readerConf = reader.getConf();
    reader.close();

    ByteBuffer in = ByteBuffer.wrap(stream.toByteArray());
    ByteArrayOutputStream row = null;
    while (in.hasRemaining())
    {
      int flags = in.get();
      byte[] data = new byte[in.getInt()];
      in.get(data);
      if ((flags & 1) != 0)
        row = new ByteArrayOutputStream();
      row.write(data);
      if ((flags & 2) != 0)
      {
        ByteBuffer r = ByteBuffer.wrap(row.toByteArray());
        byte[][] cols = new byte[r.getShort()][];
        for (int i = 0; i < cols.length; i++)
        {
          int len = r.getInt();
          if (len >= 0)
            r.get(cols[i] = new byte[len]);
        }
        res.rows.add(cols);
      }
    }
    return res;
  }

  /** A positive NUMBER: exponent byte 0xC1 + e, then base-100 digits + 1. */
  static BigDecimal number(byte[] b)
  {
    BigInteger m = BigInteger.ZERO;
    for (int i = 1; i < b.length; i++)
      m = m.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(b[i] - 1));
    return new BigDecimal(m).scaleByPowerOfTen(2 * ((b[0] & 0xFF) - 193 - (b.length - 2)));
  }

  static String text(byte[] b)
  {
    return null == b ? null : new String(b, StandardCharsets.UTF_8);
  }

  static Table table(String name, String idType, String region, String... lines) throws Exception
  {
    File root = TestEnv.newDir(DB + "_" + name);
    File part = new File(root, "region=" + region);
    TestEnv.writeFile(part, "000000_0", lines);
    Table t = TestEnv.createTable(DB, name, cols("id", idType, "name", "string", "day", "date",
        "price", "double"), cols("region", "string"), TestEnv.TEXT, loc(root), null, null);
    TestEnv.addPartition(t, loc(part), region);
    return t;
  }

  @Test
  public void hiveRowsComeBackAsRowPiecesOfColumnValues() throws Throwable
  {
    int n = 3000;
    String[] lines = new String[n];
    for (int i = 1; i <= n; i++)
      lines[i - 1] = i + "\u0001item-" + i + "\u0001" + LocalDate.of(2020, 1, 1).plusDays(i % 365)
                     + "\u0001" + (i * 0.25);
    table("items", "int", "east", lines);

    Result r = read(DB, "items", "");
    assertEquals(n, r.rows.size());
    for (int i = 1; i <= n; i++)
    {
      byte[][] row = r.rows.get(i - 1);
      assertEquals(5, row.length);
      assertEquals(i, number(row[0]).intValueExact());
      assertEquals("item-" + i, text(row[1]));
      LocalDate day = LocalDate.of(2020, 1, 1).plusDays(i % 365);
      assertArrayEquals(new byte[] {120, (byte) (100 + day.getYear() % 100),
          (byte) day.getMonthValue(), (byte) day.getDayOfMonth(), 1, 1, 1}, row[2]);
      long bits = ByteBuffer.wrap(row[3]).getLong();
      assertEquals(i * 0.25, Double.longBitsToDouble(bits ^ Long.MIN_VALUE), 0);
      assertEquals("east", text(row[4]));
    }
    // 123 is 1|23 in base 100: exponent byte 0xC2, digits 2 and 24
    assertArrayEquals(new byte[] {(byte) 0xC2, 2, 24}, r.rows.get(122)[0]);
    // 0.25: IEEE 0x3FD0..., sign bit flipped for a positive value
    assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0xD0, 0, 0, 0, 0, 0, 0}, r.rows.get(0)[3]);

    // several full fetches, then an empty one ending the split
    assertTrue(r.fetchSizes.size() >= 4);
    assertEquals(0, (int) r.fetchSizes.get(r.fetchSizes.size() - 1));
    assertTrue(r.fetchSizes.get(0) > 60000 && r.fetchSizes.get(0) <= 65536);
    assertEquals(0, r.rejected);
    assertArrayEquals(new String[] {"region"}, r.keyNames);
    assertArrayEquals(new String[] {"east"}, r.keyValues);

    // character set 873 (0x0369), then the table description in it
    assertArrayEquals(r.describeMetadata, r.readerMetadata);
    assertEquals(0x0369, ((r.readerMetadata[0] & 0xFF) << 8) | (r.readerMetadata[1] & 0xFF));
    assertEquals("TABLE \"DPT\".\"ITEMS_EXT\" NCHARSET 2000\n\"ID\" NUMBER(10,0)\n"
        + "\"NAME\" VARCHAR2(12 BYTE)\n\"DAY\" DATE\n\"PRICE\" BINARY_DOUBLE\n"
        + "\"REGION\" VARCHAR2(10 BYTE)\n",
        new String(r.readerMetadata, 2, r.readerMetadata.length - 2, StandardCharsets.UTF_8));
  }

  @Test
  public void errorAndOverflowRulesOfColumns() throws Throwable
  {
    table("rules", "string", "west", "1\u0001ok\u00012020-01-01\u00011.5",
        "x1\u0001bad\u00012020-01-02\u00012.5",
        "3\u0001a-much-too-long-name\u00012020-01-03\u00013.5");
    String erroropt = "com.oracle.bigdata.erroropt";
    String overflow = "com.oracle.bigdata.overflow";

    // reject: the bad NUMBER and the long VARCHAR2 (overflow error) each reject their row
    Result r = read(DB, "rules", param(erroropt, "{\"action\":\"reject\"}"));
    assertEquals(1, r.rows.size());
    assertEquals(2, r.rejected);
    assertEquals("ok", text(r.rows.get(0)[1]));

    // set null, and truncate the long name to 12 characters
    r = read(DB, "rules", param(erroropt, "{\"action\":\"setnull\"}")
                      + param(overflow, "{\"action\":\"truncate\",\"col\":\"NAME\"}"));
    assertEquals(3, r.rows.size());
    assertEquals(0, r.rejected);
    assertNull(r.rows.get(1)[0]);
    assertEquals("bad", text(r.rows.get(1)[1]));
    assertEquals("a-much-too-l", text(r.rows.get(2)[1]));

    // replace ID by -1 (0x3E - 0, 101 - 1, terminator 102); the overflow error sets NAME null
    r = read(DB, "rules", param(erroropt, "{\"action\":\"replace\",\"value\":\"-1\",\"col\":\"ID\"}"));
    assertEquals(3, r.rows.size());
    assertArrayEquals(new byte[] {0x3E, 100, 102}, r.rows.get(1)[0]);
    assertEquals(3, number(r.rows.get(2)[0]).intValueExact());
    assertNull(r.rows.get(2)[1]);

    try
    {
      read(DB, "rules", param(erroropt, "{\"action\":\"replace\",\"value\":\"x\",\"col\":\"ID\"}"));
      fail("a replacement that is no NUMBER");
    }
    catch (JXADException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("replacement value for column ID"));
    }
  }

  /**
   * ID > :1 with a deferred bind, over an ORC table of two files of IDs 0..99 and 1000..1099:
   * fetchInit pushes the bind document's value 500 down to ORC, which skips the file whose ID
   * statistics lie below it (the database filters the rows that come back); DisablePPD in the
   * bind document reads both files. The same reader then reads the splits again with no bind
   * document, and must read both files, as a fresh reader does: no earlier bind value is kept.
   */
  @Test
  public void deferredBindValueOfTheBindDocumentIsPushedToOrc() throws Throwable
  {
    File root = TestEnv.newDir(DB + "_orc_binds");
    for (int f = 0; f < 2; f++)
    {
      Writer w = DescribeHiveTest.orcWriter(new Path(new File(root, f + "_0").toURI()),
                                            new Configuration());
      for (int i = 0; i < 100; i++)
      {
        DescribeHiveTest.Item it = new DescribeHiveTest.Item();
        it.id = 1000 * f + i;
        w.addRow(it);
      }
      w.close();
    }
    TestEnv.createTable(DB, "orc_binds", cols("id", "int", "name", "string", "day", "date",
        "price", "double", "region", "string"), null, TestEnv.ORC, loc(root), null, null);
    String[] filter = {"<xaddoc>",
      "<xaddoc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">", "</xaddoc>",
      "<xadFilterPredicates><optopv xsi:type=\"optdef\"><opntyp>OPNTOPT</opntyp><DataType>2"
      + "</DataType><opttype>OPTTGT</opttype><optopv xsi:type=\"coldef\"><opntyp>OPNTCOL</opntyp>"
      + "<DataType>2</DataType><Column>ID</Column></optopv><optopv xsi:type=\"strdef\"><opntyp>"
      + "OPNTSTR</opntyp><DataType>2</DataType><strtyp>STRTBIND</strtyp><BindID>1</BindID>"
      + "<Deferred>true</Deferred></optopv></optopv></xadFilterPredicates></xaddoc>"};
    String binds = "<xadFilterBinds><binds><strcons>500</strcons><BindID>1</BindID></binds>"
                   + "</xadFilterBinds></xadbinddoc>";
    for (String disable : new String[] {"", "<DisablePPD>true</DisablePPD>"})
    {
      Result r = read(DB, "orc_binds", "", new String[] {"<xadbinddoc>" + disable + binds, null},
                      filter);
      int low = 0;
      for (byte[][] row : r.rows)
        low += number(row[0]).intValueExact() < 1000 ? 1 : 0;
      assertEquals(disable, 200, r.rows.size() - low);
      assertEquals(disable, disable.isEmpty() ? 100 : 200, low);
    }
  }
}
