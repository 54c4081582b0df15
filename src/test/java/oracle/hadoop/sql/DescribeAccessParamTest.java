package oracle.hadoop.sql;

import static oracle.hadoop.sql.DescribeHiveTest.param;
import static oracle.hadoop.sql.TestEnv.cols;
import static oracle.hadoop.sql.TestEnv.loc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The column map, error and overflow access parameters as the describe parses (ColumnAttribute)
 * and applies them to a Hive text table (hive_dp_items.xml: ID, NAME, DAY, PRICE, REGION).
 */
public class DescribeAccessParamTest
{
  private static final String COLMAP = "com.oracle.bigdata.colmap";
  private static final String ERROROPT = "com.oracle.bigdata.erroropt";
  private static final String OVERFLOW = "com.oracle.bigdata.overflow";

  @BeforeClass
  public static void table() throws Exception
  {
    File root = TestEnv.newDir("dsc_ap_items");
    TestEnv.writeFile(root, "000000_0", "1\u0001a\u00012020-01-01\u00011.5\u0001east");
    TestEnv.createTable("dsc", "ap_items", cols("id", "int", "name", "string", "day", "date",
        "price", "double", "region", "string"), null, TestEnv.TEXT, loc(root), null, null);
  }

  /** Table info of the context, and whether the xaddoc was rewritten for C mode. */
  private static Object[] describe(String prop, String val) throws Throwable
  {
    JXADDescribe d = TestEnv.provider().openJXADDescribe("ap", TestEnv.xaddoc(
        "/xaddoc/hive_dp_items.xml", "@TABLE@", "dsc.ap_items", "@PARAMS@", param(prop, val)));
    try
    {
      XCatTableInfo info = JXADContext.deserialize(d.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE))
                                      .xcatInfo.getTableInfo();
      return new Object[] {info, null != d.getInfo(JXADDescribe.GET_XADDOC_REQTYPE)};
    }
    finally
    {
      d.close();
    }
  }

  @Test
  public void columnMapErrorAndOverflowRules() throws Throwable
  {
    // ID reads field price: field id is no longer read; no C mode with a column map
    Object[] r = describe(COLMAP, "{\"col\":\"ID\",\"field\":\"price\"}");
    XCatTableInfo info = (XCatTableInfo) r[0];
    assertEquals("name,day,price,region", info.getProjProperties().getProperty(
        ColumnProjectionUtils.READ_COLUMN_NAMES_CONF_STR));
    assertEquals(false, r[1]);

    // the default actions (setnull, error) keep C mode; any other action on a column ends it
    String[][] cases = {
      {ERROROPT, "{\"action\":\"setnull\"}", "true", "true", "true"},
      {ERROROPT, "{\"action\":\"replace\",\"value\":\"0\",\"col\":[\"PRICE\",\"NAME\"]}", "false", "true",
       "false"},
      {OVERFLOW, "{\"action\":\"error\"}", "true", "true", "true"},
      {OVERFLOW, "[{\"action\":\"truncate\",\"col\":\"NAME\"},{\"action\":\"error\"}]", "true", "false",
       "false"}};
    for (String[] c : cases)
    {
      r = describe(c[0], c[1]);
      info = (XCatTableInfo) r[0];
      assertEquals(c[1], Boolean.valueOf(c[2]), info.isDefaultErrorAction());
      assertEquals(c[1], Boolean.valueOf(c[3]), info.isDefaultOverflowAction());
      assertEquals(c[1], Boolean.valueOf(c[4]), r[1]);
    }
  }

  @Test
  public void parseErrorsReportTheirMessage() throws Throwable
  {
    String[][] cases = {
      {COLMAP, "{\"col\":\"ID\"}", "error parsing \"com.oracle.bigdata.colmap\" expecting \"field\" at location 11"},
      {COLMAP, "{\"col\":\"ID\",\"field\":\"nope\"}",
       "error parsing \"com.oracle.bigdata.colmap\" field name \"nope\" not found"},
      {COLMAP, "[{\"col\":\"ID\",\"field\":\"id\"},{\"col\":\"XX\",\"field\":\"name\"}]",
       "error parsing \"com.oracle.bigdata.colmap\" column name(s) [XX] not found"},
      {COLMAP, "[{\"col\":\"ID\",\"field\":\"id\"},{\"col\":\"ID\",\"field\":\"name\"}]",
       "error parsing \"com.oracle.bigdata.colmap\" duplicate \"col\" value was found"},
      {COLMAP, " ", "xaddoc element \"com.oracle.bigdata.colmap\" is invalid \"(empty)\""},
      {ERROROPT, "[{\"action\":\"reject\"},{\"action\":\"setnull\"}]",
       "error parsing \"com.oracle.bigdata.erroropt\", \"action\" is defined more than once without a column clause"},
      // the JSON library's own message follows
      {ERROROPT, "{\"action\":\"ignore\"}", "error parsing \"com.oracle.bigdata.erroropt\" "},
      {ERROROPT, "{\"action\":\"reject\"}{}", "error parsing \"com.oracle.bigdata.erroropt\" unexpected input found at location 19"},
      {OVERFLOW, "{\"action\":\"truncate\",\"col\":\"NOPE\"}",
       "error parsing \"com.oracle.bigdata.overflow\" column name(s) [NOPE] not found"},
      {OVERFLOW, "{\"action\":\"truncate\",\"col\":\"NAME\"", "error parsing \"com.oracle.bigdata.overflow\" expecting \"}\" at location 20"}};
    for (String[] c : cases)
    {
      try
      {
        describe(c[0], c[1]);
        fail(c[1]);
      }
      catch (JXADException e)
      {
        if (!e.getMessage().startsWith(c[2]))
          assertEquals(c[2], e.getMessage());
      }
    }
  }
}
