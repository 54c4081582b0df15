/*
 * Stand-in for the loader library's oracle.hadoop.loader.lib.DataPumpRowWriter (no registry serves
 * it): turns a row's column values into row pieces (layout in DataPumpRowPiece).
 */
package oracle.hadoop.loader.lib;

import java.nio.ByteBuffer;
import java.util.Queue;

import oracle.hadoop.loader.database.ITable;

public final class DataPumpRowWriter
{
  /** Most row data in one piece when rows are split, so a piece fits any fetch buffer. */
  public static final int MAX_PIECE_DATA = 32768;

  private final int columnCount;
  private final int maxPieceData;

  private DataPumpRowWriter(int columnCount, int maxPieceData)
  {
    this.columnCount = columnCount;
    this.maxPieceData = maxPieceData;
  }

  /** @param splitRows whether a row longer than MAX_PIECE_DATA goes out in several pieces */
  public static DataPumpRowWriter getInstance(ITable table, boolean splitRows)
  {
    return new DataPumpRowWriter(table.getColumnCnt(),
                                 splitRows ? MAX_PIECE_DATA : Integer.MAX_VALUE);
  }

  /** @param columns the row's values in column format, null for NULL; copied */
  public void enqueueRowPiecesForRow(byte[][] columns,
                                     Queue<DataPumpRowPiece.RowPieceWriter> queue)
  {
    if (columns.length != columnCount)
      throw new IllegalArgumentException(columns.length + " values for " + columnCount
                                         + " columns");
    int size = 2;
    for (byte[] c : columns)
      size += 4 + (c == null ? 0 : c.length);
    ByteBuffer row = ByteBuffer.allocate(size).putShort((short) columnCount);
    for (byte[] c : columns)
    {
      row.putInt(c == null ? -1 : c.length);
      if (c != null)
        row.put(c);
    }
    for (int off = 0; off < size; off += maxPieceData)
    {
      int len = Math.min(maxPieceData, size - off);
      int flags = (off == 0 ? DataPumpRowPiece.FIRST : 0)
                  | (off + len == size ? DataPumpRowPiece.LAST : 0);
      queue.add(new DataPumpRowPiece.RowPieceWriter(flags, row.array(), off, len));
    }
  }
}
