/*
 * Holds shared string keys for configuration, along with file-format names and their Hadoop and
 * Hive class names. It also holds DDL keywords and a limit for field names. Nothing here computes
 * values; the class only groups constants and cannot be created.
 */
package oracle.hadoop.sql.xcat.common;

public final class XCatConstants
{
  /** Configuration constants **/
  public static final String XCAT_DRIVER_TYPE = "xcat.driver";
  /**
   * These are the two values expected under the driver key on the line above.
   */
  public static final String XCAT_HDFS_DRIVER = "hdfs";
  public static final String XCAT_HIVE_DRIVER = "hive";

  public static final String XCAT_SCHEMA = "xcat.table.schema";
  public static final String XCAT_TABLE = "xcat.table.name";
  public static final String XCAT_PET = "xcat.pet";

  /**
   * Most option keys join this prefix to a suffix; for example, the reorder key is
   * "com.oracle.bigdata.conf.default.splits.reorder".
   */
  public static final String XCAT_DEFAULT_PARAM_PREFIX = "com.oracle.bigdata.conf.default.";
  public static final String XCAT_HDFS_RCFILE_SERDE_PARM = XCAT_DEFAULT_PARAM_PREFIX
                             + "hdfs.rcfile.serde";
  public static final String XCAT_SPLITS_REORDER_PARM = XCAT_DEFAULT_PARAM_PREFIX
                              + "splits.reorder";
  public static final String XCAT_SPLITS_REORDER_RAND = XCAT_DEFAULT_PARAM_PREFIX
                              + "splits.random";
  public static final String XCAT_SPLITS_GETBLOCK_PARM = XCAT_DEFAULT_PARAM_PREFIX
                              + "splits.getblock";
  
  /**
   * Unlike the keys around it, this one has no default prefix.
   */
  public static final String XCAT_SI_ENABLED_PARM = "si.enabled";

  public static final String XCAT_PUSH_PROJECTIONS_PARM = XCAT_DEFAULT_PARAM_PREFIX
                              + "pushprojections";
  public static final String XCAT_SERDE_PROP_CACHE_ENABLED_PARM = XCAT_DEFAULT_PARAM_PREFIX
                              + "serdepropcacheenabled";
  public static final String XCAT_USE_LOGIN_USER = XCAT_DEFAULT_PARAM_PREFIX
          + "useloginuser";

  /**
   * Each format has a lowercase short name plus the fully qualified class names of its input
   * format, output format and serde, where the serde is given.
   */
  public final static String TEXTFILE        = "textfile";
  public final static String TEXTFILE_INPUT  =
    "org.apache.hadoop.mapred.TextInputFormat";
  /**
   * Uses the newer mapreduce package path, unlike the mapred-based text input format above it.
   */
  public final static String MAPREDUCE_TEXTFILE_INPUT  =
    "org.apache.hadoop.mapreduce.lib.input.TextInputFormat";
  public final static String TEXTFILE_OUTPUT =
    "org.apache.hadoop.hive.ql.io.IgnoreKeyTextOutputFormat";
  public final static String LAZYSIMPLESERDE =
    "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
  public final static String HIVE_OPENCSVSERDE =
    "org.apache.hadoop.hive.serde2.OpenCSVSerde";
  public final static String SEQUENCEFILE        = "sequencefile";
  public final static String SEQUENCEFILE_INPUT  =
    "org.apache.hadoop.mapred.SequenceFileInputFormat";
  public final static String SEQUENCEFILE_OUTPUT =
    "org.apache.hadoop.mapred.SequenceFileOutputFormat";
  public final static String RCFILE        = "rcfile";
  public final static String RCFILE_INPUT  =
    "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
  public final static String RCFILE_OUTPUT =
    "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
  public final static String COLUMNAR_SERDE =
    "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";
  public final static String LAZYBINARY_COLUMNAR_SERDE =
    "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe";

  public final static String ORCFILE        = "orc";
  public final static String ORCFILE_INPUT  =
    "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
  public final static String ORCFILE_OUTPUT =
    "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
  public final static String ORCFILE_SERDE  =
    "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
  public final static String PARQUET        = "parquet";
  public final static String PARQUET_INPUT  =
    "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
  public final static String PARQUET_OUTPUT =
    "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
  public final static String PARQUET_SERDE  =
    "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";

  /**
   * These are other input-format class names for Parquet, apart from the Hive one above.
   */
  public final static String DEPRECATED_PARQUET_INPUT  =
    "parquet.hive.DeprecatedParquetInputFormat";
  public final static String ORACLE_PARQUET_INPUT  =
    "oracle.hadoop.parquet.hive.MapredParquetInputFormat";

  public final static String AVRO           = "avro";
  public final static String AVRO_INPUT     =
    "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat";
  public final static String AVRO_OUTPUT    =
    "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat";
  public final static String AVRO_SERDE    =
    "org.apache.hadoop.hive.serde2.avro.AvroSerDe";

  /****  DDL keywords ****/

  public static final String INPUTFORMAT_KEYWORD = "inputformat ";
  /**
   * Each keyword ends with a space, so text must match the word and the space that follows it.
   */
  public static final String SERDE_KEYWORD = "serde ";
  public static final String DELIMITED_KEYWORD = "delimited ";
  /****  Hive defaults ****/
  public static final String XCAT_HDFS_DEFAULT_STORED_AS = TEXTFILE;

  /**
   * Field names longer than this count of characters would exceed the limit that code 2001
   * describes.
   */
  public static final int XCAT_MAX_FIELDNAME_LEN = 128;
  
  /**
   * Both name input-format classes in this project's own package, given as strings rather than
   * class references.
   */
  public static final String NULL_HOST_INPUT_FORMAT = "oracle.hadoop.sql.xcat.hadoop.mapred.NullHostTextInputFormat";
  public static final String FAKE_HOST_INPUT_FORMAT = "oracle.hadoop.sql.xcat.hadoop.mapred.FakeHostTextInputFormat";

  /**
   * Private so the class cannot be created; it only holds constants.
   */
  private XCatConstants()
  {
  }
}
