/*
 * Stand-in for the loader-side library's oracle.hadoop.parquet.hive.Utils (not served by any
 * registry). Only the member this project calls: turns the Hive push-down filter already in the
 * configuration into Parquet's filter predicate setting for one Parquet file.
 */
package oracle.hadoop.parquet.hive;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.io.sarg.SearchArgument;
import org.apache.hadoop.hive.ql.io.sarg.SearchArgumentFactory;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;

import parquet.filter2.predicate.FilterPredicate;
import parquet.filter2.predicate.SchemaCompatibilityValidator;
import parquet.format.converter.ParquetMetadataConverter;
import parquet.hadoop.ParquetFileReader;
import parquet.hadoop.ParquetInputFormat;
import parquet.schema.MessageType;

public final class Utils
{
  private static final Log LOG = LogFactory.getLog(Utils.class);

  private Utils()
  {}

  /**
   * Sets ParquetInputFormat's filter predicate from the serialized Hive filter expression in conf
   * (hive.io.filter.expr.serialized). Any earlier Parquet filter is removed first. The filter is
   * left off when there is no Hive filter, it has no Parquet form, or it does not fit the schema
   * of the file at path (for example a column the file lacks).
   */
  public static void addParquetFiltersToConf(Configuration conf, Path path)
  {
    conf.unset(ParquetInputFormat.FILTER_PREDICATE);
    String serialized = conf.get(TableScanDesc.FILTER_EXPR_CONF_STR);
    if (null == serialized || serialized.isEmpty())
    {
      return;
    }
    try
    {
      ExprNodeGenericFuncDesc expr = Utilities.deserializeExpression(serialized);
      SearchArgument sarg = SearchArgumentFactory.create(expr);
      FilterPredicate predicate = sarg.toFilterPredicate();
      if (null == predicate)
      {
        if (LOG.isDebugEnabled())
          LOG.debug("no parquet form for filter " + conf.get(TableScanDesc.FILTER_TEXT_CONF_STR));
        return;
      }
      MessageType schema = ParquetFileReader.readFooter(conf, path,
          ParquetMetadataConverter.SKIP_ROW_GROUPS).getFileMetaData().getSchema();
      SchemaCompatibilityValidator.validate(predicate, schema);
      ParquetInputFormat.setFilterPredicate(conf, predicate);
      if (LOG.isDebugEnabled())
        LOG.debug("parquet filter for " + path + ": " + predicate);
    }
    catch (IOException | RuntimeException e)
    {
      // the rows are then read unfiltered
      if (LOG.isDebugEnabled())
        LOG.debug("no parquet filter for " + path, e);
    }
  }
}
