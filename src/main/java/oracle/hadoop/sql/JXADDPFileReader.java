package oracle.hadoop.sql;

import java.io.IOException;
import java.util.Properties;

import oracle.hadoop.loader.lib.input.GranuleSplit;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads the raw bytes of a Direct Path file split into the data buffer
 */
public class JXADDPFileReader extends JXADReader {

    private static final Log LOG = LogFactory.getLog(JXADDPFileReader.class);

    private long splitEnd;
    private Path path;
    private FSDataInputStream inputStream;
    private long pos;
    boolean isByteBufferReadable = false;
    private byte[] localBuffer = null;

    protected JXADDPFileReader(
            Properties params,
            JXADBase.ThreadLocalInfo tLocalInfo,
            JXADReaderMetrics mrMetrics,
            XaddocType xaddoc,
            JXADContext jxadContext) {
        super(params, tLocalInfo, mrMetrics, xaddoc, jxadContext);
        // This reader always runs in DATAPUMP mode.
        dataMode = XadUtils.SESSION_DATAMODE_DATAPUMP;
    }


    // initialize for reading one split from a file
    @Override
    protected void fetchInit(XCatTableInfo pojoTabInfo, XCatPartInfo pojoPartInfo,
            XCatSplit xcatSplit) throws JXADException, IOException {
        try {
            // dataBuffer must hold at least 1024 bytes.
            if(dataBuffer.capacity() < 1024) {
                throw new IllegalArgumentException("dataBuffer capacity " +
                        dataBuffer.capacity() + " is less than minimum " + 1024);
            }

            FileSystem fs;
            Configuration conf = getConf();

            // close previous split
            closeSplit();

            long splitStart = 0;
            long splitLength = 0;

            // Only mapred splits are handled, and their base split is taken to be a GranuleSplit.
            if (!xcatSplit.isMapred()) {
                throw new JXADException(JXADException.CODE.INTERNAL,
                        HSqlMessage.MSG.INTERNAL,
                    "Expecting a mapred XCatSplit");
            }

            GranuleSplit cur =  (GranuleSplit)
                    ((XCatMapredSplit) xcatSplit).getBaseSplit();

            path = cur.getPath();
            splitStart = cur.getStart();
            splitLength = cur.getLength();
            // splitEnd is exclusive. For example, start 100 with length 50 gives splitEnd 150,
            // covering bytes 100..149.
            splitEnd = splitStart + splitLength;

            fs = FileSystem.get(path.toUri(), conf);
            inputStream = fs.open(path);

            // The stream is opened at the file start, so we must move to the splitStart

            isByteBufferReadable = isByteBufferReadable(inputStream);

            // Only need accumulation buffer for InputStream.read(); limit it to 64k.

            if (!isByteBufferReadable && null == localBuffer) {
                // Allocated once and reused across splits, at most MAX_LOCAL_BUFFER_SIZE bytes.
                localBuffer = new byte[Math.min(dataBuffer.capacity(), JXADFileReader.MAX_LOCAL_BUFFER_SIZE)];
            }

            inputStream.skip(splitStart);
            // From here on pos holds the absolute file offset of the next byte to read.
            pos = splitStart;

            if (LOG.isDebugEnabled()) {
                LOG.debug("fetchInit for path " + path.toUri().toString() +
                    " splitStart: " + splitStart + " splitEnd: " + splitEnd +
                    " splitLength: " + splitLength);
                LOG.debug("dataBuffer capacity " +
                          dataBuffer.capacity() +
                          " isByteBufferReadable: " +
                         isByteBufferReadable);
                if (null != localBuffer) {
                    LOG.debug("localBuf size: " + localBuffer.length);
                }
            }

        } catch (IOException ex) {
            // The stream is closed before rethrowing so a failed init leaves nothing open.
            closeSplit();
            throw ex;
        }
    }

    // dataBuffer is from base class
    @Override
    public int[] _fetchData() throws JXADException, IOException {
        TaskMetrics dMetrics =
                metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).
                startSubTask(TaskMetrics.TASK.READER__FETCH);
        int bytesFetched = 0;
        // Once the split is closed, inputStream is null and each call reports 0 bytes.
        if (null != inputStream) {
            bytesFetched = fetchByBuffer();
            // Zero bytes means the split is exhausted, so the stream is released at once.
            if (0 == bytesFetched) {
                // nothing left to read in this split
                closeSplit();
            }
        }

        dMetrics.incrementCounter(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES, bytesFetched);
        // The second element is always 0.
        return new int[]{bytesFetched, 0};
    }

    /**
     * Fill dataBuffer with data up to splitEnd
     *
     * @return the number of split bytes in dataBuffer
     * @throws IOException
     */
    private int fetchByBuffer() throws IOException {

        int status = 0;
        int byteOffsetLastByte = -1;
        long posStart;
        long posEnd;

        // for debugging
        posStart = pos;
        posEnd   = pos;

        if (pos >= splitEnd) {
            return 0; // the split was read to its end
        }

        try {
            // The limit reaches one byte past splitEnd, capped by capacity and by int range. For
            // example, pos 140, splitEnd 150 and capacity 1024 give limit 11, reading bytes
            // 140..150.
            dataBuffer.limit(Math.min(dataBuffer.capacity(), (int) Math.min(splitEnd - pos + 1, Integer.MAX_VALUE)));
            // Filling restarts at buffer position 0 on every call.
            dataBuffer.rewind();

            // read until data dataBuffer is full
            int bytesRead = 0;
            // A single read may return fewer bytes, so reading repeats until the limit is reached
            // or EOF.
            while (dataBuffer.remaining() > 0) {
                if (isByteBufferReadable) {
                    bytesRead = inputStream.read(dataBuffer);
                } else {
                    // in case of InputStream read to localBuffer
                    bytesRead = inputStream.read(
                            localBuffer, 0,
                            Math.min(localBuffer.length, dataBuffer.remaining()));
                    if (bytesRead > 0) {
                        dataBuffer.put(localBuffer,0,bytesRead);
                    }

                }

                // EOF before the limit ends the fill early; the bytes read so far are still
                // returned.
                if (bytesRead < 0) {
                    status |= SPLIT_STATUS_EOF; // EOF, nothing more to read
                    break;
                }

                pos += bytesRead;
            }
            // If this fill crossed splitEnd, the offset of the split's last byte is taken. For
            // example, posStart 140 and splitEnd 150 give offset 9.
            posEnd = pos;

            // the split end was reached in this buffer
            if (posStart < splitEnd && posEnd >= splitEnd) {
                // last byte is the previous. $splitEnd is out of range
                byteOffsetLastByte = (int)(splitEnd - posStart) - 1;
            }

            int bytesWritten = -1;
            if (byteOffsetLastByte > -1) {
                // split is done, this is the last byte of split file
                status |= SPLIT_STATUS_EOS;
                // Only bytes inside the split are counted, so the extra byte past splitEnd is
                // excluded. In the example above, 10 bytes are reported.
                bytesWritten = byteOffsetLastByte + 1;
            } else {
                bytesWritten = dataBuffer.position();
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("fetchbyBuffer:" + path +
                    " posStart: " + posStart +
                    " posEnd: " + posEnd +
                    " bytesWritten: " + dataBuffer.position() +
                    " splitStatus: " + status +
                    " offsetLastByte: " + byteOffsetLastByte +
                    " splitBytesRead: " + bytesWritten +
                    " bufferRemaining: " + dataBuffer.remaining());
            }
           return bytesWritten;

        } catch (IOException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error fetchByBuffer:" + path +
                        " posStart: " + posStart +
                        " posEnd: " + posEnd +
                        " bytesWritten: " + dataBuffer.position() +
                        " splitStatus: " + status +
                        " offsetLastByte: " + byteOffsetLastByte +
                        " bufferRemaining: " + dataBuffer.remaining(), ex);
            }
            // The stream is closed on a read error before rethrowing.
            closeSplit();
            throw ex;
        }
    }

    // close the file and null stream. For normal and abnormal termination
    private void closeSplit() {
        if (null == inputStream) {
            return;
        }

        try {
            // Errors on close are ignored; the stream is nulled either way, so repeated calls do
            // nothing.
            inputStream.close();
        }
        catch (IOException ignored) {
            // ignored
        }
        finally {
            inputStream = null;
        }
    }

    // for normal / abnormal close
    @Override
    protected void _close() throws JXADException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Entering");
        }
        // The split stream is released before the base close runs.
        closeSplit();
        super._close();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Exiting");
        }
    }

    @Override
    protected void initForFetch() throws JXADException {
        // Do nothing
    }

    /*
     * Return the directpath metadata to the caller.
     */
    @Override
    protected byte[] _getDPStreamMetadata() throws IOException, JXADException {
        return getDPStreamMetadata(jxadContext);
    }

    /*
     * Returns the DirectPath Metadata stored in the JXADContext.
     */
    public static byte[] getDPStreamMetadata(JXADContext jxadContext) {
        return (byte[]) jxadContext.readerContext.getReaderProperties().get(
                        JXADReaderContext.METADATA_PROPERTY);

    }

    /*
     * Provides for a single point of locating and setting the metadata info
     * within the JXADContext
     */
    public static void setDPStreamMetadata(JXADContext jxadContext,
                                                    byte[] metaData) {
        JXADReaderContext c = jxadContext.readerContext;
        c.setProperty(JXADReaderContext.METADATA_PROPERTY, metaData);
        // Storing the metadata also switches the reader mode, which is what isEnabled checks.
        c.setReaderMode(JXADReaderContext.READER_MODE.DPFILE_READER);
    }

    /*
     * Returns true if the JXAD Context is configured for DirectPath fetching.
     */
    public static boolean isEnabled(JXADContext context) {
        // DirectPath fetching is on only when setDPStreamMetadata has set this mode.
        boolean isEnabled = context.readerContext.getReaderMode() == JXADReaderContext.READER_MODE.DPFILE_READER;
        if (LOG.isDebugEnabled()) {
            XCatInfo info = context.xcatInfo;
            LOG.debug((isEnabled ? "enabled" : "disabled") +
                " for " + info.getDatabaseName() +
                "." + info.getTableName());
        }
        return isEnabled;
    }
}
