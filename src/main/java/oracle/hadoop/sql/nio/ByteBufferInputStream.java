/*
 * Adapts a ByteBuffer to the InputStream contract, reading from the buffer's current position up
 * to its limit, so every read advances the buffer's own position. Mark and reset use the buffer's
 * mark, skip moves the position directly, and running out of data yields -1 rather than an
 * exception.
 */
package oracle.hadoop.sql.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferInputStream extends InputStream {

    private static final int EOF = -1;

    /**
     * Shared with callers through getByteBuffer, so an outside change to its position changes what
     * the stream reads next.
     */
    protected ByteBuffer m_buf;

    public ByteBufferInputStream(ByteBuffer buffer) {
        super(); // java.io.InputStream
        if (null == buffer) throw new IllegalArgumentException("buffer is null");
        m_buf = buffer;
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        return m_buf.remaining();
    }

    /**
     * Closing rewinds the position to zero and drops any mark, so the same stream can be read
     * again from the start.
     */
    @Override // java.io.InputStream
    public void close() throws IOException { m_buf.rewind(); }

    public ByteBuffer getByteBuffer() { return m_buf; }

    @Override // java.io.InputStream
    public int read() throws IOException {
        try {
            // The mask turns a byte such as 0xFF into 255 instead of -1, which keeps data apart
            // from EOF.
            return 0xFF & m_buf.get();
        } catch (BufferUnderflowException e) {
            return EOF;
        }
    }

    @Override // java.io.InputStream
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override // java.io.InputStream
    public int read(byte[] b, int off, int len) throws IOException {
        if (off + len > b.length)
            throw new IndexOutOfBoundsException("offset plus length exceeds buffer length");
        if (off < 0) throw new IndexOutOfBoundsException("offset is negative");
        if (len < 0) throw new IndexOutOfBoundsException("length is negative");
        // A zero-length request returns 0 even at the end of the buffer, as InputStream requires.
        if (0 == len) return 0;
        // Example: with 3 bytes remaining and len 10, len becomes 3, three bytes are copied and 3
        // is returned; the next call finds 0 remaining and returns -1.
        len = Math.min(available(), len);
        if (0 == len) return EOF;
        m_buf.get(b, off, len);
        return len;
    }

    @Override // java.io.InputStream
    public boolean markSupported() { return true; }

    @Override // java.io.InputStream
    public void mark(int readlimit) {
        m_buf.mark(); // ignore readlimit
    }

    @Override // java.io.InputStream
    public void reset() throws IOException {
        try {
            // If no mark is set, the buffer's InvalidMarkException is rethrown as an IOException.
            m_buf.reset();
        } catch (InvalidMarkException e) {
            throw new IOException(e);
        }
    }

    @Override // java.io.InputStream
    public long skip(long n) throws IOException {
        if (n < 0) return 0;
        // Clamping to available() keeps the int cast in range and the new position within the
        // limit.
        n = Math.min(n, (long) available());
        m_buf.position(m_buf.position() + (int)n);
        return n;
    }

}
