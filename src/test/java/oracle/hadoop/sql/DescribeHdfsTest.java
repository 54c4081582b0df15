package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import oracle.hadoop.sql.DescribeHiveTest.Docs;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.junit.Test;

/**
 * The describe job on an HDFS-driver xaddoc (hdfs_web_orders.xml: comma-delimited text files at
 * the locations of its UriList), on the local file system and on a MiniDFSCluster.
 */
public class DescribeHdfsTest
{
  /**
   * Fields are order id, customer id, date, amount and channel, matching the fields parameter
   * checked in C mode.
   */
  private static final String[] ROWS = {"1,10,2020-01-01,1.50,web", "2,11,2020-01-02,2.50,shop",
                                        "3,12,2020-01-03,3.50,web"};

  /** The xaddoc with the given locations; erroropt setnull (the default action) allows C mode. */
  static Docs describe(String extraParams, String... uris) throws Throwable
  {
    StringBuilder list = new StringBuilder();
    for (String u : uris)
      list.append("<Uri>").append(u).append("</Uri>");
    // Replacement pairs: the given locations replace the default Uri, reject becomes setnull, and
    // extra parameters go first in the list.
    return DescribeHiveTest.describe(TestEnv.xaddoc("/xaddoc/hdfs_web_orders.xml",
        "<Uri>file:///tmp/jxad/web_orders</Uri>", list.toString(),
        "{\"action\":\"reject\"}", "{\"action\":\"setnull\"}",
        "<AccessParamList>", "<AccessParamList>" + extraParams));
  }

  @Test
  public void locationListOfTextFiles() throws Throwable
  {
    TestEnv.metastore();   // makes the test folder
    File dir = TestEnv.newDir("web_orders");
    File a = TestEnv.writeFile(dir, "a.csv", ROWS[0], ROWS[1]);
    // b sits in a subdirectory so that its parent can be given as a directory location.
    File b = TestEnv.writeFile(new File(dir, "b"), "b.csv", ROWS[2]);

    // One file location and one directory location.
    Docs r = describe("", "file://" + a, "file://" + b.getParent());
    // one partition per location, one split per file
    assertEquals(2, r.context.xcatInfo.getPartitions().size());
    assertEquals(Arrays.asList("file://" + b.getParent()),
                 r.context.xcatInfo.getPartitions().get(1).getLocation());
    assertEquals(2, r.splits.size());
    File[] files = {a, b};
    for (int i = 0; i < 2; i++)
    {
      // Partition IDs follow the order of the locations in the UriList.
      assertEquals(i, r.splits.get(i).getSplit().getPartitionId());
      assertEquals(new Path(files[i].toURI()), r.split(i).getPath());
      assertEquals(files[i].length(), r.splits.get(i).getLength());
    }
    long total = a.length() + b.length();
    // The storage object size is the sum of the file lengths.
    assertTrue(r.stgObjDoc.endsWith("<StgObj><soSize>" + total + "</soSize></StgObj>"));
    assertTrue(r.sizeDoc.endsWith("<soSize>" + total + "</soSize>"));
    // C mode: the fields access parameter and the ',' of the row format
    assertEquals("order_id bigint, cust_id int, order_date string, amount decimal(10,2), channel string",
                 r.fields());
    // 44 and 10 are the character codes of ',' and the newline.
    assertTrue(r.xaddoc.contains("<FieldDelimiter>44</FieldDelimiter><LineDelimiter>10</LineDelimiter>"));
    // the reader parses it against the schema when jxad.validate_xml is on
    Properties validate = new Properties();
    validate.setProperty(XadUtils.JXAD_VALIDATE_XML, "true");
    XaddocType text = XadUtils.getXaddoc(new ByteArrayInputStream(
        r.xaddoc.getBytes(StandardCharsets.UTF_8)), validate);
    assertEquals(XadUtils.SESSION_DATAMODE_TEXT, XadUtils.getDataMode(text.getXadsession()));
    assertTrue(r.unknownError.endsWith("JXADDescribe - bad request type"));
    assertFalse(r.storageIndex);

    // a location with a ROWID file number: its split carries the range tags, and every split
    // still reads back from the splits document
    Docs rfn = DescribeHiveTest.describe(TestEnv.xaddoc("/xaddoc/hdfs_web_orders.xml",
        "<Uri>file:///tmp/jxad/web_orders</Uri>",
        "<Uri RFN=\"5\">file://" + a + "</Uri><Uri>file://" + b.getParent() + "</Uri>"));
    assertTrue(rfn.splitsDoc.contains("<RFN>5</RFN>"));
    assertEquals(2, rfn.splits.size());
    assertEquals(b.length(), rfn.splits.get(1).getLength());
  }

  /**
   * The splits carry the blocks and hosts of the files, and the storage index can be used; for an
   * ORC table only when the cluster enables it for ORC and Parquet.
   */
  @Test
  public void blockManagerOnMiniDfsCluster() throws Throwable
  {
    TestEnv.metastore();
    Configuration conf = new Configuration();
    // Keeps the cluster's data inside the test folder made by the metastore call above.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, TestEnv.newDir("minidfs").getPath());
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    try
    {
      cluster.waitActive();
      DistributedFileSystem fs = cluster.getFileSystem();
      Path[] paths = {new Path("/web_orders/a.csv"), new Path("/web_orders/b.csv")};
      for (int i = 0; i < 2; i++)
      {
        FSDataOutputStream out = fs.create(paths[i]);
        // One row per file, ending with a newline.
        out.writeBytes(ROWS[i] + "\n");
        out.close();
      }
      String uri = fs.getUri().toString();
      // the access parameter reaches the job configuration (prop_list of the test cluster)
      Docs r = describe(DescribeHiveTest.param("fs.defaultFS", uri), uri + "/web_orders");
      assertEquals(2, r.splits.size());
      for (int i = 0; i < 2; i++)
      {
        Path p = fs.makeQualified(r.split(i).getPath());
        long block = fs.getClient().getLocatedBlocks(p.toUri().getPath(), 0).get(0).getBlock()
                       .getBlockId();
        assertEquals(block, r.splits.get(i).getSplit().getBlockId());
        // A single data node on the loopback address is the only host of every block.
        assertEquals(Arrays.asList("127.0.0.1"), r.splits.get(i).getHosts());
        assertEquals(fs.getFileStatus(p).getLen(), r.splits.get(i).getLength());
      }
      assertTrue(r.storageIndex);
      // a file with no blocks to find has block id 0
      assertEquals(0, new XCatBlockMgr(fs.getClient(), fs.getConf(), new Path("/web_orders/none"))
                        .getBlockId(0));

      // a Hive ORC table on HDFS qualifies only when the cluster enables storage index for ORC
      Path orc = new Path(uri + "/orc_items/000000_0");
      Writer w = DescribeHiveTest.orcWriter(orc, fs.getConf());
      w.addRow(new DescribeHiveTest.Item());
      w.close();
      TestEnv.createTable("dsc", "hdfs_orc_items", TestEnv.cols("id", "int", "name", "string", "day",
          "date", "price", "double", "region", "string"), null, TestEnv.ORC,
          orc.getParent().toString(), null, null);
      ByteBuffer xaddoc = DescribeHiveTest.items("hdfs_orc_items",
                                                 DescribeHiveTest.param("fs.defaultFS", uri));
      // With the default cluster properties an ORC table does not qualify for the storage index.
      assertFalse(DescribeHiveTest.describe(xaddoc).storageIndex);
      Properties props = TestEnv.clusterProperties();
      props.setProperty(XadUtils.ORC_PARQUET_SI_ENABLED, "true");
      // The describe above read this buffer; rewinding lets it be read again from the start.
      xaddoc.rewind();
      JXADDescribe d = JXADDescribe.open(props, "orc_si", xaddoc, null, null);
      try
      {
        // The flag is checked only after the splits document has been requested.
        d.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE);
        assertTrue(d.isStorageIndexCompatible());
      }
      finally
      {
        d.close();
      }
    }
    finally
    {
      // In finally so a failed assertion still stops the cluster.
      cluster.shutdown();
    }
  }
}
