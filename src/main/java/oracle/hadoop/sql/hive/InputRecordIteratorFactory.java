/*
 * Builds, for one split of a Hive table or partition, an iterator that reads raw Writable values
 * through the partition's input format, deserializes each one with the partition's serde, and
 * exposes it as a lazily transformed input record. initialize first copies table properties into
 * the configuration, then newIterator creates the deserializer and a record reader for either the
 * old mapred or the new mapreduce API and passes both to InputRecordIterator. That iterator maps
 * each struct field and each partition column to a transformation chosen by Hive type. For
 * partitioned tables it joins the row with the partition values through a union struct inspector.
 * Partition columns are also served one at a time as constant fields, where the Hive default
 * partition name can be replaced by an error value.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.loader.InputFieldHiveAdaptor;
import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.CachedValueTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.CharToString;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.HivePartitionValueStruct;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.SimplePrimitiveTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.UnionTransform;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.sql.InputRecordSourceFactory;
import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HadoopCompatibility;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.lazy.objectinspector.primitive.LazyPrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.HiveDecimalObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * An InputRecordIteratorFactory creates an iterator of LazyInputRecord objects
 * for a particular XCatSplit (partition). It also computes hive constant field
 * name/value information internally.
 */
public class InputRecordIteratorFactory extends InputRecordSourceFactory
{
  /**
   * Shared logger; the nested iterator and the transformation classes also write their debug
   * messages through it.
   */
  protected static final Log LOG =
    LogFactory.getLog(InputRecordIteratorFactory.class);

  /**
   * The table's partition columns act as the constant fields; this reads tInfo, so it is only
   * meaningful after initialize has run.
   */
  private List<String> getConstantFieldNameList() {
    return tInfo.getPartitionSchema().getFieldNames();
  }

  @Override
  public Collection<String> getConstantFieldNames()
  {
    // A new set is built on each call, so a caller can change it without touching the schema, and
    // duplicate names collapse into one entry.
    return new HashSet<String>(getConstantFieldNameList());
  }

  @Override
  public boolean hasConstantFields() {
    // A table without partition columns has no constant fields.
    return !getConstantFieldNameList().isEmpty();
  }

  /* The partition columns are the constant fields; their values come from
   * the partition info as strings and are converted per the column's hive type.
   */
  @Override
  public InputField getConstantFieldValue(String fName)
                                            throws InputFieldException, IOException {
    // Looks up the column's type string and the partition's value string by name, then converts
    // them with the default-partition settings read in initialize, so initialize must come first.
    return getHivePartitionValueInputField(
        tInfo.getPartitionSchema().get(fName).getTypeString(),
        pInfo.getPartitionValue(fName), defPartHandling, defPartVal);
  }

  /**
   * Read from props in initialize; decides whether the default partition name turns into an error
   * value.
   */
  private XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defPartHandling;
  /**
   * The Hive default partition name, read from conf in initialize.
   */
  private String defPartVal;

  @Override
  public void initialize(Properties props,
                         Configuration conf,
                         XCatTableInfo xTInfo,
                         XCatPartInfo pInfo,
                         XCatSplit xSplit,
                         String[] requiredFieldNames) throws JXADException {
    // Copy the table properties into conf before the base class uses it.
    augmentConf(conf, xTInfo, pInfo);

    super.initialize(props, conf, xTInfo, pInfo, xSplit, requiredFieldNames);

    // Both settings are read only after the base class is initialized; a bad handling value
    // surfaces as JXADException from this method.
    defPartVal = HiveUtils.getHiveDefaultPartitionName(conf);
    defPartHandling =
        XadUtils.getHiveDefaultPartitionHandling(props);
  }

  /**
   * Each call builds a fresh deserializer and record reader, so iterators from separate calls
   * share no reading state; the input format class name comes from the partition info and is
   * loaded through conf.
   */
  @Override
  public Iterator<AbstractInputRecord> newIterator() throws IOException,
    InterruptedException, ClassNotFoundException {
    // make a deser
    Deserializer deser =
      getDeser(conf, tInfo, pInfo);

    // Load the input format class
    @SuppressWarnings("unchecked")
    Class<InputFormat<?, Writable>> inputFormatClass =
      (Class<InputFormat<?, Writable>>) conf.getClassByName(pInfo.getInputFormatClassName());

    // Only the reader's values are kept; its keys are dropped.
    Iterator<Writable> rrValueIterator;

    // The casts below depend on this flag matching the split's actual subclass.
    if (xSplit.isMapred()) {
      InputSplit is = ((XCatMapredSplit) xSplit).getBaseSplit();

      // The old API requires a JobConf; wrapping conf in a new one gives this reader its own
      // configuration object.
      Configuration localConf = new JobConf(conf);

      // ReflectionUtils.newInstance configures the input format with localConf before the reader
      // is requested; Reporter.NULL is passed because no task progress is reported here.
      RecordReader<?, Writable> rr =
        ReflectionUtils.newInstance(inputFormatClass, localConf)
                       .getRecordReader(is, (JobConf) localConf, Reporter.NULL);

      rrValueIterator = new MapredRecordReaderValIterator(rr);
    } else {
      org.apache.hadoop.mapreduce.InputSplit is =
        ((XCatMapreduceSplit) xSplit).getBaseSplit();

      @SuppressWarnings("unchecked")
      org.apache.hadoop.mapreduce.InputFormat<?, Writable> inputFormat =
        (org.apache.hadoop.mapreduce.InputFormat<?, Writable>)
            ReflectionUtils.newInstance(inputFormatClass, conf);

      // A default TaskAttemptID is used, so the reader runs with a context that belongs to no real
      // task.
      TaskAttemptContext context =
              HadoopCompatibility.makeTaskAttemptContext(
              conf, new TaskAttemptID());

      @SuppressWarnings("unchecked")
      org.apache.hadoop.mapreduce.RecordReader<?, Writable> rr =
        (org.apache.hadoop.mapreduce.RecordReader<?, Writable>)
          inputFormat.createRecordReader(is, context);

      // In the mapreduce API createRecordReader does not prepare the reader, so initialize must be
      // called before the first value is read.
      rr.initialize(is, context);

      rrValueIterator = new MapreduceRecordReaderValIterator(rr);
    }

    // The base class's accessParameters are passed as the properties that hold the
    // default-partition handling.
    return new InputRecordIterator(accessParameters, conf, tInfo, pInfo,
      deser, rrValueIterator, requiredFieldNames);
  }

  static void
  augmentConf(Configuration conf,
              XCatTableInfo xtinfo,
              XCatPartInfo xpinfo) {

    // Augment conf so deser.initialize sees the table properties,
    // without overwriting entries already present in conf.
    boolean shouldOverwriteConf = false;

    xtinfo.copyTableConfPropertiesToConf(conf, shouldOverwriteConf);
  }

  /**
   * Turns each value from the reader into a record, after the constructor has picked one
   * transformation per field and built the single LazyInputRecord. Every next call returns that
   * same object with new contents, so a caller must finish with a record before asking for the
   * next one.
   */
  protected static class InputRecordIterator implements
      Iterator<AbstractInputRecord> {
    /**
     * Source of the raw values; hasNext delegates straight to it.
     */
    private final Iterator<Writable> rrValIterator;

    /*
     * For partitioned tables: slot 0 holds the deserialized row, slot 1 the
     * partition values.
     */
    private Object[] recordHalves = new Object[2];

    /**
     * Created once in the constructor and refilled by every next call.
     */
    private LazyInputRecord lazyInputRecord;
    /**
     * Holds both row fields and partition columns by name; a partition column named like a row
     * field replaces that field's entry, because put overwrites.
     */
    private final Map<String, AbstractTransformation> transfMap;
    private final Deserializer deser;

    /**
     * True when the schema has at least one partition column; decides whether next wraps each row
     * together with the partition values.
     */
    protected final boolean partitioned;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not change the fields
     * that are read.
     */
    final String[] requiredFieldNames;

    /**
     * Starts as the deserializer's inspector and is replaced by the union inspector for
     * partitioned tables.
     */
    private StructObjectInspector structObjectInspector = null;
    protected StructObjectInspector std_structObjectInspector = null;

    public InputRecordIterator(Properties props,
                               Configuration conf,
                               XCatTableInfo tInfo,
                               XCatPartInfo pInfo,
                               Deserializer deser,
                               Iterator<Writable> rrValIterator,
                               String[] requiredFieldNames) throws IOException, InterruptedException {
      this.rrValIterator = rrValIterator;
      this.deser = deser;

      // A null array fails here with NullPointerException.
      this.requiredFieldNames = requiredFieldNames.clone();

      // Throws IOException when the deserializer's rows are not structs.
      structObjectInspector = getStructObjectInspector(deser);

      // (1) Construct type with names in a StructObjectInspector, if necessary
      //     added step, support for partitioned tables
      //     combine the partition value object instances into a struct

      @SuppressWarnings("unchecked") // deser's object inspector known to be a struct object inspector
      List<StructField> strFldRefs =
        (List<StructField>) structObjectInspector.getAllStructFieldRefs();

      // For partitioned case
      List <String> partitionNames = tInfo.getPartitionSchema().getFieldNames();
      int partitionCount = partitionNames.size();
      partitioned = partitionCount > 0;

      // Room for every struct field and every partition column
      int mapCap = strFldRefs.size() + partitionCount;

      // Transformations are looked up by field name
      transfMap = new HashMap<String, AbstractTransformation>(mapCap);

      // A transformation is associated with each struct field name.
      for (StructField sf : strFldRefs) {

        String nm = sf.getFieldName();

        ObjectInspector oi = sf.getFieldObjectInspector();

        // The index printed is the number of entries already in the map, which equals the field's
        // position as long as the names are distinct.
        if (LOG.isDebugEnabled()) {
          String objTyNm = oi.getTypeName();
          LOG.debug("StructObjInsp field" + transfMap.size() + ": " + nm + '\t'
                      + objTyNm);
        }

        // An unsupported category or primitive type throws IllegalArgumentException here and
        // aborts construction.
        AbstractTransformation ai = getTransformationForHiveType(oi);

        transfMap.put(nm, ai);
      }

      // here we add 'virtual' StructField entries for the partition columns
      if (partitioned) {

        // Values and inspectors are kept in two parallel lists in schema order, so index i in each
        // refers to the same partition column.
        List<Object> partitionValueList = new ArrayList<Object>(partitionCount);
        List<ObjectInspector> partitionOIs =
          new ArrayList<ObjectInspector>(partitionCount);

        // The iterator receives only props and conf, so it derives the same default-name and
        // handling settings here that the factory reads in initialize.
        String defaultParName = HiveUtils.getHiveDefaultPartitionName(conf);

        XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defParHandlng;

        try {
          defParHandlng =
              XadUtils.getHiveDefaultPartitionHandling(props);
        } catch (JXADException e) {
          // Wrapped because the constructor declares only IOException and InterruptedException.
          throw new IOException(e);
        }

        for (XCatFieldSchema xcatFieldSchema : tInfo.getPartitionSchema().getFields()) {

          String typeStr = xcatFieldSchema.getTypeString();
          String pNm = xcatFieldSchema.getName();
          // Partition values arrive as strings and are converted by createHivePartitionValueStruct
          // according to the column's type string.
          String pValStr = pInfo.getPartitionValue(pNm);

          HivePartitionValueStruct phvs =
            createHivePartitionValueStruct(typeStr, pValStr, defParHandlng,
                defaultParName);

          partitionValueList.add(phvs.object);
          partitionOIs.add(phvs.objectInspector);

          // The error cases come with their own transformation; in every other case one is chosen
          // from the inspector, just as for row fields.
          AbstractTransformation ai = phvs.transformation;
          if (null == ai) {
            ai = getTransformationForHiveType(phvs.objectInspector);
          }

          transfMap.put(pNm, ai);
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Before cache partition values");
          logTransformationMap(transfMap);
        }

        // Partition values stay the same for every row of the split and are handed over here
        // together with their inspectors and the map; the map is logged before this call and again
        // afterwards, so its entries can be compared.
        HiveToAvroInputFormat.cachePartitionValues(partitionNames, partitionOIs,
                                                   partitionValueList, transfMap,
            SimplePrimitiveTransform.getInstance(HiveToAvroInputFormat.TYPE.UNKNOWN));

        StandardStructObjectInspector partSpecBasedSOI =
          ObjectInspectorFactory.getStandardStructObjectInspector(partitionNames, partitionOIs);

        // Slot 1 is filled once here; only slot 0 changes from row to row.
        recordHalves[1] = partitionValueList;

        // Order matters: the row struct comes first and the partition struct second, matching
        // slots 0 and 1 of recordHalves.
        List<StructObjectInspector> unionList = new ArrayList<StructObjectInspector>(2);
        unionList.add(structObjectInspector);
        unionList.add(partSpecBasedSOI);

        // A union SOI exposes the row fields and the partition fields together.
        structObjectInspector =
          ObjectInspectorFactory.getUnionStructObjectInspector(unionList);
      }

      if (LOG.isDebugEnabled()) {
        logTransformationMap(transfMap);
      }

      // (2) Instantiate a LazyInputRecord
      lazyInputRecord =
          newLazyInputRecord(structObjectInspector, transfMap, requiredFieldNames);
    }

    /**
     * Subclasses can override this to supply another record type; it is called from the
     * constructor, so an override runs before the subclass's own fields are initialized.
     */
    protected LazyInputRecord newLazyInputRecord(StructObjectInspector inspector, Map<String, AbstractTransformation> transformations, String[] fieldNames) {
      // No inner object yet; next sets one for each row.
      return new LazyInputRecord(null, inspector, transformations, fieldNames);
    }

    /*
     * Returns the deserializer's object inspector, which must be a struct.
     */
    public static StructObjectInspector
    getStructObjectInspector(Deserializer deser) throws IOException {

      try {
        ObjectInspector oi = deser.getObjectInspector();

        // Only a struct has named fields that can be matched against the transformation map.
        if (oi.getCategory() != Category.STRUCT) {
          throw new IOException(
            "Can only deserialize struct types, but got: "
              + oi.getTypeName());
        }
        return (StructObjectInspector) oi;
      } catch (SerDeException e) {
        throw new IOException(
          "Error getting deserializer's object inspector");
      }
    }

    /**
     * For partitioned tables the same two-slot array is returned every time, with the new row
     * placed in slot 0.
     */
    private Object prepareDeserializedInputValue(Object val) {
      if (!partitioned)
        return val;

      recordHalves[0] = val;
      return recordHalves;
    }

    @Override
    public AbstractInputRecord next() {
      Writable v = rrValIterator.next();

      try {

        Object deserVal = deser.deserialize(v);

        Object deserializedVal =
          prepareDeserializedInputValue(deserVal);

        lazyInputRecord.setInnerDeserializedObject(deserializedVal);

        return lazyInputRecord;
      } catch (SerDeException e1) {
        // Iterator.next cannot throw checked exceptions, so the SerDeException is wrapped in an
        // unchecked one.
        throw new RuntimeException(e1);
      }
    }

    @Override
    public boolean hasNext() {
      return rrValIterator.hasNext();
    }

    @Override
    public void remove() {
      // Values cannot be removed from a record reader.
      throw new UnsupportedOperationException();
    }

    /**
     * Chooses by category and recurses for unions; for example uniontype<int,string> yields a
     * UnionTransform holding the INTEGER transform in slot 0 and TEXT_INSTANCE in slot 1, in the
     * union's tag order.
     */
    static AbstractTransformation getTransformationForHiveType(ObjectInspector oi) {
      Category cat = oi.getCategory();
      switch (cat) {
        case PRIMITIVE:
          return getTransformationForPrimitiveHiveType(oi.getTypeName());
        case MAP:
        case LIST:
        // Maps, lists and nested structs are all rendered as JSON text.
        case STRUCT: // nested case.
          return ToJSONString.INSTANCE;
        case UNION:
          List<? extends ObjectInspector> listofTypes =
            ((UnionObjectInspector) oi).getObjectInspectors();
          AbstractTransformation[] ata =
            new AbstractTransformation[listofTypes.size()];
          // Starting at -1 and incrementing before use puts the first alternative in slot 0.
          int index = -1;
          for (ObjectInspector _oi : listofTypes) {
            index += 1;
            ata[index] = getTransformationForHiveType(_oi);
          }
          return new UnionTransform(ata);
        default:
          throw new IllegalArgumentException(
            OraLoaderMessage.getString(
              OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED,
              new Object[]{oi.getTypeName() + " (" +
                               oi.getCategory() + ')'}));
      }
    }

    /**
     * Matches on the type name. The integer types, double, float, boolean, timestamp, date, string
     * and binary must match a whole name, ignoring case. Decimal, char and varchar match by a
     * case-sensitive prefix, so parameterized names such as decimal(10,2) or varchar(20) are also
     * accepted.
     */
    static AbstractTransformation getTransformationForPrimitiveHiveType(String hiveType) {
      // CharToString is used for char and varchar alike
      if (hiveType.toLowerCase()
          .equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.INT_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.INTEGER);
      }
      if (hiveType.toLowerCase()
          .equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.SMALLINT_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.SHORT);
      }
      if (hiveType.toLowerCase()
          .equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.BIGINT_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.LONG);
      }
      if (hiveType.toLowerCase()
          .equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.TINYINT_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.BYTE);
      }
      if (hiveType.equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.DOUBLE_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.DOUBLE);
      }
      if (hiveType.equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.FLOAT_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.FLOAT);
      }
      if (hiveType.equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.BOOLEAN_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.BOOLEAN);
      }
	    if (hiveType.equalsIgnoreCase(org.apache.hadoop.hive.serde.serdeConstants.TIMESTAMP_TYPE_NAME)) {
	      return SimplePrimitiveTransform.getInstance(TYPE.TIMESTAMP);
	    }
      if (hiveType.equalsIgnoreCase(
         org.apache.hadoop.hive.serde.serdeConstants.DATE_TYPE_NAME)) {
        return SimplePrimitiveTransform.getInstance(TYPE.DATE);
      }
      if (hiveType.equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.STRING_TYPE_NAME)) {
        // String values are returned as the inspector's writable object, with type TEXT, rather
        // than as a Java String.
        return ToWritable.TEXT_INSTANCE;
      }
      // For example, "decimal(10,2)" starts with "decimal" and is therefore matched here.
      if (hiveType.startsWith(
              org.apache.hadoop.hive.serde.serdeConstants.DECIMAL_TYPE_NAME)) {
        return HiveDecimalToBigDecimal.INSTANCE;
      }
      if (hiveType.startsWith(
              org.apache.hadoop.hive.serde.serdeConstants.CHAR_TYPE_NAME) ||
              hiveType.startsWith(
              org.apache.hadoop.hive.serde.serdeConstants.VARCHAR_TYPE_NAME)) {
        return CharToString.INSTANCE;
      }
      if (hiveType.equalsIgnoreCase(
              org.apache.hadoop.hive.serde.serdeConstants.BINARY_TYPE_NAME)) {
        return HiveToAvroInputFormat.BytesWritableToByteBuffer.INSTANCE;
      }
      // Any name not matched above is reported as unsupported.
      throw new IllegalArgumentException(
        OraLoaderMessage.getString(
          OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED,
          new Object[]{hiveType}
          )
        );
    }
  }

  /**
   * Converts a Hive decimal to a Java BigDecimal; it returns null when the value is null or when
   * the inspector is not a decimal inspector.
   */
  public final static class HiveDecimalToBigDecimal extends
      AbstractTransformation {
    private HiveDecimalToBigDecimal() {
      super(TYPE.BIGDECIMAL);
    }

    @Override
    public Object transform(ObjectInspector oi, Object fieldVal) {
      HiveDecimal hd = null;
      if (oi instanceof HiveDecimalObjectInspector) {
        hd = ((HiveDecimalObjectInspector) oi).getPrimitiveJavaObject(fieldVal);
      } else {
        LOG.debug("Ignoring hive value with non-HiveDecimalObjectInspector");
      }
      return ((hd == null) ? null : hd.bigDecimalValue());
    }

    /**
     * Has no state, so one shared instance serves every field; the private constructor prevents
     * others.
     */
    public final static HiveDecimalToBigDecimal INSTANCE =
      new HiveDecimalToBigDecimal();
  }

  /**
   * Returns the primitive inspector's writable object for a value, or null when the inspector is
   * not primitive.
   */
  public final static class ToWritable extends AbstractTransformation {
    private ToWritable(TYPE type) {
      super(type);
    }

    @Override
    public Object transform(ObjectInspector oi, Object fieldVal) {
      Object writableVal = null;

      if (oi instanceof PrimitiveObjectInspector) {
        writableVal =
          ((PrimitiveObjectInspector) oi).getPrimitiveWritableObject(fieldVal);
      } else {
        if (LOG.isDebugEnabled())
          LOG.debug("Ignoring hive value with non-PrimitiveObjectInspector");
      }

      return writableVal;
    }

    public final static ToWritable TEXT_INSTANCE = new ToWritable(
      TYPE.TEXT);
  }

  /**
   * Renders complex values as JSON text through SerDeUtils.getJSONString, using the field's
   * inspector to walk the value.
   */
  public final static class ToJSONString extends AbstractTransformation {
    private ToJSONString() {
      super(TYPE.STRING);
    }

    @Override
    public Object transform(ObjectInspector oi, Object fieldVal) {
      return SerDeUtils.getJSONString(fieldVal, oi);
    }

    public final static ToJSONString INSTANCE =
      new ToJSONString();
  }

  /**
   * Loads the serde class named by the partition info through conf, instantiates it with
   * ReflectionUtils and initializes it with that partition's serde properties. Runtime failures
   * during that initialization are wrapped as well, so every setup error reaches the caller as
   * IOException.
   */
  protected Deserializer getDeser(Configuration conf, XCatTableInfo xTInfo, XCatPartInfo partInfo) throws IOException, InterruptedException {
    Deserializer neoDeser = null;
    Class<?> deserClass = null;

    try {
      deserClass = conf.getClassByName(partInfo.getDeserClassName());
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }

    neoDeser = (Deserializer) ReflectionUtils.newInstance(deserClass, conf);

    try {
      initializeDeser(neoDeser, conf, xTInfo, partInfo);
    } catch (SerDeException | RuntimeException e) {
      throw new IOException("Error initializing serde", e);
    }

    return neoDeser;
  }

  /**
   * Overridable hook; the properties come from the table info for the given partition.
   */
  protected void initializeDeser(Deserializer deser,
                                 Configuration conf,
                                 XCatTableInfo xTInfo,
                                 XCatPartInfo xPInfo) throws IOException, SerDeException {

    Properties tbl = xTInfo.getSerdeProperties(xPInfo);
    deser.initialize(conf, tbl);
  }

  /**
   * Prints each field name with the class name of its transformation.
   */
  private static void logTransformationMap(Map<String, AbstractTransformation> tfMap) {
    for (Map.Entry<String, AbstractTransformation> e : tfMap.entrySet()) {
      LOG.debug(e.getKey() + "->" + e.getValue().getClass().getName());
    }
  }

  /**
   * Uses the defaults: not escaped, with an escape character of 0.
   */
  private static PrimitiveObjectInspector getPrimitiveObjectInspector(String fstype) throws IOException {

    // The defaults are not escaped and escape character 0.
    return getPrimitiveObjectInspector(fstype, false, (byte) 0);
  }

  // Looked up reflectively since the factory method signature differs between Hive versions
  private static PrimitiveObjectInspector getPrimitiveObjectInspector(String fstype, boolean escaped, byte escapeChar) throws IOException {

    // The type info is resolved first, and then the two known factory signatures are tried in
    // turn.
    PrimitiveTypeInfo pti = getHivePrimitiveTypeInfo(fstype);

    try {
      Method meth = null;
      try {
        meth =
          LazyPrimitiveObjectInspectorFactory.class
                    .getDeclaredMethod("getLazyObjectInspector",
                                       PrimitiveTypeInfo.class, boolean.class, byte.class);
        // Only NoSuchMethodException moves on to the second signature; any other reflective
        // failure ends in IOException.
        return (PrimitiveObjectInspector) meth.invoke(null, pti, escaped, escapeChar);

      } catch (NoSuchMethodException e) {
        // fall back to the signature taking a PrimitiveCategory
      }
      try {
        meth =
          LazyPrimitiveObjectInspectorFactory.class
                    .getDeclaredMethod("getLazyObjectInspector",
                                       PrimitiveObjectInspector.PrimitiveCategory.class,
                                       boolean.class, byte.class);

        // This signature takes only the category, so details held in the type info, such as the
        // parameters of a parameterized type, are not passed on.
        PrimitiveObjectInspector.PrimitiveCategory cat =
          pti.getPrimitiveCategory();

        return (PrimitiveObjectInspector) meth
                                            .invoke(null, cat, escaped, escapeChar);
      } catch (NoSuchMethodException e) {
        throw new IOException(
          "Could not invoke LazyPrimitiveObjectInspectorFactory.getLazyObjectInspector: "
            + "no known signature found");
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IOException(e);
    }
  }

  /**
   * Resolves the name reflectively; any reflective failure, including an exception thrown by the
   * factory method itself, is wrapped in IOException.
   */
  private static PrimitiveTypeInfo getHivePrimitiveTypeInfo(String fstype) throws IOException {
    PrimitiveTypeInfo pti = null;
    try {

      Method meth =
        TypeInfoFactory.class.getDeclaredMethod("getPrimitiveTypeInfo",
                                                String.class);

      pti = (PrimitiveTypeInfo) meth.invoke(null, fstype);

    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      throw new IOException(e);
    }
    return pti;
  }

  /**
   * Produces one of three results: under REPLACE, a value equal to the default name gives the
   * type's inspector, a null value and an ERROR transform. Otherwise a normally converted value is
   * returned as is, and a conversion that yields no object also gets the ERROR transform. The
   * value string is compared only under REPLACE, so only then must it be non-null.
   */
  public static HivePartitionValueStruct
  createHivePartitionValueStruct(String typeStr, String pValStr,
                                 XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defParHandlng,
                                 String defaultParName) throws IOException {
    // The hive default partition value is replaced by an error value when
    // the handling says so.
    if ((defParHandlng == XadUtils.HIVE_DEFAULT_PARTITION_HANDLING.REPLACE)
                                                                   && (pValStr.equals(defaultParName))) {

      PrimitiveObjectInspector foi = getPrimitiveObjectInspector(typeStr);

      return new HiveToAvroInputFormat.HivePartitionValueStruct(foi, null,
                                                                CachedValueTransform.getInstance(TYPE.ERROR));
    }

    HivePartitionValueStruct phvs =
      HiveToAvroInputFormat.createHivePartitionValueStruct(typeStr, pValStr);

    // The returned struct may carry no transformation, in which case callers choose one from its
    // inspector.
    if (null != phvs.object) {

      return phvs;
    }
    // no value could be derived: fall back to an error value
    return new HivePartitionValueStruct(phvs.objectInspector, null,
                                        CachedValueTransform.getInstance(TYPE.ERROR));
  }

  /**
   * Converts one partition value into an input field: it builds the value struct, applies its
   * transformation once and tags the result with that transformation's type. The lookup goes by
   * the inspector's type name, so a partition column of a non-primitive type throws
   * IllegalArgumentException here.
   */
  public static InputField
  getHivePartitionValueInputField(String hiveTypeStr, String val,
                                  XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defPartHandling,
                                  String defPartVal) throws IOException, InputFieldException {

    HivePartitionValueStruct phvs =
      createHivePartitionValueStruct(hiveTypeStr, val,
                                     defPartHandling, defPartVal);

    AbstractTransformation ai = phvs.transformation;
    if (null == ai) {
      ai =
          InputRecordIterator.getTransformationForPrimitiveHiveType(phvs.objectInspector
                                                                    .getTypeName());
    }

    // In the error cases the object is null and the cached ERROR transformation supplies the
    // result.
    return InputFieldHiveAdaptor.setInputField(ai.transform(phvs.objectInspector,
                                                            phvs.object),
                                               ai.getType(), null);
  }
}
