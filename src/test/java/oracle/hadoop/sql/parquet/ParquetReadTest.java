/*
 * Writes one Parquet partition file with Hive's own writer and registers two partitioned tables
 * over the same folder: one uses the Parquet input format and the other the OEP input format. Each
 * table is read through DPReaderTest with an access parameter that names a record source factory
 * class that does not exist. A read that succeeds therefore shows that the configured factory was
 * bypassed. Turning either option off makes the read fail on that class lookup. The test also
 * compares the id bytes from the two reads and checks the referenced-column property each reader
 * leaves in its configuration.
 */
package oracle.hadoop.sql.parquet;

import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.DPReaderTest;
import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.TestEnv;
import oracle.hadoop.sql.hive.OEPInputRecordIteratorFactory;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

/**
 * Hive Parquet tables read by the binary reader (DataMode 1, hive_dp_items.xml): with the Parquet
 * optimization allowed through ParquetInputRecordIteratorFactory, and with the OEP input format
 * through OEPInputRecordIteratorFactory. Both ignore the configurable record source factory.
 */
public class ParquetReadTest
{
  /**
   * The database name also prefixes the table folder made by newDir.
   */
  private static final String DB = "parquet_read";
  /**
   * Access parameter naming the class no.Such, so any read that goes through the configured
   * factory fails to load it; this is how the test tells which factory ran.
   */
  private static final String NO_FACTORY =
      "<AccessParam><Prop>com.oracle.bigdata.inputRecordSourceFactory</Prop><Val>no.Such</Val></AccessParam>";

  /** Writes rows id, "item-id", 2020-01-01 + id days, id / 4 with Hive's Parquet writer. */
  private static void writeParquet(File f, int n) throws Exception
  {
    // The serde is initialized from "columns" and "columns.types", which must match, column for
    // column, the object inspector built below.
    Properties props = new Properties();
    props.setProperty("columns", "id,name,day,price");
    props.setProperty("columns.types", "int:string:date:double");
    JobConf jc = new JobConf();
    ParquetHiveSerDe serde = new ParquetHiveSerDe();
    serde.initialize(jc, props);
    ObjectInspector oi = ObjectInspectorFactory.getStandardStructObjectInspector(
        Arrays.asList("id", "name", "day", "price"), Arrays.<ObjectInspector>asList(
            PrimitiveObjectInspectorFactory.javaIntObjectInspector,
            PrimitiveObjectInspectorFactory.javaStringObjectInspector,
            PrimitiveObjectInspectorFactory.javaDateObjectInspector,
            PrimitiveObjectInspectorFactory.javaDoubleObjectInspector));
    // The path comes from the file's URI, so the local file system is written; the false argument
    // is the compression flag.
    RecordWriter w = new MapredParquetOutputFormat().getHiveRecordWriter(jc,
        new Path(f.toURI()), ParquetHiveRecord.class, false, props, Reporter.NULL);
    // Rows run from 1 to n; for example, i = 6 gives 6, "item-6", 2020-01-07, 1.5.
    for (int i = 1; i <= n; i++)
      w.write(serde.serialize(Arrays.<Object>asList(i, "item-" + i,
          Date.valueOf(LocalDate.of(2020, 1, 1).plusDays(i)), i / 4.0), oi));
    // A false abort flag closes the writer normally, which completes the Parquet file before it is
    // read.
    w.close(false);
  }

  /**
   * Decodes one column's bytes as UTF-8 and is used for the string column and the partition value.
   */
  private static String text(byte[] b)
  {
    return new String(b, StandardCharsets.UTF_8);
  }

  @Test
  public void parquetAndOEPTablesReadThroughTheirFactories() throws Throwable
  {
    int n = 500;
    // Must run before newDir, because it empties the test folder that newDir creates folders in.
    TestEnv.metastore(); // sets up (and first empties) the test folder
    File root = TestEnv.newDir(DB + "_items");
    // The folder name region=east matches the partition key and the value "east" given to
    // addPartition.
    File part = new File(root, "region=east");
    part.mkdirs();
    writeParquet(new File(part, "000000_0"), n);
    // Both tables share the same root and partition folder and differ only in the input format
    // t[1]; the serde and output format come from TestEnv.PARQUET.
    for (String[] t : new String[][] {{"items", TestEnv.PARQUET[0]},
                                      {"items_oep", OEPInputRecordIteratorFactory.OEP_INPUTFORMAT}})
      TestEnv.addPartition(TestEnv.createTable(DB, t[0], cols("id", "int", "name", "string",
          "day", "date", "price", "double"), cols("region", "string"),
          new String[] {t[1], TestEnv.PARQUET[1], TestEnv.PARQUET[2]}, loc(root), null, null),
          loc(part), "east");

    // optimization allowed (the default): the Parquet factory, not the configured one
    DPReaderTest.Result res = DPReaderTest.read(DB, "items", NO_FACTORY);
    // Each row's columns follow the table order id, name, day, price, followed by the partition
    // column region at index 4.
    List<byte[][]> rows = res.rows;
    assertEquals(n, rows.size());
    for (int i = 1; i <= n; i++)
    {
      assertEquals("item-" + i, text(rows.get(i - 1)[1]));
      assertEquals("east", text(rows.get(i - 1)[4]));
    }
    // The Parquet factory path leaves the referenced-column property unset.
    assertEquals(null, res.readerConf.get(OEPInputRecordIteratorFactory.ON_REFCOLS_PROP));

    // the OEP input format over the same files: the OEP factory, same NUMBER values
    res = DPReaderTest.read(DB, "items_oep", NO_FACTORY);
    List<byte[][]> oep = res.rows;
    assertEquals(n, oep.size());
    // Compares only column 0 (id), which shows that both factories encode the int as the same
    // bytes.
    for (int i = 0; i < n; i++)
      assertArrayEquals(rows.get(i)[0], oep.get(i)[0]);
    // Only id appears in the expected list, with p 10 and s 0.
    assertEquals("[{\"name\":\"id\",\"p\":10,\"s\":0}]",
                 res.readerConf.get(OEPInputRecordIteratorFactory.ON_REFCOLS_PROP));

    // with either option off, the configured record source factory is used
    String[][] off = {{"items", "useOracleParquet"}, {"items_oep", "useOEPOracleNumberSupport"}};
    // Each option is appended after NO_FACTORY, so turning it off sends the read to the no.Such
    // factory.
    for (String[] o : off)
    {
      try
      {
        DPReaderTest.read(DB, o[0], NO_FACTORY + "<AccessParam><Prop>com.oracle.bigdata." + o[1]
                   + "</Prop><Val>false</Val></AccessParam>");
        fail(o[1] + "=false");
      }
      catch (JXADException e)
      {
        // The message must name the failed lookup of no.Such, which proves the configured factory
        // was tried.
        assertTrue(e.getMessage(), e.getMessage().contains("ClassNotFoundException: Class no.Such"));
      }
    }
  }
}
