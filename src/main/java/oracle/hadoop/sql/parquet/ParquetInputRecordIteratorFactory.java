package oracle.hadoop.sql.parquet;

import java.io.IOException;
import java.util.Iterator;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.parquet.hive.Utils;
import oracle.hadoop.sql.hive.InputRecordIteratorFactory;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/**
 * Iterates over the rows of a Hive Parquet split, read through the
 * partition's Parquet input format and serde, with the push-down filter
 * handed to the Parquet reader. Used when the Parquet optimization is allowed.
 */
public class ParquetInputRecordIteratorFactory extends InputRecordIteratorFactory
{
  @Override
  public Iterator<AbstractInputRecord> newIterator() throws IOException,
    InterruptedException, ClassNotFoundException {
    // The Parquet filters go into a copy, so they stay with this split only.
    conf = new JobConf(conf);

    // A split with no path is read without Parquet filters.
    Path splitPath = XCatHadoopUtil.getPathFromXCatSplit(xSplit);
    if (null != splitPath)
      Utils.addParquetFiltersToConf(conf, splitPath);

    // Called after conf is replaced, so the base iterator reads with the copy that holds this
    // split's filters.
    return super.newIterator();
  }
}
