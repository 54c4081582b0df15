/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.TableRow (no registry serves
 * it): holds one row in the database's column formats and converts input field values into them.
 *
 * Formats (the database's public encodings): NUMBER as an exponent byte and base-100 digit bytes
 * (zero is 0x80; positive: 0xC1 + exponent, digits + 1; negative: 0x3E - exponent, 101 - digits,
 * then 102 if under 20 digits); DATE as 7 bytes (century + 100, year of century + 100, month,
 * day, hour + 1, minute + 1, second + 1); TIMESTAMP and WITH LOCAL TIME ZONE (normalized to the
 * database time zone) as 11 bytes, DATE's 7 then 4 bytes of nanoseconds; WITH TIME ZONE as 13,
 * the UTC time then offset hours + 20 and minutes + 60; INTERVAL YEAR TO MONTH as 5 (years +
 * 2^31 in 4 bytes, months + 60); INTERVAL DAY TO SECOND as 11 (days + 2^31, hours, minutes,
 * seconds + 60, nanoseconds + 2^31); BINARY_FLOAT/DOUBLE as IEEE bits with the sign bit flipped
 * when positive and all bits flipped when negative (so bytes sort as numbers); character columns
 * in the DBContext character set (N types in the national one), CHAR blank-padded; RAW and BLOB
 * as is. All multi-byte integers are big-endian. An empty string or RAW is NULL, as in the
 * database.
 */
package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.TableBuilder.Column;
import oracle.hadoop.loader.database.TableRowBuilder.OnError;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;

public class TableRow
{
  private static final Pattern INTERVAL_YM = Pattern.compile("([+-])?(\\d+)-(\\d+)");
  private static final Pattern INTERVAL_DS =
    Pattern.compile("([+-])?(\\d+) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,9}))?");

  private final DBContext ctx;
  private final List<Column> columns;
  private final String[] fieldNames;
  private final int[][] fieldColumns;
  private final Map<String, Set<IColumn>> fieldColumnMap =
    new LinkedHashMap<String, Set<IColumn>>();
  private final OnError[] onError;
  private final boolean[] truncate;
  private final byte[][] replacement;
  private final byte[][] storage;

  TableRow(DBContext ctx, List<Column> columns, TableRowBuilder b) throws OraLoaderException
  {
    this.ctx = ctx;
    this.columns = columns;
    int n = columns.size();
    onError = new OnError[n];
    truncate = new boolean[n];
    replacement = new byte[n][];
    storage = new byte[n][];
    Map<String, List<Integer>> byField = new LinkedHashMap<String, List<Integer>>();
    for (int i = 0; i < n; i++)
    {
      Column c = columns.get(i);
      String field = b.fieldNames.containsKey(c.name) ? b.fieldNames.get(c.name) : c.name;
      if (!byField.containsKey(field))
      {
        byField.put(field, new ArrayList<Integer>());
        fieldColumnMap.put(field, new LinkedHashSet<IColumn>());
      }
      byField.get(field).add(i);
      fieldColumnMap.get(field).add(c);
      onError[i] = b.onError.containsKey(c.name) ? b.onError.get(c.name) : OnError.REJECT;
      truncate[i] = Boolean.TRUE.equals(b.truncate.get(c.name));
      if (onError[i] == OnError.REPLACE)
      {
        try
        {
          replacement[i] = encode(c, truncate[i], b.replacements.get(c.name), TYPE.STRING);
        }
        catch (RuntimeException e)
        {
          throw new OraLoaderException("replacement value for column " + c.name + ": "
                                       + e.getMessage(), e);
        }
      }
    }
    fieldNames = byField.keySet().toArray(new String[byField.size()]);
    fieldColumns = new int[fieldNames.length][];
    for (int f = 0; f < fieldNames.length; f++)
    {
      List<Integer> cols = byField.get(fieldNames[f]);
      fieldColumns[f] = new int[cols.size()];
      for (int j = 0; j < cols.size(); j++)
        fieldColumns[f][j] = cols.get(j);
    }
  }

  /** The distinct input fields the columns are loaded from, in column order. */
  public String[] getFieldNames()
  {
    return fieldNames;
  }

  public Map<String, Set<IColumn>> getFieldColumnMap()
  {
    return fieldColumnMap;
  }

  /** The row's column values in column format, null for NULL. */
  public byte[][] getColumnStorage()
  {
    return storage;
  }

  public void setColumnValues(AbstractInputRecord record)
    throws OraLoaderException, InputFieldException
  {
    for (int f = 0; f < fieldNames.length; f++)
      setColumnValue(f, record.getField(f));
  }

  /** Sets only the given fields (indexes into getFieldNames); the others keep their values. */
  public void setColumnValues(AbstractInputRecord record, int[] fields)
    throws OraLoaderException, InputFieldException
  {
    for (int f : fields)
      setColumnValue(f, record.getField(f));
  }

  /**
   * Converts the field into every column loaded from it. A value that does not convert, or is too
   * long where the overflow rule is error, follows the column's error rule.
   * @throws OraLoaderException when that rule is reject
   */
  public void setColumnValue(int field, InputField value) throws OraLoaderException
  {
    for (int col : fieldColumns[field])
    {
      Column c = columns.get(col);
      try
      {
        storage[col] = value == null ? null
                       : encode(c, truncate[col], value.getValue(), value.getType());
      }
      catch (RuntimeException e)
      {
        if (onError[col] == OnError.REJECT)
          throw new OraLoaderException("column " + c.name + ": " + e.getMessage(), e);
        storage[col] = onError[col] == OnError.SETNULL ? null : replacement[col];
      }
    }
  }

  private byte[] encode(Column c, boolean trunc, Object v, TYPE type)
  {
    if (type == TYPE.ERROR)
      throw new IllegalArgumentException("the field has no valid value");
    v = plain(v);
    if (v == null)
      return null;
    switch (c.type)
    {
      case 1: case 96: case 112:
        return chars(c, trunc, text(v));
      case 2:
        return v instanceof byte[] ? (byte[]) v : number(c, decimal(v));
      case 12:
        return Arrays.copyOf(timestamp(dateTime(v).withNano(0)), 7);
      case 180:
        return timestamp(round(dateTime(v), c.scale));
      case 231:
        return timestamp(round(dateTime(v), c.scale).atZone(ctx.sessionZone)
                           .withZoneSameInstant(ctx.dbZone).toLocalDateTime());
      case 181:
      {
        ZonedDateTime z = round(dateTime(v), c.scale).atZone(ctx.sessionZone);
        int offset = z.getOffset().getTotalSeconds() / 60;
        byte[] b = Arrays.copyOf(
          timestamp(z.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()), 13);
        b[11] = (byte) (offset / 60 + 20);
        b[12] = (byte) (offset % 60 + 60);
        return b;
      }
      case 23: case 113:
        return raw(c, trunc, v);
      case 100:
        int fb = Float.floatToIntBits((float) toDouble(v));
        return ByteBuffer.allocate(4).putInt(fb < 0 ? ~fb : fb ^ Integer.MIN_VALUE).array();
      case 101:
        long db = Double.doubleToLongBits(toDouble(v));
        return ByteBuffer.allocate(8).putLong(db < 0 ? ~db : db ^ Long.MIN_VALUE).array();
      case 182:
        return intervalYM(c, text(v));
      case 183:
        return intervalDS(c, text(v));
      default:
        throw new IllegalArgumentException("unsupported column type " + c.type);
    }
  }

  // Hive and Hadoop holder types become plain Java values.
  private static Object plain(Object v)
  {
    if (v instanceof HiveDecimal)
      return ((HiveDecimal) v).bigDecimalValue();
    if (v instanceof HiveChar)
      return ((HiveChar) v).getStrippedValue();
    if (v instanceof HiveVarchar)
      return ((HiveVarchar) v).getValue();
    if (v instanceof Text)
      return v.toString();
    if (v instanceof BytesWritable)
      return ((BytesWritable) v).copyBytes();
    if (v instanceof ByteBuffer)
    {
      ByteBuffer bb = ((ByteBuffer) v).duplicate();
      byte[] b = new byte[bb.remaining()];
      bb.get(b);
      return b;
    }
    return v;
  }

  private static String text(Object v)
  {
    if (v instanceof BigDecimal)
      return ((BigDecimal) v).toPlainString();
    if (v instanceof byte[])
    {
      StringBuilder sb = new StringBuilder();
      for (byte b : (byte[]) v)
        sb.append(String.format("%02X", b & 0xFF));
      return sb.toString();
    }
    return v.toString();
  }

  private byte[] chars(Column c, boolean trunc, String s)
  {
    Charset cs = c.national ? ctx.ncharset : ctx.charset;
    byte[] b = s.getBytes(cs);
    int chars = s.codePointCount(0, s.length());
    boolean tooLong = (c.dataSize > 0 && b.length > c.dataSize)
                      || (c.charSize > 0 && chars > c.charSize);
    if (tooLong && !trunc)
      throw new IllegalArgumentException("value too long for " + c.typeText() + ": " + chars
                                         + " characters, " + b.length + " bytes");
    StringBuilder sb = new StringBuilder();
    int n = 0;
    int bytes = 0;
    for (int i = 0; i < s.length() && tooLong; n++)
    {
      // keep whole characters while both limits hold
      String ch = new String(Character.toChars(s.codePointAt(i)));
      int len = ch.getBytes(cs).length;
      if ((c.charSize > 0 && n + 1 > c.charSize)
          || (c.dataSize > 0 && bytes + len > c.dataSize))
        break;
      sb.append(ch);
      bytes += len;
      i += ch.length();
    }
    if (tooLong)
    {
      s = sb.toString();
      chars = n;
      b = s.getBytes(cs);
    }
    if (s.isEmpty())
      return null;
    if (c.type == 96)
    {
      String pad = c.national ? ctx.ncharPad : ctx.charPad;
      int padLen = pad.getBytes(cs).length;
      sb = new StringBuilder(s);
      for (bytes = b.length; (c.charSize <= 0 || chars < c.charSize)
                             && bytes + padLen <= c.dataSize; chars++, bytes += padLen)
        sb.append(pad);
      b = sb.toString().getBytes(cs);
    }
    return b;
  }

  private static BigDecimal decimal(Object v)
  {
    if (v instanceof BigDecimal)
      return (BigDecimal) v;
    if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
      return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof Double || v instanceof Float)
    {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        throw new IllegalArgumentException(d + " is not a NUMBER");
      return new BigDecimal(v.toString());
    }
    if (v instanceof Boolean)
      return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
    if (v instanceof String || v instanceof Number)
      return new BigDecimal(v.toString().trim());
    throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to NUMBER");
  }

  private static byte[] number(Column c, BigDecimal d)
  {
    // scale -127 marks a floating NUMBER: neither rounded nor checked for precision
    if (c.scale != -127)
    {
      d = d.setScale(c.scale, RoundingMode.HALF_UP);
      if (c.precision > 0 && d.signum() != 0 && d.precision() - d.scale() > c.precision - c.scale)
        throw new IllegalArgumentException(
          "value " + d.toPlainString() + " larger than precision of " + c.typeText());
    }
    if (d.signum() == 0)
      return new byte[] { (byte) 0x80 };
    BigDecimal a = d.abs().round(new MathContext(38, RoundingMode.HALF_UP)).stripTrailingZeros();
    BigInteger u = a.unscaledValue();
    int scale = a.scale();
    if ((scale & 1) != 0)
    {
      u = u.multiply(BigInteger.TEN);
      scale++;
    }
    String digits = u.toString();
    if ((digits.length() & 1) != 0)
      digits = "0" + digits;
    int e = digits.length() / 2 - 1 - scale / 2;
    while (digits.endsWith("00"))
      digits = digits.substring(0, digits.length() - 2);
    int n = digits.length() / 2;
    if (e > 62 || e < -65)
      throw new IllegalArgumentException("value " + d + " out of NUMBER range");
    boolean neg = d.signum() < 0;
    byte[] out = new byte[1 + n + (neg && n < 20 ? 1 : 0)];
    out[0] = (byte) (neg ? 62 - e : 193 + e);
    for (int i = 0; i < n; i++)
    {
      int pair = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
      out[1 + i] = (byte) (neg ? 101 - pair : pair + 1);
    }
    if (neg && n < 20)
      out[n + 1] = 102;
    return out;
  }

  private static LocalDateTime dateTime(Object v)
  {
    if (v instanceof Timestamp)
      return ((Timestamp) v).toLocalDateTime();
    if (v instanceof java.sql.Date)
      return ((java.sql.Date) v).toLocalDate().atStartOfDay();
    if (v instanceof java.util.Date)
      return LocalDateTime.ofInstant(((java.util.Date) v).toInstant(), ZoneId.systemDefault());
    if (v instanceof String)
    {
      String s = ((String) v).trim();
      return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay()
                              : Timestamp.valueOf(s).toLocalDateTime();
    }
    throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to a date");
  }

  private static LocalDateTime round(LocalDateTime t, int scale)
  {
    long unit = BigInteger.TEN.pow(9 - Math.max(0, Math.min(9, scale))).longValue();
    return t.withNano(0).plusNanos((t.getNano() + unit / 2) / unit * unit);
  }

  // 7 date bytes then 4 bytes of nanoseconds
  private static byte[] timestamp(LocalDateTime t)
  {
    int y = t.getYear();
    if (y < 1 || y > 9999)
      throw new IllegalArgumentException("year " + y + " out of range");
    return ByteBuffer.allocate(11)
                     .put((byte) (y / 100 + 100)).put((byte) (y % 100 + 100))
                     .put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth())
                     .put((byte) (t.getHour() + 1)).put((byte) (t.getMinute() + 1))
                     .put((byte) (t.getSecond() + 1)).putInt(t.getNano()).array();
  }

  private static double toDouble(Object v)
  {
    if (v instanceof Number)
      return ((Number) v).doubleValue() + 0.0;   // + 0.0 turns -0.0 into 0.0
    if (v instanceof String)
      return Double.parseDouble(((String) v).trim()) + 0.0;
    throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to a float");
  }

  private static byte[] raw(Column c, boolean trunc, Object v)
  {
    byte[] b;
    if (v instanceof byte[])
      b = (byte[]) v;
    else if (v instanceof String && ((String) v).matches("([0-9A-Fa-f]{2})*"))
    {
      // text converts to RAW as hex digits
      b = new byte[((String) v).length() / 2];
      for (int i = 0; i < b.length; i++)
        b[i] = (byte) Integer.parseInt(((String) v).substring(2 * i, 2 * i + 2), 16);
    }
    else
      throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to RAW");
    if (c.dataSize > 0 && b.length > c.dataSize)
    {
      if (!trunc)
        throw new IllegalArgumentException("value too long for " + c.typeText() + ": "
                                           + b.length + " bytes");
      b = Arrays.copyOf(b, c.dataSize);
    }
    return b.length == 0 ? null : b;
  }

  private static byte[] intervalYM(Column c, String s)
  {
    Matcher m = INTERVAL_YM.matcher(s.trim());
    if (!m.matches() || Integer.parseInt(m.group(3)) > 11
        || (c.precision > 0 && m.group(2).replaceFirst("^0+(?=.)", "").length() > c.precision))
      throw new IllegalArgumentException("not an " + c.typeText() + ": " + s);
    int sign = "-".equals(m.group(1)) ? -1 : 1;
    return ByteBuffer.allocate(5).putInt(sign * Integer.parseInt(m.group(2)) + Integer.MIN_VALUE)
                     .put((byte) (sign * Integer.parseInt(m.group(3)) + 60)).array();
  }

  private static byte[] intervalDS(Column c, String s)
  {
    Matcher m = INTERVAL_DS.matcher(s.trim());
    if (!m.matches() || Integer.parseInt(m.group(3)) > 23 || Integer.parseInt(m.group(4)) > 59
        || Integer.parseInt(m.group(5)) > 59
        || (c.precision > 0 && m.group(2).replaceFirst("^0+(?=.)", "").length() > c.precision))
      throw new IllegalArgumentException("not an " + c.typeText() + ": " + s);
    int sign = "-".equals(m.group(1)) ? -1 : 1;
    // fractional seconds are cut to the column's scale
    String frac = m.group(6) == null ? "" : m.group(6);
    frac = (frac + "000000000").substring(0, 9);
    int keep = Math.max(0, Math.min(9, c.scale));
    int nanos = Integer.parseInt(frac.substring(0, keep) + "000000000".substring(keep));
    return ByteBuffer.allocate(11).putInt(sign * Integer.parseInt(m.group(2)) + Integer.MIN_VALUE)
                     .put((byte) (sign * Integer.parseInt(m.group(3)) + 60))
                     .put((byte) (sign * Integer.parseInt(m.group(4)) + 60))
                     .put((byte) (sign * Integer.parseInt(m.group(5)) + 60))
                     .putInt(sign * nanos + Integer.MIN_VALUE).array();
  }
}
