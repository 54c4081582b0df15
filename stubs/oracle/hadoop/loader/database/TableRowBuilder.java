/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.TableRowBuilder (no registry
 * serves it): collects, per column, the input field it is loaded from, its error rule (reject the
 * row, set null, or use a replacement value) and its overflow rule (error or truncate), and makes
 * the TableRow.
 */
package oracle.hadoop.loader.database;

import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;

public class TableRowBuilder
{
  enum OnError { REJECT, SETNULL, REPLACE }

  private final DBContext ctx;
  private final TableBuilder.Table table;
  final Map<String, String> fieldNames = new HashMap<String, String>();
  final Map<String, OnError> onError = new HashMap<String, OnError>();
  final Map<String, String> replacements = new HashMap<String, String>();
  final Map<String, Boolean> truncate = new HashMap<String, Boolean>();

  public TableRowBuilder(DBContext ctx, ITable table)
  {
    this.ctx = ctx;
    this.table = (TableBuilder.Table) table;
  }

  /** A column without a field name is loaded from the field of its own name. */
  public void setFieldName(String column, String field)
  {
    fieldNames.put(column, field);
  }

  /** The default rule. */
  public void onErrorReject(String column)
  {
    onError.put(column, OnError.REJECT);
  }

  public void onErrorSetNull(String column)
  {
    onError.put(column, OnError.SETNULL);
  }

  /** @param value text converted to the column's type, as an input string would be */
  public void onErrorReplace(String column, String value)
  {
    onError.put(column, OnError.REPLACE);
    replacements.put(column, value);
  }

  /** The default rule: a value too long is a conversion error. */
  public void onOverflowError(String column)
  {
    truncate.put(column, Boolean.FALSE);
  }

  public void onOverflowTruncate(String column)
  {
    truncate.put(column, Boolean.TRUE);
  }

  /** @throws OraLoaderException when a replacement value does not convert to its column */
  public TableRow createTableRow() throws OraLoaderException
  {
    return new TableRow(ctx, table.columns, this);
  }
}
