/*
 * Adapts a ByteBuffer to the OutputStream contract, writing at the buffer's current position and
 * advancing it. A closed flag set by close makes later writes throw and makes available report 0.
 * The buffer itself is never changed by close, so the bytes already written stay in it.
 */
package oracle.hadoop.sql.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {

    /**
     * Written bytes lie between the buffer's starting position and its current position; nothing
     * here flips the buffer for reading.
     */
    protected ByteBuffer m_buf;

    // once closed, every write throws an IOException
    private boolean m_closed = false;

    public ByteBufferOutputStream(ByteBuffer buffer) {
        super(); // java.io.OutputStream
        if (null == buffer) throw new IllegalArgumentException("buffer is null");
        m_buf = buffer;
        m_closed = false;
    }

    ////////////////////////////////////////////////////
    ///// METHODS
    ////////////////////////////////////////////////////

    // remaining buffer capacity; 0 once closed
    public int available() { return m_closed ? 0 : m_buf.remaining(); }

    ////////////////////////////////////////////////////
    ///// JAVA.IO.OUTPUTSTREAM
    ////////////////////////////////////////////////////

    @Override // java.io.OutputStream
    public void write(int b) throws IOException {
        assertOpen();
        try {
            // Only the low 8 bits of b are stored, and a full buffer is reported as an IOException
            // instead of the unchecked overflow.
            m_buf.put((byte)(b & 0xFF));
        } catch (BufferOverflowException e) {
            throw new IOException(e);
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override // java.io.OutputStream
    public void write(byte[] b, int off, int len) throws IOException {
        // The closed check runs before the argument checks, so a closed stream throws IOException
        // even when the offsets are also bad.
        assertOpen();
        if (off + len > b.length)
            throw new IndexOutOfBoundsException("offset plus length exceeds buffer length");
        if (off < 0) throw new IndexOutOfBoundsException("offset is negative");
        if (len < 0) throw new IndexOutOfBoundsException("length is negative");
        try {
            // If len is larger than the space remaining, the bulk put moves no bytes before it
            // throws, so the position is unchanged after a failed write.
            m_buf.put(b, off, len);
        } catch (BufferOverflowException e) {
            throw new IOException(e);
        }
    }

    @Override // java.io.OutputStream
    public void flush() throws IOException {
        ; // no op
    }

    @Override // java.io.OutputStream
    public void close() throws IOException { m_closed = true; }

    ////////////////////////////////////////////////////
    ///// METHODS
    ////////////////////////////////////////////////////

    private void assertOpen() throws IOException {
        if (m_closed) throw new IOException("stream is closed");
    }

}
