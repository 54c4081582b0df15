/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.ITable (no registry serves it):
 * a database table description, made by TableBuilder.
 */
package oracle.hadoop.loader.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public interface ITable
{
  List<? extends IColumn> getColumns();

  int getColumnCnt();

  /**
   * Writes the stream metadata: two bytes of the database character-set id, most significant
   * first, then the table description as text in that character set (layout in
   * oracle.hadoop.loader.lib.DataPumpRowPiece).
   */
  void getMetadata(ByteArrayOutputStream out) throws IOException;
}
