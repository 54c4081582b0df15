package oracle.hadoop.sql;

import static oracle.hadoop.sql.DPReaderTest.direct;
import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

import oracle.hadoop.hive.datapump.DPInputFormat;
import oracle.hadoop.hive.datapump.DPSerDe;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.lib.DataPumpRowPiece;
import oracle.hadoop.loader.lib.DataPumpRowWriter;
import oracle.hadoop.loader.lib.input.GranuleSplit;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Hive table stored as Data Pump files (u32 metadata length, metadata, row pieces) is described
 * in DPFILE mode, with the files' metadata as stream metadata, and its splits are copied as is.
 */
public class DPFileReaderTest
{
  private static final String DB = "dp_files";

  @BeforeClass
  public static void env()
  {
    TestEnv.metastore();   // makes the test folder before the tests write into it
  }

  /** Writes a file of rows with the loader's writer, for the columns of hive_dp_items.xml. */
  private static byte[] writeFile(File f, int from, int to) throws Exception
  {
    Properties p = new Properties();
    // Name and value pairs, read two at a time by the loop below; the array length must stay even.
    String[] dbProps = {"CharPad", "20", "CharSetID", "873", "DBTimezone", "+00:00", "NCharPad",
                        "0020", "NCharSetID", "2000", "NLSCalendar", "GREGORIAN",
                        "SessionTimezone", "+00:00"};
    for (int i = 0; i < dbProps.length; i += 2)
      p.put(dbProps[i], dbProps[i + 1]);
    DBContext ctx = DBContext.newContext(p);
    // Owner, table name and column types must produce the metadata the describe reports for
    // hive_dp_items.xml; the stream metadata assertion compares the two byte for byte.
    TableBuilder tb = new TableBuilder(ctx, "DPT", "ITEMS_EXT", true);
    tb.addNumber("ID", 10, 0);
    tb.addVarchar2("NAME", 12, 12);
    tb.addDate("DAY");
    tb.addBinaryDouble("PRICE");
    tb.addVarchar2("REGION", 10, 10);
    ITable table = tb.createTable();
    TableRow row = new TableRowBuilder(ctx, table).createTableRow();
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    table.getMetadata(meta);
    DataPumpRowWriter writer = DataPumpRowWriter.getInstance(table, true);
    Queue<DataPumpRowPiece.RowPieceWriter> pieces =
        new ArrayDeque<DataPumpRowPiece.RowPieceWriter>();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
    {
      // File layout: big-endian u32 metadata length, the metadata, then row pieces, so row data
      // starts at byte 4 + metadata length.
      out.writeInt(meta.size());
      meta.writeTo(out);
      for (int i = from; i < to; i++)
      {
        row.setColumnValue(0, new InputField(BigDecimal.valueOf(i), TYPE.BIGDECIMAL));
        row.setColumnValue(1, new InputField("dp-" + i, TYPE.STRING));
        row.setColumnValue(2, new InputField(Date.valueOf("2021-03-01"), TYPE.DATE));
        row.setColumnValue(3, new InputField(i / 8.0, TYPE.DOUBLE));
        // Every third row (i divisible by 3) has a NULL REGION, so NULL columns go through every
        // read path.
        row.setColumnValue(4, new InputField(i % 3 == 0 ? null : "north", TYPE.STRING));
        writer.enqueueRowPiecesForRow(row.getColumnStorage(), pieces);
        // Drains the pieces of one row before the next row is queued, keeping the pieces in row
        // order in the file.
        while (!pieces.isEmpty())
          pieces.remove().write(out);
      }
    }
    // Both files share this metadata; the caller compares the two copies and uses the length to
    // find where the row data begins.
    return meta.toByteArray();
  }

  /** Reads each split with a buffer of the given size; returns its bytes by file name. */
  private static Map<String, byte[]> readSplits(String params, int bufSize,
                                                JXADReaderContext.READER_MODE mode, byte[] meta)
    throws Throwable
  {
    String[] subst = {"@TABLE@", DB + ".items", "@PARAMS@", params};
    JXADDescribe describe = TestEnv.provider().openJXADDescribe("dpf", TestEnv.xaddoc(
        "/xaddoc/hive_dp_items.xml", subst));
    byte[] context = describe.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    assertEquals(mode, JXADContext.deserialize(context).readerContext.getReaderMode());
    assertArrayEquals(meta, describe.getInfo(JXADDescribe.GET_STREAM_METADATA_REQTYPE));
    List<XCatSplitInfo> splits = SplitsDoc.getSplits(
        new ByteArrayInputStream(describe.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE)));
    describe.close();

    JXADReader reader = TestEnv.provider().openJXADReader("dpf",
        TestEnv.xaddoc("/xaddoc/hive_dp_items.xml", subst), direct(context));
    ByteBuffer buf = ByteBuffer.allocateDirect(bufSize);
    Map<String, byte[]> bySplit = new HashMap<String, byte[]>();
    for (XCatSplitInfo split : splits)
    {
      byte[] opaque = split.getOpaqueSplit().getBytes(StandardCharsets.UTF_8);
      GranuleSplit granule = (GranuleSplit) ((XCatMapredSplit) XCatHadoopUtil.getXCatSplit(
          ByteBuffer.wrap(opaque))).getBaseSplit();
      reader.fetchInit(direct(opaque), buf);
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      int calls = 0;
      int[] res;
      do
      {
        res = reader.fetchData();
        // res[0] is the byte count placed at the start of the buffer; a duplicate is read so the
        // buffer's own position is left as it was.
        byte[] b = new byte[res[0]];
        ((ByteBuffer) buf.duplicate().position(0)).get(b);
        got.write(b);
        calls++;
        // res[1] counts rejected rows; row data copied from a file must never reject.
        assertEquals(0, res[1]);
      } while (res[0] > 0);
      // the split's granule, read to its end over full buffers, then an empty fetch
      assertEquals(granule.getLength(), got.size());
      // At least ceil(size / bufSize) fetches plus the closing empty one, e.g. 2500 bytes with a
      // 1024 buffer give 3 + 1 = 4.
      assertTrue(calls >= (got.size() + bufSize - 1) / bufSize + 1);
      // The file name and start offset key the split so it can be matched to the expected row data
      // of that file.
      bySplit.put(granule.getPath().getName() + "@" + granule.getStart(), got.toByteArray());
    }
    reader.close();
    return bySplit;
  }

  @Test
  public void dataPumpFilesAreDescribedAndReadSplitBySplit() throws Throwable
  {
    File dir = TestEnv.newDir(DB);
    File f1 = new File(dir, "part-1.dmp");
    File f2 = new File(dir, "part-2.dmp");
    byte[] meta = writeFile(f1, 1, 900);
    // Same table and context, so the second file must carry identical metadata.
    assertArrayEquals(meta, writeFile(f2, 900, 1500));
    TestEnv.createTable(DB, "items", cols("id", "decimal(10,0)", "name", "string", "day", "date",
        "price", "double", "region", "string"), null, new String[] {DPInputFormat.class.getName(),
        "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", DPSerDe.class.getName()},
        loc(dir), null, null);
    Map<String, byte[]> rowData = new HashMap<String, byte[]>();
    for (File f : Arrays.asList(f1, f2))
    {
      byte[] all = Files.readAllBytes(f.toPath());
      // The key uses the offset just past the header, which is where a file's first split starts.
      rowData.put(f.getName() + "@" + (4 + meta.length),
                  Arrays.copyOfRange(all, 4 + meta.length, all.length));
    }

    // DPFILE mode: each split is one file's row data, copied as is over several small fetches
    Map<String, byte[]> read = readSplits("", 1024, JXADReaderContext.READER_MODE.DPFILE_READER,
                                          meta);
    // With the default block size each file is one split, so the keys are exactly one per file.
    assertEquals(rowData.keySet(), read.keySet());
    for (String split : rowData.keySet())
      assertArrayEquals(split, rowData.get(split), read.get(split));

    // granules of about 2 KiB (the local block size): a buffer as long as a file's first granule
    // reads that granule in one fetch, then an empty fetch, and no byte of the next granule
    String small = DPReaderTest.param("fs.local.block.size", "2048")
                   + DPReaderTest.param("fs.file.impl.disable.cache", "true");
    Map<String, byte[]> granules = readSplits(small, 1024,
                                              JXADReaderContext.READER_MODE.DPFILE_READER, meta);
    // This buffer size fits the first granule exactly, so a fetch past it would show up as extra
    // bytes.
    int first = granules.get(f1.getName() + "@" + (4 + meta.length)).length;
    read = readSplits(small, first, JXADReaderContext.READER_MODE.DPFILE_READER, meta);
    assertEquals(granules.keySet(), read.keySet());
    for (String split : granules.keySet())
      assertArrayEquals(split, granules.get(split), read.get(split));

    // without the optimization the rows go through the input format and SerDe into Hive values,
    // and the binary reader turns them back into the same row pieces
    read = readSplits(DPReaderTest.param("com.oracle.bigdata.jxad.dpFileOptimization", "false"),
                      65536, JXADReaderContext.READER_MODE.DP_READER, meta);
    for (String split : rowData.keySet())
      assertArrayEquals(split, rowData.get(split), read.get(split));
  }
}
