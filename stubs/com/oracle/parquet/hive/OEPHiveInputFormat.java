/*
 * Stand-in for the OEP Parquet input format (com.oracle.parquet.hive.OEPHiveInputFormat), which is
 * not served by any registry. It hands every split on to Hive's own Parquet input format.
 */
package com.oracle.parquet.hive;

import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;

public class OEPHiveInputFormat extends MapredParquetInputFormat
{
}
