/*
 * Reads the xaddoc test resources as bytes and parses them with XadUtils.getXaddoc, taking the
 * validation switch from the processing properties. It then checks the driver, session mode,
 * access parameters, column map, per-column attributes, referenced columns and the filter tree.
 * Both document tests run once with validation off and once with it on, so the two parse paths
 * must give identical results. The last test edits a document's text before parsing: an element
 * unknown to the schema is ignored without validation and rejected with it.
 */
package oracle.hadoop.sql.xadxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.UnmarshalException;

import oracle.hadoop.sql.ColumnAttribute;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The xaddoc test documents (src/test/resources/xaddoc) read through XadUtils as describe and
 * the readers read them, with schema validation off and on.
 */
public class XadUtilsTest
{
  /**
   * Returns raw bytes rather than a parsed document, so a test can change the text before it is
   * parsed.
   */
  private static byte[] resource(String name) throws Exception
  {
    try (InputStream in = XadUtilsTest.class.getResourceAsStream("/xaddoc/" + name)) {
      return IOUtils.toByteArray(in);
    }
  }

  /** parse as describe and reader do: validation from the processing properties */
  private static XaddocType parse(byte[] doc, boolean validate) throws Exception
  {
    Properties procProps = new Properties();
    // Validation is chosen only through this property, as the string "true" or "false".
    procProps.setProperty(XadUtils.JXAD_VALIDATE_XML, Boolean.toString(validate));
    return XadUtils.getXaddoc(new ByteArrayInputStream(doc), procProps);
  }

  /** a column as "type size charsize form precision scale nullable" */
  private static String col(ColType c)
  {
    // Joins seven attributes into one string so that a single assertEquals checks a whole column;
    // for example, NAME's "1 100 100 1 0 0 true" has data size 100, char size 100, charset form 1
    // and is nullable.
    return c.getDataType() + " " + c.getDataSize() + " " + c.getCharSize() + " "
      + c.getCharSetForm() + " " + c.getPrecision() + " " + c.getScale() + " " + c.isIsNull();
  }

  @Test
  public void hiveTableDocument() throws Exception
  {
    // The same assertions run for both validation settings, so a result that differs between the
    // two paths fails.
    for (boolean validate : new boolean[] {false, true}) {
      XaddocType doc = parse(resource("hive_customers.xml"), validate);
      assertTrue(XadUtils.isHiveDriver(doc));
      XadsessionType session = XadUtils.getXadsession(doc);
      assertEquals(XadUtils.SESSION_DATAMODE_DATAPUMP, XadUtils.getDataMode(session));

      Properties params = XadUtils.getAccessParameters(session);
      // Exactly five access parameters are expected, so any extra parameter in the document fails
      // here.
      assertEquals(5, params.size());
      assertEquals("hadoop_cl_1", params.getProperty("com.oracle.bigdata.cluster"));
      assertEquals("sales.customers", params.getProperty(XadUtils.TABLENAME_ACCESS_PARAM));
      // The map is built from the access parameters and turns upper-case column names into the
      // table's field names.
      ColumnAttribute.ColumnMap colMap = ColumnAttribute.newColumnMap(params);
      assertEquals("id", colMap.getField("CUST_ID"));
      assertEquals("state", colMap.getField("STATE"));

      XadtableType table = doc.getXadtable();
      assertEquals("CUSTOMERS_EXT", table.getName());
      // Keyed by column name, so columns are looked up by name rather than by position.
      Map<String, ColType> cols = XadUtils.getColNameMap(table.getColList());
      assertEquals(6, cols.size());
      assertEquals("2 22 0 0 10 0 false", col(cols.get("CUST_ID")));
      assertEquals("1 100 100 1 0 0 true", col(cols.get("NAME")));
      assertEquals("96 2 2 1 0 0 true", col(cols.get("STATE")));
      assertEquals("2 22 0 0 12 2 true", col(cols.get("BALANCE")));
      assertEquals("180 11 0 0 0 6 true", col(cols.get("LAST_SEEN")));
      // Only three of the six columns are referenced, in this order; STATE and LAST_SEEN are
      // absent.
      assertEquals(Arrays.asList("CUST_ID", "NAME", "BALANCE"),
                   XadUtils.getRefColList(table).getRefCol());

      // CUST_ID > 1000 AND STATE = 'CA', operands typed by xsi:type
      Optdef and = (Optdef) XadUtils.getFilters(doc);
      // The filter root is an AND node whose first operand is a greater-than on the CUST_ID column
      // and a string constant.
      assertEquals(Opttype.OPTAND, and.getOpttype());
      Optdef gt = (Optdef) and.getOptopv().get(0);
      assertEquals(Opttype.OPTTGT, gt.getOpttype());
      assertEquals("CUST_ID", ((Coldef) gt.getOptopv().get(0)).getColumn());
      Strdef literal = (Strdef) gt.getOptopv().get(1);
      assertEquals(Strtyp.STRTCONS, literal.getStrtyp());
      assertEquals("1000", literal.getStrcons());
      // The literal carries data type 2, the same value as the first field of CUST_ID's column
      // string.
      assertEquals(Integer.valueOf(2), literal.getDataType());
      // The AND's second operand is a node whose first operand is the STATE column.
      assertEquals("STATE", ((Coldef) ((Optdef) and.getOptopv().get(1)).getOptopv().get(0)).getColumn());
    }
  }

  @Test
  public void hdfsTableDocument() throws Exception
  {
    for (boolean validate : new boolean[] {false, true}) {
      XaddocType doc = parse(resource("hdfs_web_orders.xml"), validate);
      assertTrue(XadUtils.isHDFSDriver(doc));
      // Here the session is read straight from the document instead of through getXadsession.
      XadsessionType session = doc.getXadsession();
      assertTrue(XadUtils.isExternal(session));
      assertFalse(XadUtils.isPartitionedExternal(session));
      Uri location = session.getUriList().getUri().get(0);
      assertEquals("file:///tmp/jxad/web_orders", location.getValue());
      // A non-partitioned external table's location has no partition number.
      assertNull(location.getPartNum());

      Properties params = XadUtils.getAccessParameters(session);
      assertNull(params.getProperty(XadUtils.TABLENAME_ACCESS_PARAM));
      assertEquals("TEXTFILE", params.getProperty(XadUtils.FILEFORMAT_ACCESS_PARAM));
      // The Java "\\n" means the property holds a backslash followed by n, not a newline.
      assertEquals("DELIMITED FIELDS TERMINATED BY ',' LINES TERMINATED BY '\\n'",
                   params.getProperty(XadUtils.ROWFORMAT_ACCESS_PARAM));
      // Only the start of the fields list is checked.
      assertTrue(params.getProperty(XadUtils.FIELDS_ACCESS_PARAM).startsWith("(order_id bigint,"));
      assertEquals("amount", ColumnAttribute.newColumnMap(params).getField("AMOUNT"));

      // Names are gathered from the column list so that document order is checked apart from the
      // map lookups.
      List<String> names = new ArrayList<String>();
      for (ColType c : doc.getXadtable().getColList().getCol()) {
        names.add(c.getName());
      }
      assertEquals(Arrays.asList("ORDER_ID", "CUST_ID", "ORDER_DATE", "AMOUNT", "CHANNEL"), names);
      Map<String, ColType> cols = XadUtils.getColNameMap(doc.getXadtable().getColList());
      assertEquals("2 22 0 0 19 0 false", col(cols.get("ORDER_ID")));
      assertEquals("12 7 0 0 0 0 true", col(cols.get("ORDER_DATE")));
      assertEquals("1 20 20 1 0 0 true", col(cols.get("CHANNEL")));
      // With no referenced columns and no filters in this document, both lookups give null.
      assertNull(XadUtils.getRefColList(doc.getXadtable()));
      assertNull(XadUtils.getFilters(doc));
    }
  }

  @Test
  public void unknownElementFailsOnlyWithValidation() throws Exception
  {
    // Inserts an Owner element just before the closing xadtable tag, leaving the rest of the
    // document unchanged.
    byte[] doc = new String(resource("hive_customers.xml"), StandardCharsets.UTF_8)
      .replace("</xadtable>", "<Owner>SALES</Owner></xadtable>")
      .getBytes(StandardCharsets.UTF_8);
    // Without validation the unknown element is skipped and the rest still parses.
    assertEquals("CUSTOMERS_EXT", parse(doc, false).getXadtable().getName());
    try {
      parse(doc, true);
      fail("unknown element accepted with validation on");
    } catch (UnmarshalException e) {
      // The linked exception must name Owner; String.valueOf turns a missing linked exception into
      // "null", which fails this check.
      assertTrue(String.valueOf(e.getLinkedException()).contains("Owner"));
    }
  }
}
