package oracle.hadoop.sql;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.util.LineReader;

/**
 * Reads the byte range of one file split into dataBuffer, decompressing when the path maps to a
 * codec. Each fetch returns {bytes written, status flags, offset of last split byte or -1}; flag 1
 * is start of file, 2 is split end inside this buffer, 4 is end of data for the split.
 */
public class JXADFileReader extends JXADReader {
  private static final Log LOG = LogFactory.getLog(JXADFileReader.class);
  /**
   * Caps the intermediate copy buffer, so a 1 MB dataBuffer still gets a 64 KB local buffer, while
   * a 4 KB dataBuffer gets 4 KB.
   */
  static final int MAX_LOCAL_BUFFER_SIZE = 64*1024;
  /**
   * Appended after each line because LineReader strips the record delimiter from the line it
   * returns.
   */
  private static final byte[] NEWLINE = {'\n'};

  // End offset of the current split.
  private long splitEnd;

  // Used for split reading.
  private Path path;
  private InputStream inputStream;
  private Seekable seekableSplit;
  private long pos;
  /**
   * Set per split in fetchInit; when true, the plain FSDataInputStream reads straight into
   * dataBuffer and localBuffer is not needed.
   */
  boolean isByteBufferReadable = false;
  private byte[] localBuffer = null;

  // Set when the input is compressed.
  boolean isCompressed = false;
  /**
   * Borrowed from CodecPool for each compressed split and handed back in closeSplit.
   */
  Decompressor decompressor = null;

  // Used when reading a splittable compressed input line by line.
  private LineReader lineReader = null;
  private Text lineValue = null;
  /**
   * Index into lineValue of the next byte not yet copied to dataBuffer; this is how a line that
   * does not fit carries over to the next fetch.
   */
  private int posLineValue = 0;

  // Load the compression codec classes once for this class.
  static {
    // Called only for its class-loading side effect; the result is discarded and the per-reader
    // factory is built in _open.
    CompressionCodecFactory.getCodecClasses(new Configuration(false));
  }
  private CompressionCodecFactory ccFactory;

  // Used for logging.
  long splitLength = 0;

  JXADFileReader(Properties props, XaddocType xadXmlType,
          JXADContext jxadContext) {
    this(props, null, null, xadXmlType, jxadContext);
  }

  JXADFileReader(Properties props, JXADBase.ThreadLocalInfo tli,
      JXADReaderMetrics metrics, XaddocType xadXmlType,
      JXADContext jxadContext) {
    super(props, tli, metrics, xadXmlType, jxadContext);
    // Marks this reader as taking raw file bytes.
    this.dataMode = XadUtils.SESSION_DATAMODE_TEXT;
  }

  @Override
  protected void _open() throws Exception {
    super._open();
    // Built after super._open so that it uses the configuration that the base open has set up.
    ccFactory = new CompressionCodecFactory(getConf());
  }

  // Subclass hook.
  // Prepare to fetch granules/rows from the given input split.
  @Override
  protected void fetchInit(XCatTableInfo inputTableInfo,
          XCatPartInfo inputPartInfo, XCatSplit inputSplit)
            throws JXADException, IOException {
    try {
      // Calculate the split_start and split_end offset.
      // The base splits of XCatMapredSplit and XCatMapreduceSplit are FileSplits.
      // The split start offset is the offset into the file.
      // The split end is the split start offfset plus the split length.
      long splitStart;

      // Minimum dataBuffer capacity is 1kb.
      if (dataBuffer.capacity() < FETCH_TEXT_MIN_BUFFER_SIZE)
        throw new IllegalArgumentException("dataBuffer capacity " + dataBuffer.capacity() +
                " is less than minimum " + FETCH_TEXT_MIN_BUFFER_SIZE);

      // Close input stream from previous split.
      Configuration conf = getConf();
      // Releases the stream and decompressor of the previous split before the fields are
      // overwritten, so none is leaked or returned to the pool twice.
      closeSplit();

      // Determine the input file name and offset. 
      if (inputSplit.isMapred()) {
        FileSplit fileSplit = (FileSplit)(((XCatMapredSplit)inputSplit).getBaseSplit());
        path = fileSplit.getPath();
        splitStart = fileSplit.getStart();
        splitLength = fileSplit.getLength();
      }
      else if(inputSplit.isMapreduce()) {
        org.apache.hadoop.mapreduce.lib.input.FileSplit fileSplit;
        fileSplit = (org.apache.hadoop.mapreduce.lib.input.FileSplit)
            ((XCatMapreduceSplit)inputSplit).getBaseSplit();
        path =  fileSplit.getPath();
        splitStart = fileSplit.getStart();
        splitLength = fileSplit.getLength();
      }
      else {
        // XCatSplit is either mapreduce or mapred.  It is never neither.
        throw (new JXADException(JXADException.CODE.INTERNAL,
            HSqlMessage.MSG.INTERNAL, "XCatSplit is neither mapred nor mapreduce"));
      }
      // The end is exclusive; a split starting at 100 with length 50 ends at 150.
      splitEnd = splitStart + splitLength;

      // The (compressed) input stream is positioned at the start
      // of this split.
      FileSystem fs = FileSystem.get(path.toUri(), conf);
      // Opened for every split, compressed or not; the codec is picked from the file suffix of the
      // path.
      FSDataInputStream rawIS = fs.open(path);
      // closeSplit closes it if a codec stream or the seek below fails
      inputStream = rawIS;
      CompressionCodec cc = ccFactory.getCodec(path);

      // Set split_start and split_end per the input file codec type.
      // If the input is compressed, then set the decompressor.
      if (null != cc) {
        isCompressed = true;
        isByteBufferReadable = false;
        decompressor = CodecPool.getDecompressor(cc);
        if (cc instanceof SplittableCompressionCodec) {
          // For splittable compression codec, get adjusted start and end offsets.
          // Input stream is set to adjusted start offset.
          SplitCompressionInputStream is = ((SplittableCompressionCodec)cc).createInputStream(
                  rawIS, decompressor, splitStart, splitEnd, SplittableCompressionCodec.READ_MODE.BYBLOCK);
          seekableSplit = is;
          // A block codec moves the split bounds to block boundaries, so from here on start and
          // end are in the codec's own offsets, not the requested ones.
          splitStart = is.getAdjustedStart();
          splitEnd = is.getAdjustedEnd();
          inputStream = is;

          // setup for getting input one line at a time.
          String deli = conf.get("textinputformat.record.delimiter");
          byte[] recordDelimiterBytes = null;
          if (null != deli) {
            // Encoded with the platform default charset; when the property is null, LineReader
            // uses its default line ends.
            recordDelimiterBytes = deli.getBytes();
          }
          lineReader = new LineReader(inputStream, conf, recordDelimiterBytes);
          if (null == lineValue)
            lineValue = new Text();
        }
        else {
          // The compression codec is not splittable.
          CompressionInputStream is = cc.createInputStream(rawIS, decompressor);
          seekableSplit = is;
          inputStream = is;

          // Create a local byte buffer.
          if (null == localBuffer) {
            // A non-splittable stream is read from the start of the file, so splitStart is not
            // applied here.
            localBuffer = new byte[Math.min(dataBuffer.capacity(), MAX_LOCAL_BUFFER_SIZE)];
          }
        }
      }
      else {
        isCompressed = false;
        isByteBufferReadable = isByteBufferReadable(rawIS);

        // We'll be reading into the user's byte buffer.
        // Create a local buffer in case the stream cannot read into it directly.
        if (!isByteBufferReadable && null == localBuffer) {
          localBuffer = new byte[Math.min(dataBuffer.capacity(), MAX_LOCAL_BUFFER_SIZE)];
        }
        // Position the input stream to start of split.
        // The pos variable tracks the current position in the input stream.
        rawIS.seek(splitStart);
        inputStream = rawIS;
      }
      // pos starts at the (adjusted) start of the split.
      pos = splitStart;

      if (LOG.isDebugEnabled())
      {
        LOG.debug("fetchInit for path " + path.toUri().toString()+
                " splitStart: " + splitStart + " splitEnd: " + splitEnd + 
                " splitLength: " + splitLength);
        LOG.debug("dataBuffer capacity " + dataBuffer.capacity() +
                " isByteBufferReadable: " + isByteBufferReadable);
        if (null != localBuffer) {
          LOG.debug("localBuf size: " + localBuffer.length);
        }
        if (isCompressed) {
          LOG.debug("decompressor class: " + decompressor.getClass());
        }
      }
    } catch (IOException e) {
      // Any stream or decompressor opened before the failure is released before the error is
      // passed on.
      closeSplit();
      throw e;
    }
  }

  @Override
  protected void initForFetch() throws JXADException {
  }

  // Fetch data from the current split into the dataBuffer.
  // Return array with [0] = bytes written, [1] = split status flags, [2] = offset last byte to store
  // Or throws exception.
  @Override
  public int[] _fetchData() throws JXADException, IOException {

    int[] fetchResult;
    TaskMetrics readGranuleTask =
            metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE);
    TaskMetrics mRead = readGranuleTask.startSubTask(
        TaskMetrics.TASK.READER__FETCH);

    // If all splits have been read then return splitStatus EOD.
    if (null == inputStream) {
      // With no open split every fetch reports end of data and writes nothing, so a repeated call
      // after the end is harmless.
      fetchResult = new int[] {0, SPLIT_STATUS_EOF, -1};
    } else {
      // Read by buffer, or line by line for splittable compressed input.
      if (null == lineReader)
        fetchResult = fetchByBuffer();
      else
        fetchResult = fetchByLine();

      // The split is closed as soon as end of data is seen, which makes the next fetch take the
      // null-stream branch above.
      if ((fetchResult[1]&SPLIT_STATUS_EOF) != 0) {
        closeSplit();
      }
    }
    mRead.incrementCounter(TaskMetrics.METRIC.FETCH__OUTPUT_BYTES,
        fetchResult[0]);
    return fetchResult;
  }

  @Override
  long _skip(long n) throws IOException
  {
    if (LOG.isDebugEnabled())
      LOG.debug("_skip:" + n + " on " + path);
    // pos is advanced by the requested count even if skip returns fewer bytes.
    pos += n;
    return inputStream.skip(n);
  }

  // Transfer bytes from an input stream into the byte buffer.
  private int[] fetchByBuffer() throws IOException {
    int splitStatus = 0;
    long posStart = getInputPos();
    long posEnd = posStart;
    int offsetLastByte = -1;
    int bytesWritten;

    try {
      // Are we at the start of the split?
      if (0 == pos)
        splitStatus |= SPLIT_STATUS_BOF;

      // Fetch max data which fits in dataBuffer.
      dataBuffer.limit(dataBuffer.capacity());
      dataBuffer.rewind();
      int bytesRead;
      // Fills the whole buffer, reading past splitEnd when needed; the caller is given
      // offsetLastByte to find where the split ends within it.
      while (dataBuffer.remaining()>0) {
        if (isByteBufferReadable) {
          // Read directly into the byte buffer.
          bytesRead = ((FSDataInputStream)inputStream).read(dataBuffer);
        } else {
          // Read an intermediate local buffer and copy to user's byte buffer.
          bytesRead = inputStream.read(localBuffer, 0,
                  Math.min(localBuffer.length,dataBuffer.remaining()));
          // A read of 0 bytes adds nothing and the loop tries again; only a negative count ends
          // the loop.
          if (bytesRead>0)
            dataBuffer.put(localBuffer, 0, bytesRead);
        }
        // Hit the end of the input file?
        if (bytesRead < 0) {
          splitStatus |= SPLIT_STATUS_EOF;
          break;
        }
        pos += bytesRead;
      }

      posEnd = getInputPos();

      // If the end of the split lies within this buffer then
      // return the offset of the last byte on the split.
      if (!isCompressed && (posStart<splitEnd) && (posEnd>=splitEnd))
          offsetLastByte = (int)(splitEnd - posStart) - 1;
      else
      if (isCompressed && (dataBuffer.position()>0) && dataBuffer.remaining()>0) {
        // A partly filled buffer of compressed input ends at its last byte.
        offsetLastByte = dataBuffer.position() - 1;
      }
      // Flag 2 is set exactly when an offset of the split end has been found.
      if (offsetLastByte > -1)
        splitStatus |= SPLIT_STATUS_EOS;

      bytesWritten = dataBuffer.position();

      int[] fetchResult = new int[] {bytesWritten, splitStatus, offsetLastByte};
      if (LOG.isDebugEnabled())
      {
        LOG.debug("fetchbyBuffer:" + path +
                " splitEnd: " + splitEnd +
                " pos: " + pos +
                " splitLength: " + splitLength +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + dataBuffer.position() +
                " splitStatus: " + splitStatus +
                " offsetLastByte: " + offsetLastByte +
                " bufferRemaining: " + dataBuffer.remaining());
      }
      return fetchResult;
    }
    catch(IOException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error fetchbyBuffer:" + path +
                " splitEnd: " + splitEnd +
                " pos: " + pos +
                " splitLength: " + splitLength +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + dataBuffer.position() +
                " splitStatus: " + splitStatus +
                " offsetLastByte: " + offsetLastByte +
                " bufferRemaining: " + dataBuffer.remaining(), e);
      }
      closeSplit();
      throw e;
    }
  }

  // Use the line reader to fetch lines into the byte buffer.
  // A line that does not fit is continued on the next fetch.
  // lineReader is null for non-compressed input.
  private int[] fetchByLine() throws IOException {
    int splitStatus = 0;
    long posStart = getInputPos();
    long posEnd = posStart;
    int offsetLastByte = -1;
    int bytesWritten;

    try {
      // Are we at the start of the split?
      if (0 == pos)
        splitStatus |= SPLIT_STATUS_BOF;

      // Fetch max data which fits in dataBuffer.
      dataBuffer.limit(dataBuffer.capacity());
      dataBuffer.rewind();

      // We are here if (and only if) the input stream is compressed.
      // Read lines while each line fits in the buffer and we are not
      // past the end of the split.
      while (flushLine() && getInputPos() <= splitEnd) {
        posLineValue = 0;
        int bytes = lineReader.readLine(lineValue);
        if (  0 != bytes ) {
          if (lineValue.getLength() < Integer.MAX_VALUE ) {
            // pos counts the bytes consumed from the stream, including the delimiter, not the one
            // byte appended here.
            lineValue.append(NEWLINE,0,NEWLINE.length);
            pos += bytes;
          } else {
            throw new IOException("line exceeds max length of " + Integer.MAX_VALUE);
          }
        } else {
          // Set the eod flag for this split.
          splitStatus |= SPLIT_STATUS_EOF;
          break;
        }
      }

      // If nothing was read then we're at the end of the split.
      if (0 == dataBuffer.position()) {
        splitStatus |= SPLIT_STATUS_EOF;
      }

      posEnd = getInputPos();

      // If we are past the end of the split then
      // return the offset of the last byte on the split.
      if (posEnd > splitEnd) {
        // This only runs once the stream has moved past splitEnd, so the last line read belongs to
        // this split and the split ends with it.
        switch (lineBytesToFlush()) {
          case 0:
            // The whole line has been flushed.
            if (0 != (splitStatus & SPLIT_STATUS_EOF))
              offsetLastByte = dataBuffer.position() - 1;
            else
              offsetLastByte = Math.max(-1,dataBuffer.position()-2);
            break;
          case 1:
            // Only the appended newline is left to flush.
            offsetLastByte = dataBuffer.position() - 1;
            break;
          // More than the newline is still pending, so the split end falls in a later fetch and -1
          // is returned here.
          default:
            break;
        }
      }
      if (offsetLastByte > -1)
        splitStatus |= SPLIT_STATUS_EOS;

      bytesWritten = dataBuffer.position();

      int[] fetchResult = new int[] {bytesWritten, splitStatus, offsetLastByte};
      if (LOG.isDebugEnabled())
      {
        LOG.debug("fetchByLine:" + path +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + dataBuffer.position() +
                " splitStatus: " + splitStatus +
                " offsetLastByte: " + offsetLastByte +
                " bufferRemaining: " + dataBuffer.remaining());
      }
      return fetchResult;
    }
    catch(IOException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error fetchbyLine:" + path +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + dataBuffer.position() +
                " splitStatus: " + splitStatus +
                " offsetLastByte: " + offsetLastByte +
                " bufferRemaining: " + dataBuffer.remaining(), e);
      }
      closeSplit();
      throw e;
    }
  }

  // Number of bytes of the current line not yet copied into the dataBuffer.
  private int lineBytesToFlush() {
    // There is no line to flush.
    if (null == lineValue)
      return 0;
    // max keeps the count from going below 0.
    return Math.max(0,lineValue.getLength() - posLineValue);
  }

  // Flush bytes from the current line to the user's buffer.
  // Returns true when the whole line has been copied.
  private boolean flushLine() {
    // Flush as much text as possible.
    int bytes = Math.min(dataBuffer.remaining(),lineBytesToFlush());
    // When lineValue is null, lineBytesToFlush is 0 and nothing is copied.
    dataBuffer.put(lineValue.getBytes(), posLineValue, bytes);
    posLineValue += bytes;
    return (0 == lineBytesToFlush());
  }

  private long getInputPos() throws IOException {
    long pos = this.pos;
    // For compressed input the codec stream's position is used, since pos counts decompressed
    // bytes and splitEnd is in stream offsets.
    if (null != seekableSplit)
      pos = seekableSplit.getPos();
    return pos;
  }

  // Close input stream for the current split.
  private void closeSplit() {
    // This split has already been closed.
    // Nothing more to do.
    if (null == inputStream)
      return;
    try {
      // Closing the codec stream also closes the raw file stream under it.
      inputStream.close();
    } catch (IOException ex) {
      // Ignored; the split state is cleared below.
    } finally {
      // lineReader.close just closes inputStream.
      lineReader = null;
      if (null != decompressor)
        CodecPool.returnDecompressor(decompressor);
      decompressor = null;
      lineValue = null;
      posLineValue = 0;
      seekableSplit = null;
      inputStream = null;
    }
  }

  @Override
  protected void _close() throws JXADException {
    LOG.debug("Entering");
    closeSplit();
    super._close();
    LOG.debug("Exiting");
  }

}  // End of JXADFileReader
