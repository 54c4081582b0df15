/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.TableBuilder (no registry serves
 * it): collects a database table's columns, one add call per column type, and makes the ITable.
 */
package oracle.hadoop.loader.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableBuilder
{
  private final DBContext ctx;
  private final String schema;
  private final String name;
  private final boolean quoteNames;
  private final List<Column> columns = new ArrayList<Column>();

  /** @param quoteNames whether names are written in double quotes in the table description */
  public TableBuilder(DBContext ctx, String schema, String name, boolean quoteNames)
  {
    this.ctx = ctx;
    this.schema = schema;
    this.name = name;
    this.quoteNames = quoteNames;
  }

  public void addVarchar2(String name, int dataSize, int charSize)
  {
    add(name, 1, dataSize, charSize, 0, 0, false);
  }

  public void addNVarchar2(String name, int dataSize, int charSize)
  {
    add(name, 1, dataSize, charSize, 0, 0, true);
  }

  public void addChar(String name, int dataSize, int charSize)
  {
    add(name, 96, dataSize, charSize, 0, 0, false);
  }

  public void addNChar(String name, int dataSize, int charSize)
  {
    add(name, 96, dataSize, charSize, 0, 0, true);
  }

  public void addClob(String name)
  {
    add(name, 112, 0, 0, 0, 0, false);
  }

  public void addNClob(String name)
  {
    add(name, 112, 0, 0, 0, 0, true);
  }

  /** Precision 0 means none; scale -127 (with precision 0) means a floating NUMBER. */
  public void addNumber(String name, int precision, int scale)
  {
    add(name, 2, 0, 0, precision, scale, false);
  }

  public void addDate(String name)
  {
    add(name, 12, 0, 0, 0, 0, false);
  }

  public void addRaw(String name, int dataSize)
  {
    add(name, 23, dataSize, 0, 0, 0, false);
  }

  public void addBlob(String name)
  {
    add(name, 113, 0, 0, 0, 0, false);
  }

  public void addBinaryFloat(String name)
  {
    add(name, 100, 0, 0, 0, 0, false);
  }

  public void addBinaryDouble(String name)
  {
    add(name, 101, 0, 0, 0, 0, false);
  }

  /** @param scale digits of fractional seconds */
  public void addTimestamp(String name, int scale)
  {
    add(name, 180, 0, 0, 0, scale, false);
  }

  public void addTimestampTimezone(String name, int scale)
  {
    add(name, 181, 0, 0, 0, scale, false);
  }

  public void addTimestampLocalTimezone(String name, int scale)
  {
    add(name, 231, 0, 0, 0, scale, false);
  }

  /** @param precision digits of years */
  public void addIntervalYM(String name, int precision)
  {
    add(name, 182, 0, 0, precision, 0, false);
  }

  /** @param precision digits of days; scale digits of fractional seconds */
  public void addIntervalDS(String name, int precision, int scale)
  {
    add(name, 183, 0, 0, precision, scale, false);
  }

  private void add(String name, int type, int dataSize, int charSize, int precision, int scale,
                   boolean national)
  {
    columns.add(new Column(name, type, dataSize, charSize, precision, scale, national));
  }

  public ITable createTable()
  {
    return new Table(ctx, quote(schema), quote(name), quoteNames,
                     Collections.unmodifiableList(new ArrayList<Column>(columns)));
  }

  private String quote(String s)
  {
    return (s == null || !quoteNames) ? s : '"' + s + '"';
  }

  /** A column; its attributes are read by TableRow for conversion. */
  static final class Column implements IColumn
  {
    final String name;
    final int type;
    final int dataSize;
    final int charSize;
    final int precision;
    final int scale;
    final boolean national;

    Column(String name, int type, int dataSize, int charSize, int precision, int scale,
           boolean national)
    {
      this.name = name;
      this.type = type;
      this.dataSize = dataSize;
      this.charSize = charSize;
      this.precision = precision;
      this.scale = scale;
      this.national = national;
    }

    public String getName() { return name; }
    public int getDataType() { return type; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }

    public boolean isCharacterType()
    {
      return type == 1 || type == 96 || type == 112;
    }

    public boolean isBinaryType()
    {
      return type == 23 || type == 113;
    }

    public boolean isLobType()
    {
      return type == 112 || type == 113;
    }

    /** The column's type as the table description writes it. */
    String typeText()
    {
      String n = national ? "N" : "";
      String size = national ? "(" + charSize + ")" : "(" + dataSize + " BYTE)";
      switch (type)
      {
        case 1: return n + "VARCHAR2" + size;
        case 96: return n + "CHAR" + size;
        case 112: return n + "CLOB";
        case 2:
          if (precision == 0)
            return scale == -127 ? "NUMBER" : "NUMBER(*," + scale + ")";
          return "NUMBER(" + precision + "," + scale + ")";
        case 12: return "DATE";
        case 23: return "RAW(" + dataSize + ")";
        case 113: return "BLOB";
        case 100: return "BINARY_FLOAT";
        case 101: return "BINARY_DOUBLE";
        case 180: return "TIMESTAMP(" + scale + ")";
        case 181: return "TIMESTAMP(" + scale + ") WITH TIME ZONE";
        case 231: return "TIMESTAMP(" + scale + ") WITH LOCAL TIME ZONE";
        case 182: return "INTERVAL YEAR(" + precision + ") TO MONTH";
        default: return "INTERVAL DAY(" + precision + ") TO SECOND(" + scale + ")";
      }
    }
  }

  static final class Table implements ITable
  {
    final DBContext ctx;
    final List<Column> columns;
    private final String schema;
    private final String name;
    private final boolean quoteNames;

    Table(DBContext ctx, String schema, String name, boolean quoteNames, List<Column> columns)
    {
      this.ctx = ctx;
      this.schema = schema;
      this.name = name;
      this.quoteNames = quoteNames;
      this.columns = columns;
    }

    public List<Column> getColumns()
    {
      return columns;
    }

    public int getColumnCnt()
    {
      return columns.size();
    }

    public void getMetadata(ByteArrayOutputStream out) throws IOException
    {
      StringBuilder sb = new StringBuilder("TABLE ");
      if (schema != null)
        sb.append(schema).append('.');
      sb.append(name).append(" NCHARSET ").append(ctx.ncharSetId).append('\n');
      for (Column c : columns)
      {
        sb.append(quoteNames ? '"' + c.name + '"' : c.name).append(' ').append(c.typeText())
          .append('\n');
      }
      out.write(ctx.charSetId >> 8);
      out.write(ctx.charSetId);
      out.write(sb.toString().getBytes(ctx.charset));
    }
  }
}
