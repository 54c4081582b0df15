package oracle.hadoop.sql.xcat;

import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.JXADContext;
import oracle.hadoop.sql.TestEnv;
import oracle.hadoop.sql.xcat.common.XCatUtil;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalog reads Hive tables from the metastore and HDFS location lists into table and
 * partition info, which travels inside a serialized JXADContext.
 */
public class XCatCatalogTest
{
  private static final String DB = "xcat_catalog";

  @BeforeClass
  public static void env()
  {
    TestEnv.metastore();
  }

  private static Map<String, XCatPartInfo> byRegion(List<XCatPartInfo> parts)
  {
    Map<String, XCatPartInfo> m = new HashMap<String, XCatPartInfo>();
    for (XCatPartInfo p : parts)
      m.put(p.getPartitionValue("region"), p);
    return m;
  }

  @Test
  public void hiveTablesAndContextRoundTrip() throws Exception
  {
    File root = TestEnv.newDir("xcat_sales");
    File east = new File(root, "region=east");
    File west = new File(root, "region=west");
    TestEnv.writeFile(east, "000000_0", "1\u0001ann", "2\u0001bob");
    TestEnv.writeFile(west, "000000_0", "3");
    Table sales = TestEnv.createTable(DB, "sales", cols("id", "int", "name", "varchar(10)"),
        cols("region", "string"), TestEnv.TEXT, loc(root), null, null);
    TestEnv.addPartition(sales, loc(east), "east");
    // a partition written before column "name" was added to the table
    Table older = sales.deepCopy();
    older.getSd().setCols(cols("id", "int"));
    TestEnv.addPartition(older, loc(west), "west");

    XCatInfo info = XCatUtil.getXCatInfoFromHiveMeta(DB, "sales", new Configuration(), new Properties());
    XCatTableInfo ti = info.getTableInfo();
    assertEquals(Arrays.asList("id", "name"), ti.getDataFieldNames());
    assertEquals(10, ti.getField("NAME").getDataSize());
    XCatFieldSchema region = ti.getField("region");
    assertTrue(region.isPartKey() && region.isMetadata() && !ti.getField("id").isPartKey());

    Map<String, XCatPartInfo> parts = byRegion(info.getPartitions());
    XCatPartInfo pEast = parts.get("east");
    XCatPartInfo pWest = parts.get("west");
    assertEquals("region=west", pWest.getPartKVString());
    assertFalse(pEast.isFilterPushDownSupported());
    // the older partition lacks "name", so push-down must treat that field as absent there
    assertTrue(pEast.initFieldSchemaVector(ti));
    assertFalse(pWest.initFieldSchemaVector(ti));

    // and so does the reader, after the context's round trip
    JXADContext back = JXADContext.deserialize(new JXADContext(info).serialize());
    Map<String, XCatPartInfo> backParts = byRegion(back.xcatInfo.getPartitions());
    XCatPartInfo bWest = backParts.get("west");
    assertTrue(bWest.isFldPresent(0) && !bWest.isFldPresent(1) && backParts.get("east").isFldPresent(1));

    // the info is one object of a stream that goes on after it
    String after = "after";
    List<?> list = (List<?>) XCatUtil.deserialize(
        XCatUtil.serialize(new ArrayList<Object>(Arrays.asList(info, after, after))));
    assertEquals(Arrays.asList(after, after), list.subList(1, 3));
  }

  @Test
  public void hdfsLocationListGivesPartitions() throws Exception
  {
    File a = TestEnv.newDir("xcat_hdfs_a");
    File b = TestEnv.newDir("xcat_hdfs_b");
    TestEnv.writeFile(a, "a.txt", "1,x");
    TestEnv.writeFile(b, "b.txt", "2,y");
    // blank locations are dropped and the others trimmed
    XCatInfo info = XCatUtil.getInfo(new Configuration(), Arrays.asList(" " + loc(a) + " ", "  ", loc(b)),
        "(id int, name string)", "delimited fields terminated by ','", null, null, new Properties());

    assertEquals(2, info.getPartitions().size());
    assertEquals(Collections.singletonList(loc(a)), info.getPartitionInfo(0).getLocation());
    assertEquals(Collections.singletonList(loc(b)), info.getPartitionInfo(1).getLocation());

    // a second compile parses the row format fragment again
    Properties hdfsProps = new Properties();
    hdfsProps.setProperty("com.oracle.bigdata.fields", "(id int, name string)");
    hdfsProps.setProperty("com.oracle.bigdata.rowformat", "delimited fields terminated by ','");
    XCatHdfs xcat = new XCatHdfs(new Configuration(), hdfsProps, new Properties(), null);
    xcat.open("hdfs", "hdfsfile");
    xcat.getCompiler().compile();
    assertEquals(",", xcat.getCompiler().getSchemaProperties().getProperty("field.delim"));

    // the caller's configuration reaches the parser: with SQL11 keywords not reserved, "user" is
    // a field name
    Configuration conf = new Configuration();
    conf.setBoolean("hive.support.sql11.reserved.keywords", false);
    JXADContext ctx = JXADContext.deserialize(XCatUtil.getSerializedSchemaFromHDFSMeta(
        Arrays.asList(loc(a)), "(user string)", null, null, null, new Properties(), conf));
    assertEquals(1, ctx.xcatInfo.getPartitions().size());
  }
}
