package oracle.hadoop.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.bzip2.CBZip2OutputStream;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text reader (DataMode 2) hands the database the raw bytes of each split, a buffer at a
 * time: fetchData gives {bytes, status, offset of the split's last byte in this buffer or -1},
 * status BOF (split starts its file), EOS (the split ends in this buffer), EOF (no more data).
 * The database cuts the bytes into lines as Hadoop's line reader does: a split not at BOF drops
 * its first line, and it keeps every line that starts at most one byte past the split's last.
 * Files are read through describe of hdfs_web_orders.xml in DataMode 2 with local blocks of
 * 2048 bytes, so each file of more than 2048 bytes has several splits.
 */
public class TextReaderTest
{
  /**
   * The smallest buffer the text reader takes, so splits span several fetches.
   */
  private static final int BUF = JXADReader.FETCH_TEXT_MIN_BUFFER_SIZE;

  /** Splits of the directory's files, the context and the xaddoc describe gave. */
  static final class Described
  {
    List<XCatSplitInfo> splits;
    byte[] context;
    ByteBuffer xaddoc;
  }

  @BeforeClass
  public static void env()
  {
    TestEnv.provider();   // makes the test folder before the tests write into it
  }

  static ByteBuffer direct(byte[] b)
  {
    // Copied into a direct buffer of exactly b.length, flipped to position 0.
    ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
    bb.put(b).flip();
    return bb;
  }

  static Described describe(File dir) throws Throwable
  {
    // Pairs of text and its replacement. The uncached local file system is built with this
    // 2048-byte block size rather than taken from the cache with another.
    String[] subst = {"<DataMode>1</DataMode>", "<DataMode>2</DataMode>",
      "file:///tmp/jxad/web_orders", "file://" + dir.getPath(),
      // the Hadoop settings (passed on by the cluster's conf.prop_list) instead of erroropt
      "<Prop>com.oracle.bigdata.erroropt</Prop><Val>{\"action\":\"reject\"}</Val>",
      "<Prop>fs.local.block.size</Prop><Val>2048</Val></AccessParam><AccessParam>"
      + "<Prop>fs.file.impl.disable.cache</Prop><Val>true</Val>"};
    JXADDescribe describe = TestEnv.provider().openJXADDescribe("text",
        TestEnv.xaddoc("/xaddoc/hdfs_web_orders.xml", subst));
    Described d = new Described();
    // Context, splits and xaddoc are all taken before describe is closed.
    d.context = describe.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    d.splits = SplitsDoc.getSplits(
        new ByteArrayInputStream(describe.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE)));
    // the xaddoc in text mode, with the delimiters and fields the database parses by
    d.xaddoc = direct(describe.getInfo(JXADDescribe.GET_XADDOC_REQTYPE));
    describe.close();
    return d;
  }

  static ByteBuffer opaque(XCatSplitInfo split)
  {
    return direct(split.getOpaqueSplit().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads one split as the database does and returns its lines. Fetches go on after EOS until
   * the line that holds the byte after the split's last has its end.
   */
  static List<String> readSplit(JXADReader reader, ByteBuffer buf, List<int[]> statuses)
    throws Throwable
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    long end = -1;    // index in data of the byte after the split's last
    boolean bof = false;
    while (true)
    {
      int[] got = reader.fetchData();
      statuses.add(got);
      // BOF is honoured only on the split's first buffer, before any data came.
      if (data.size() == 0 && (got[1] & JXADReader.SPLIT_STATUS_BOF) != 0)
        bof = true;
      if (end < 0 && (got[1] & JXADReader.SPLIT_STATUS_EOS) != 0)
        end = data.size() + got[2] + 1;
      byte[] b = new byte[got[0]];
      ((ByteBuffer) buf.duplicate().position(0)).get(b);
      data.write(b);
      // ISO_8859_1 maps each byte to one char, so the search index is the byte index end counts
      // in. Stop at EOF, or once a newline lies at or after end, since the line holding byte end
      // then has its end.
      if ((got[1] & JXADReader.SPLIT_STATUS_EOF) != 0
          || (end >= 0 && new String(data.toByteArray(), StandardCharsets.ISO_8859_1)
                          .indexOf('\n', (int) end) >= 0))
        break;
    }
    if (end < 0)
      end = data.size();   // EOF without EOS: the split runs to the end of the data
    List<String> lines = new ArrayList<String>();
    // The test data is ASCII, so char indices here equal the byte indices end was counted in.
    String text = new String(data.toByteArray(), StandardCharsets.UTF_8);
    // A line is kept only if it starts at or before end, one past the split's last byte. A final
    // newline leaves no empty line, because start then equals text.length().
    for (int start = 0, nl; start < text.length() && start <= end; start = nl + 1)
    {
      nl = text.indexOf('\n', start);
      nl = nl < 0 ? text.length() : nl;
      // Without BOF the line at start 0 is dropped: the previous split keeps it, since it keeps
      // the line starting one past its last byte.
      if (bof || start > 0)
        lines.add(text.substring(start, nl));
    }
    return lines;
  }

  static List<String> lines(int n, int seed)
  {
    List<String> lines = new ArrayList<String>();
    for (int i = 0; i < n; i++)
      lines.add((seed + i) + "," + (i % 7) + ",2020-01-" + (10 + i % 20) + "," + (i * 37 % 1000)
                + ".50," + "web-channel-".substring(0, i * 5 % 13));
    return lines;
  }

  /** Writes the lines, each ended by a newline, and closes out. */
  static void write(OutputStream out, List<String> lines) throws Exception
  {
    for (String l : lines)
      out.write((l + "\n").getBytes(StandardCharsets.UTF_8));
    // For the compressing streams, closing writes the trailer.
    out.close();
  }

  static void gzip(File f, List<String> lines) throws Exception
  {
    // ReflectionUtils.newInstance hands the Configuration to the codec before use.
    write(ReflectionUtils.newInstance(GzipCodec.class, new Configuration())
        .createOutputStream(new FileOutputStream(f)), lines);
  }

  @Test
  public void linesOfAllSplitsComeBackOnceEach() throws Throwable
  {
    File dir = TestEnv.newDir("text_lines");
    List<String> expected = new ArrayList<String>();
    List<String> plain = lines(300, 0);
    TestEnv.writeFile(dir, "orders.csv", plain.toArray(new String[0]));
    // lines of 32 bytes: every split of 2048 bytes starts at the start of a line
    List<String> fixed = new ArrayList<String>();
    for (int i = 0; i < 200; i++)
      fixed.add(String.format("%08d,1,2020-02-02,1.00,fixd", 1000 + i));
    TestEnv.writeFile(dir, "fixed.csv", fixed.toArray(new String[0]));
    List<String> gz = lines(250, 5000);
    gzip(new File(dir, "more.csv.gz"), gz);
    // bzip2 blocks of 100 kB: several blocks, split on block boundaries
    List<String> bz = lines(6000, 9000);
    OutputStream out = new FileOutputStream(new File(dir, "most.csv.bz2"));
    // CBZip2OutputStream does not write the "BZ" magic, so it goes in first.
    out.write(new byte[] {'B', 'Z'});
    write(new CBZip2OutputStream(out, 1), bz);
    expected.addAll(plain);
    expected.addAll(fixed);
    expected.addAll(gz);
    expected.addAll(bz);

    Described d = describe(dir);
    assertTrue(d.splits.size() > 6);
    JXADReader reader = TestEnv.provider().openJXADReader("text", d.xaddoc, direct(d.context));
    ByteBuffer buf = ByteBuffer.allocateDirect(BUF);
    List<String> got = new ArrayList<String>();
    List<int[]> statuses = new ArrayList<int[]>();
    int pastEos = 0;
    for (XCatSplitInfo split : d.splits)
    {
      reader.fetchInit(opaque(split), buf);
      int before = statuses.size();
      got.addAll(readSplit(reader, buf, statuses));
      // a line over the split's end that ends in a later buffer takes fetches after EOS
      for (int i = before; i < statuses.size() - 1; i++)
        if ((statuses.get(i)[1] & JXADReader.SPLIT_STATUS_EOS) != 0)
          pastEos++;
    }
    reader.close();

    // Sorted because splits come back in any order; a line lost or read twice at a split border
    // fails the match.
    Collections.sort(expected);
    Collections.sort(got);
    assertEquals(expected, got);
    // At least one split needed fetches after its EOS.
    assertTrue(pastEos > 0);
  }

  @Test
  public void skipPassesOverTheGivenCount() throws Throwable
  {
    File dir = TestEnv.newDir("text_skip");
    List<String> plain = lines(100, 0);
    File f = TestEnv.writeFile(dir, "orders.csv", plain.toArray(new String[0]));
    gzip(new File(dir, "orders.csv.gz"), plain);
    // The gzip file holds the same lines, so its first split must give these bytes too.
    byte[] bytes = Files.readAllBytes(f.toPath());

    Described d = describe(dir);
    JXADReader reader = TestEnv.provider().openJXADReader("text", d.xaddoc, direct(d.context));
    ByteBuffer buf = ByteBuffer.allocateDirect(BUF);
    for (XCatSplitInfo split : d.splits)
    {
      reader.fetchInit(opaque(split), buf);
      if (0 != ((FileSplit) ((XCatMapredSplit) XCatHadoopUtil.getXCatSplit(opaque(split)))
                .getBaseSplit()).getStart())
        continue;   // only the first split of the plain file and of the gzip file
      assertEquals(100, reader.skip(100));
      int[] got = reader.fetchData();
      // After a skip the data no longer begins the file, so BOF is clear.
      assertEquals(0, got[1] & JXADReader.SPLIT_STATUS_BOF);
      byte[] b = new byte[got[0]];
      ((ByteBuffer) buf.duplicate().position(0)).get(b);
      // The first fetch after the skip fills the whole buffer with bytes 100 to 100 + BUF of the
      // uncompressed lines, for the gzip file as well.
      assertArrayEquals(Arrays.copyOfRange(bytes, 100, 100 + BUF), b);
    }
    reader.close();
  }
}
