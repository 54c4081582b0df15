/*
 * Stand-in for the loader-side library's oracle.hadoop.utils.HiveUtils (not served by any
 * registry). Only the members this project calls: Hive's default partition name and the column
 * projection settings Hive record readers read.
 */
package oracle.hadoop.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;

public final class HiveUtils
{
  private HiveUtils()
  {}

  public static String getHiveDefaultPartitionName(Configuration conf)
  {
    return HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  public static String getHiveDefaultPartitionName(HiveConf conf)
  {
    return conf.getVar(HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  /**
   * Sets the table columns and types and the projection (ids and names of the referenced fields)
   * into conf. Referenced names not among the field names are ignored.
   * @param conf Receives the settings.
   * @param fieldNames Data field names in table order.
   * @param fieldTypes Hive type names, parallel to fieldNames.
   * @param refFields Referenced field names.
   */
  public static void pushProjections(Configuration conf, String[] fieldNames,
      String[] fieldTypes, String[] refFields)
  {
    conf.set(serdeConstants.LIST_COLUMNS, StringUtils.join(fieldNames, ","));
    conf.set(serdeConstants.LIST_COLUMN_TYPES, StringUtils.join(fieldTypes, ":"));

    List<String> names = Arrays.asList(fieldNames);
    List<Integer> ids = new ArrayList<Integer>();
    List<String> refNames = new ArrayList<String>();
    for (String ref : refFields)
    {
      int id = names.indexOf(ref);
      if (id >= 0 && !ids.contains(id))
      {
        ids.add(id);
        refNames.add(ref);
      }
    }
    ColumnProjectionUtils.appendReadColumns(conf, ids, refNames);
  }
}
