/*
 * Stand-in for the Hive SerDe of Data Pump files, oracle.hadoop.hive.datapump.DPSerDe (no
 * registry serves it). Read-only: its struct has the table's columns ("columns", "columns.types"),
 * and it turns a DPInputFormat row back into Hive values, decoding each database column (matched
 * by name) from its format (see oracle.hadoop.loader.database.TableRow) as given by the file's
 * metadata (layout in oracle.hadoop.loader.lib.DataPumpRowPiece).
 */
package oracle.hadoop.hive.datapump;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;

public class DPSerDe extends AbstractSerDe
{
  private List<String> names;
  private List<ObjectInspector> inspectors;
  private StructObjectInspector structInspector;

  // bound to the metadata last seen
  private byte[] metadata;
  private int[] dbColumn;          // per Hive column: its database column, -1 for none
  private String[] dbType;         // per database column: its type text
  private CharacterSet[] charsets; // per database column: for character types
  private Converter[] converters;  // per Hive column: decoded value to the column's Java value

  @Override
  public void initialize(Configuration conf, Properties tbl) throws SerDeException
  {
    String cols = tbl.getProperty(serdeConstants.LIST_COLUMNS, "");
    names = cols.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(cols.split(","));
    List<TypeInfo> types = cols.isEmpty() ? Collections.<TypeInfo>emptyList()
      : TypeInfoUtils.getTypeInfosFromTypeString(tbl.getProperty(serdeConstants.LIST_COLUMN_TYPES));
    inspectors = new ArrayList<ObjectInspector>();
    for (TypeInfo t : types)
    {
      if (!(t instanceof PrimitiveTypeInfo))
        throw new SerDeException("only primitive column types are supported, not " + t);
      inspectors.add(
        PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector((PrimitiveTypeInfo) t));
    }
    structInspector = ObjectInspectorFactory.getStandardStructObjectInspector(names, inspectors);
    metadata = null;
  }

  @Override
  public ObjectInspector getObjectInspector()
  {
    return structInspector;
  }

  @Override
  public Class<? extends Writable> getSerializedClass()
  {
    return DPInputFormat.DPRecord.class;
  }

  @Override
  public Writable serialize(Object obj, ObjectInspector oi) throws SerDeException
  {
    throw new SerDeException("Data Pump files are read-only");
  }

  @Override
  public SerDeStats getSerDeStats()
  {
    return null;
  }

  /** @return the row as a list of the columns' Java values */
  @Override
  public Object deserialize(Writable blob) throws SerDeException
  {
    DPInputFormat.DPRecord record = (DPInputFormat.DPRecord) blob;
    if (!Arrays.equals(metadata, record.metadata))
      bind(record.metadata);
    ByteBuffer row = ByteBuffer.wrap(record.row);
    int count = row.getShort() & 0xFFFF;
    if (count != dbType.length)
      throw new SerDeException("row of " + count + " columns for " + dbType.length);
    byte[][] values = new byte[count][];
    for (int i = 0; i < count; i++)
    {
      int len = row.getInt();
      if (len >= 0)
        row.get(values[i] = new byte[len]);
    }
    List<Object> result = new ArrayList<Object>(names.size());
    for (int h = 0; h < names.size(); h++)
    {
      int d = dbColumn[h];
      byte[] v = d < 0 ? null : values[d];
      result.add(v == null ? null : converters[h].convert(decode(dbType[d], charsets[d], v)));
    }
    return result;
  }

  private void bind(byte[] meta) throws SerDeException
  {
    int csid = ((meta[0] & 0xFF) << 8) | (meta[1] & 0xFF);
    String[] lines = CharacterSet.make(csid).toStringWithReplacement(meta, 2, meta.length - 2)
                                 .split("\n");
    if (!lines[0].startsWith("TABLE ") || !lines[0].contains(" NCHARSET "))
      throw new SerDeException("not Data Pump metadata: " + lines[0]);
    int ncsid = Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(' ') + 1));
    int n = lines.length - 1;
    String[] dbNames = new String[n];
    dbType = new String[n];
    charsets = new CharacterSet[n];
    for (int i = 0; i < n; i++)
    {
      String line = lines[i + 1];
      int split = line.startsWith("\"") ? line.indexOf('"', 1) + 1 : line.indexOf(' ');
      dbNames[i] = line.substring(0, split).replace("\"", "");
      dbType[i] = line.substring(split + 1);
      charsets[i] = CharacterSet.make(dbType[i].matches("N(VARCHAR2|CHAR|CLOB).*") ? ncsid : csid);
    }
    dbColumn = new int[names.size()];
    converters = new Converter[names.size()];
    for (int h = 0; h < names.size(); h++)
    {
      dbColumn[h] = -1;
      for (int i = 0; i < n && dbColumn[h] < 0; i++)
        if (dbNames[i].equalsIgnoreCase(names.get(h)))
          dbColumn[h] = i;
      if (dbColumn[h] >= 0)
        converters[h] = ObjectInspectorConverters.getConverter(
          decodedInspector(dbType[dbColumn[h]]), inspectors.get(h));
    }
    metadata = meta;
  }

  private static PrimitiveObjectInspector decodedInspector(String type)
  {
    if (type.startsWith("NUMBER"))
      return PrimitiveObjectInspectorFactory.javaHiveDecimalObjectInspector;
    if (type.startsWith("DATE") || type.startsWith("TIMESTAMP"))
      return PrimitiveObjectInspectorFactory.javaTimestampObjectInspector;
    if (type.equals("BINARY_FLOAT"))
      return PrimitiveObjectInspectorFactory.javaFloatObjectInspector;
    if (type.equals("BINARY_DOUBLE"))
      return PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
    if (type.startsWith("RAW") || type.equals("BLOB"))
      return PrimitiveObjectInspectorFactory.javaByteArrayObjectInspector;
    return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
  }

  private static Object decode(String type, CharacterSet cs, byte[] b)
  {
    ByteBuffer bb = ByteBuffer.wrap(b);
    if (type.startsWith("NUMBER"))
      return HiveDecimal.create(number(b));
    if (type.startsWith("DATE") || type.startsWith("TIMESTAMP"))
    {
      LocalDateTime t = LocalDateTime.of(((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100,
                                         b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1,
                                         b.length >= 11 ? bb.getInt(7) : 0);
      if (b.length == 13)   // WITH TIME ZONE: UTC time, shown at its offset
        t = t.plusMinutes((b[11] - 20) * 60 + b[12] - 60);
      return Timestamp.valueOf(t);
    }
    if (type.equals("BINARY_FLOAT"))
    {
      int bits = bb.getInt();
      return Float.intBitsToFloat(bits < 0 ? bits ^ Integer.MIN_VALUE : ~bits);
    }
    if (type.equals("BINARY_DOUBLE"))
    {
      long bits = bb.getLong();
      return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
    }
    if (type.startsWith("RAW") || type.equals("BLOB"))
      return b;
    if (type.startsWith("INTERVAL YEAR"))
    {
      int years = bb.getInt() - Integer.MIN_VALUE;
      int months = b[4] - 60;
      return (years < 0 || months < 0 ? "-" : "+") + Math.abs(years) + "-" + Math.abs(months);
    }
    if (type.startsWith("INTERVAL DAY"))
    {
      int days = bb.getInt() - Integer.MIN_VALUE;
      int nanos = bb.getInt(7) - Integer.MIN_VALUE;
      boolean neg = days < 0 || b[4] < 60 || b[5] < 60 || b[6] < 60 || nanos < 0;
      return String.format("%s%d %02d:%02d:%02d.%09d", neg ? "-" : "+", Math.abs(days),
                           Math.abs(b[4] - 60), Math.abs(b[5] - 60), Math.abs(b[6] - 60),
                           Math.abs(nanos));
    }
    return cs.toStringWithReplacement(b, 0, b.length);
  }

  private static BigDecimal number(byte[] b)
  {
    int first = b[0] & 0xFF;
    if (first == 0x80)
      return BigDecimal.ZERO;
    boolean positive = (first & 0x80) != 0;
    int exponent = positive ? first - 193 : 62 - first;
    int n = b.length - 1;
    if (!positive && (b[n] & 0xFF) == 102)
      n--;
    BigInteger m = BigInteger.ZERO;
    for (int i = 1; i <= n; i++)
      m = m.multiply(BigInteger.valueOf(100))
           .add(BigInteger.valueOf(positive ? (b[i] & 0xFF) - 1 : 101 - (b[i] & 0xFF)));
    BigDecimal v = new BigDecimal(m).scaleByPowerOfTen(2 * (exponent - (n - 1)));
    return positive ? v : v.negate();
  }
}
