/*
 * Stand-in for the Hive input format of Data Pump files, oracle.hadoop.hive.datapump.DPInputFormat
 * (no registry serves it). Reads files in the layout described in
 * oracle.hadoop.loader.lib.DataPumpRowPiece (u32 metadata length, metadata, row pieces): splits
 * them into granules of whole rows, returns their metadata, and reads their rows.
 */
package oracle.hadoop.hive.datapump;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.lib.DataPumpRowPiece;
import oracle.hadoop.loader.lib.input.GranuleSplit;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class DPInputFormat extends FileInputFormat<LongWritable, DPInputFormat.DPRecord>
{
  /** One row's data (DataPumpRowPiece layout) and the metadata of its file. */
  public static class DPRecord implements Writable
  {
    byte[] metadata = new byte[0];
    byte[] row = new byte[0];

    public void write(DataOutput out) throws IOException
    {
      out.writeInt(metadata.length);
      out.write(metadata);
      out.writeInt(row.length);
      out.write(row);
    }

    public void readFields(DataInput in) throws IOException
    {
      metadata = new byte[in.readInt()];
      in.readFully(metadata);
      row = new byte[in.readInt()];
      in.readFully(row);
    }
  }

  /**
   * The stream metadata of the job's input files, when they all hold the same.
   * @param reason receives in [0] why there is none
   * @return null when a file is not a Data Pump file, the files' metadata differ, or there are no
   *         files
   */
  public byte[] getRawMetadataFromInputFiles(JobConf job, String[] reason) throws IOException
  {
    byte[] metadata = null;
    for (FileStatus file : listStatus(job))
    {
      byte[] m;
      try (FSDataInputStream in = file.getPath().getFileSystem(job).open(file.getPath()))
      {
        m = readMetadata(in, file.getLen());
      }
      if (m == null)
      {
        reason[0] = file.getPath() + " is not a Data Pump file";
        return null;
      }
      if (metadata != null && !Arrays.equals(metadata, m))
      {
        reason[0] = "the metadata of " + file.getPath() + " differs from the other files'";
        return null;
      }
      metadata = m;
    }
    if (metadata == null)
      reason[0] = "no input files";
    return metadata;
  }

  /** @return null when the header does not hold a metadata length that fits in the file */
  private static byte[] readMetadata(FSDataInputStream in, long fileLength) throws IOException
  {
    if (fileLength < 6)
      return null;
    in.seek(0);
    long m = in.readInt() & 0xFFFFFFFFL;
    if (m < 2 || 4 + m > fileLength)
      return null;
    byte[] metadata = new byte[(int) m];
    in.readFully(metadata);
    return metadata;
  }

  /**
   * Granules of whole rows, each at least the split size (the smaller of the job's
   * mapreduce.input.fileinputformat.split.maxsize and the file's block size) but the last.
   */
  @Override
  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException
  {
    List<InputSplit> splits = new ArrayList<InputSplit>();
    for (FileStatus file : listStatus(job))
    {
      Path path = file.getPath();
      FileSystem fs = path.getFileSystem(job);
      long size = Math.min(file.getBlockSize(), job.getLong(
        org.apache.hadoop.mapreduce.lib.input.FileInputFormat.SPLIT_MAXSIZE, Long.MAX_VALUE));
      try (FSDataInputStream in = fs.open(path))
      {
        byte[] metadata = readMetadata(in, file.getLen());
        if (metadata == null)
          throw new IOException(path + " is not a Data Pump file");
        long granule = 4 + metadata.length;
        long pos = granule;
        while (pos < file.getLen())
        {
          in.seek(pos);
          int flags = in.readUnsignedByte();
          pos += DataPumpRowPiece.HEADER_LENGTH + (in.readInt() & 0xFFFFFFFFL);
          if ((flags & DataPumpRowPiece.LAST) != 0
              && (pos - granule >= size || pos >= file.getLen()))
          {
            BlockLocation[] blocks = fs.getFileBlockLocations(file, granule, pos - granule);
            splits.add(new GranuleSplit(path, granule, pos - granule,
                                        blocks.length == 0 ? new String[0] : blocks[0].getHosts()));
            granule = pos;
          }
        }
        if (granule != file.getLen())
          throw new IOException(path + " ends inside a row");
      }
    }
    return splits.toArray(new InputSplit[splits.size()]);
  }

  /** Rows of a granule (or of any split starting and ending at row bounds), keyed by offset. */
  @Override
  public RecordReader<LongWritable, DPRecord> getRecordReader(InputSplit split, JobConf job,
                                                              Reporter reporter)
    throws IOException
  {
    final FileSplit fileSplit = (FileSplit) split;
    Path path = fileSplit.getPath();
    FileSystem fs = path.getFileSystem(job);
    final FSDataInputStream in = fs.open(path);
    final byte[] metadata = readMetadata(in, fs.getFileStatus(path).getLen());
    if (metadata == null)
    {
      in.close();
      throw new IOException(path + " is not a Data Pump file");
    }
    final long start = Math.max(fileSplit.getStart(), 4 + metadata.length);
    final long end = fileSplit.getStart() + fileSplit.getLength();
    in.seek(start);

    return new RecordReader<LongWritable, DPRecord>()
    {
      public boolean next(LongWritable key, DPRecord value) throws IOException
      {
        long pos = in.getPos();
        byte[] row = pos < end ? DataPumpRowPiece.readRow(in) : null;
        if (row == null)
          return false;
        key.set(pos);
        value.metadata = metadata;
        value.row = row;
        return true;
      }

      public LongWritable createKey()
      {
        return new LongWritable();
      }

      public DPRecord createValue()
      {
        return new DPRecord();
      }

      public long getPos() throws IOException
      {
        return in.getPos();
      }

      public void close() throws IOException
      {
        in.close();
      }

      public float getProgress() throws IOException
      {
        return end == start ? 1f : Math.min(1f, (in.getPos() - start) / (float) (end - start));
      }
    };
  }
}
