/*
 * Stand-in for the loader library's oracle.hadoop.loader.lib.DataPumpRowPiece (no registry serves
 * it): one row piece of the binary row stream, and the stream's byte layout.
 *
 * Byte layout, shared by ITable.getMetadata, DataPumpRowWriter and the Data Pump file stand-in
 * (oracle.hadoop.hive.datapump); all integers big-endian:
 *   metadata  = u16 character-set id, then the table description as text in that character set:
 *               a line "TABLE <schema>.<name> NCHARSET <national character-set id>", then one
 *               line per column, "<name> <type>", the type as in SQL (NUMBER(10,2),
 *               VARCHAR2(20 BYTE), NCHAR(5), DATE, TIMESTAMP(6) WITH TIME ZONE, ...)
 *   row piece = u8 flags (1 = first piece of its row, 2 = last piece), u32 n, n bytes of row data;
 *               a row is the data of its pieces, first to last, joined
 *   row       = u16 column count, then per column: i32 length (-1 for NULL) and that many bytes of
 *               the value in its column format (see oracle.hadoop.loader.database.TableRow)
 *   file      = u32 m, m bytes of metadata, then row pieces to the end of the file
 */
package oracle.hadoop.loader.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataPumpRowPiece
{
  public static final int FIRST = 1;
  public static final int LAST = 2;
  /** Bytes of a piece before its data. */
  public static final int HEADER_LENGTH = 5;

  private DataPumpRowPiece()
  {
  }

  /** Writes one piece: a slice of a row's data. */
  public static final class RowPieceWriter
  {
    private final int flags;
    private final byte[] row;
    private final int off;
    private final int len;

    RowPieceWriter(int flags, byte[] row, int off, int len)
    {
      this.flags = flags;
      this.row = row;
      this.off = off;
      this.len = len;
    }

    /** Bytes that write puts out. */
    public long getLength()
    {
      return HEADER_LENGTH + len;
    }

    public void write(DataOutputStream out) throws IOException
    {
      out.writeByte(flags);
      out.writeInt(len);
      out.write(row, off, len);
    }
  }

  /**
   * Reads the pieces of one row and joins their data.
   * @return null at the end of the input
   */
  public static byte[] readRow(DataInput in) throws IOException
  {
    ByteArrayOutputStream row = new ByteArrayOutputStream();
    int flags;
    try
    {
      flags = in.readUnsignedByte();
    }
    catch (EOFException e)
    {
      return null;
    }
    if ((flags & FIRST) == 0)
      throw new IOException("row does not start with a first piece");
    while (true)
    {
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      row.write(data);
      if ((flags & LAST) != 0)
        return row.toByteArray();
      flags = in.readUnsignedByte();
      if ((flags & FIRST) != 0)
        throw new IOException("row piece out of order");
    }
  }
}
