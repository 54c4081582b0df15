/*
 * Stand-in for the loader library's oracle.hadoop.loader.lib.input.HiveToAvroInputFormat (no
 * registry serves it); only its nested transformations: each turns a Hive value, read through its
 * ObjectInspector, into the Java value of its TYPE.
 */
package oracle.hadoop.loader.lib.input;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BinaryObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.HiveCharObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.BytesWritable;

public class HiveToAvroInputFormat
{
  /**
   * The Java value a transformation gives: BigDecimal, Boolean, Byte, ByteBuffer or byte[]
   * (BYTES), java.sql.Date, Double, Float, Integer, Long, Short, String, Text, java.sql.Timestamp;
   * ERROR for no valid value, UNKNOWN for the inspector's own Java object.
   */
  public enum TYPE
  {
    BIGDECIMAL, BOOLEAN, BYTE, BYTES, DATE, DOUBLE, ERROR, FLOAT, INTEGER, LONG, SHORT, STRING,
    TEXT, TIMESTAMP, UNKNOWN
  }

  public abstract static class AbstractTransformation
  {
    private TYPE type;

    protected AbstractTransformation(TYPE type)
    {
      this.type = type;
    }

    /** The TYPE of the last value given (a union's changes with its branch). */
    public TYPE getType()
    {
      return type;
    }

    protected void setType(TYPE type)
    {
      this.type = type;
    }

    /** @return the value as Java value of getType(), null for null */
    public abstract Object transform(ObjectInspector oi, Object value);
  }

  /** The primitive inspector's Java object. */
  public static class SimplePrimitiveTransform extends AbstractTransformation
  {
    private static final Map<TYPE, SimplePrimitiveTransform> INSTANCES =
      new EnumMap<TYPE, SimplePrimitiveTransform>(TYPE.class);

    static
    {
      for (TYPE t : TYPE.values())
        INSTANCES.put(t, new SimplePrimitiveTransform(t));
    }

    private SimplePrimitiveTransform(TYPE type)
    {
      super(type);
    }

    public static SimplePrimitiveTransform getInstance(TYPE type)
    {
      return INSTANCES.get(type);
    }

    @Override
    public Object transform(ObjectInspector oi, Object value)
    {
      if (value == null || !(oi instanceof PrimitiveObjectInspector))
        return value;
      return ((PrimitiveObjectInspector) oi).getPrimitiveJavaObject(value);
    }
  }

  /** Gives one value, whatever it is given (a partition's value, or none for an error). */
  public static class CachedValueTransform extends AbstractTransformation
  {
    private final Object value;

    CachedValueTransform(TYPE type, Object value)
    {
      super(type);
      this.value = value;
    }

    /** A transformation giving null as a value of type (TYPE.ERROR: no valid value). */
    public static CachedValueTransform getInstance(TYPE type)
    {
      return new CachedValueTransform(type, null);
    }

    @Override
    public Object transform(ObjectInspector oi, Object ignored)
    {
      return value;
    }
  }

  /** Hive char (without its padding) and varchar as String. */
  public static class CharToString extends AbstractTransformation
  {
    public static final CharToString INSTANCE = new CharToString();

    private CharToString()
    {
      super(TYPE.STRING);
    }

    @Override
    public Object transform(ObjectInspector oi, Object value)
    {
      if (value == null)
        return null;
      if (oi instanceof HiveCharObjectInspector)
        return ((HiveCharObjectInspector) oi).getPrimitiveJavaObject(value).getStrippedValue();
      Object o = ((PrimitiveObjectInspector) oi).getPrimitiveJavaObject(value);
      return o == null ? null : o.toString();
    }
  }

  /** Hive binary as a ByteBuffer over a copy of its bytes. */
  public static class BytesWritableToByteBuffer extends AbstractTransformation
  {
    public static final BytesWritableToByteBuffer INSTANCE = new BytesWritableToByteBuffer();

    private BytesWritableToByteBuffer()
    {
      super(TYPE.BYTES);
    }

    @Override
    public Object transform(ObjectInspector oi, Object value)
    {
      BytesWritable bw = value == null ? null
                         : ((BinaryObjectInspector) oi).getPrimitiveWritableObject(value);
      return bw == null ? null : ByteBuffer.wrap(bw.copyBytes());
    }
  }

  /** A union's value through the transformation of its branch, the type following the branch. */
  public static class UnionTransform extends AbstractTransformation
  {
    private final AbstractTransformation[] branches;

    /** @param branches one per union tag, in tag order */
    public UnionTransform(AbstractTransformation[] branches)
    {
      super(TYPE.UNKNOWN);
      this.branches = branches;
    }

    @Override
    public Object transform(ObjectInspector oi, Object value)
    {
      if (value == null)
        return null;
      UnionObjectInspector uoi = (UnionObjectInspector) oi;
      int tag = uoi.getTag(value);
      AbstractTransformation t = branches[tag];
      Object result = t.transform(uoi.getObjectInspectors().get(tag), uoi.getField(value));
      setType(t.getType());
      return result;
    }
  }

  /** A partition value: its inspector, its object, and a transformation if already decided. */
  public static class HivePartitionValueStruct
  {
    public final ObjectInspector objectInspector;
    public final Object object;
    public final AbstractTransformation transformation;

    public HivePartitionValueStruct(ObjectInspector objectInspector, Object object,
                                    AbstractTransformation transformation)
    {
      this.objectInspector = objectInspector;
      this.object = object;
      this.transformation = transformation;
    }
  }

  /**
   * A partition value given as text, as a Java object of the Hive primitive type typeStr with that
   * type's Java inspector. The object is null when the text is null or does not convert; the
   * transformation is left null.
   */
  public static HivePartitionValueStruct createHivePartitionValueStruct(String typeStr,
                                                                        String value)
  {
    PrimitiveObjectInspector oi = PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
      TypeInfoFactory.getPrimitiveTypeInfo(typeStr));
    Object object = null;
    if (value != null)
    {
      try
      {
        object = ObjectInspectorConverters.getConverter(
          PrimitiveObjectInspectorFactory.javaStringObjectInspector, oi).convert(value);
      }
      catch (RuntimeException e)
      {
        object = null;
      }
    }
    return new HivePartitionValueStruct(oi, object, null);
  }

  /**
   * Replaces each partition's transformation in transformations by one giving its value,
   * transformed once; a partition without a transformation uses dflt. Transformations that already
   * give a fixed value are kept.
   */
  public static void cachePartitionValues(List<String> names, List<ObjectInspector> inspectors,
                                          List<Object> values,
                                          Map<String, AbstractTransformation> transformations,
                                          AbstractTransformation dflt)
  {
    for (int i = 0; i < names.size(); i++)
    {
      AbstractTransformation t = transformations.get(names.get(i));
      if (t == null)
        t = dflt;
      if (!(t instanceof CachedValueTransform))
      {
        Object v = t.transform(inspectors.get(i), values.get(i));
        t = new CachedValueTransform(t.getType(), v);
      }
      transformations.put(names.get(i), t);
    }
  }
}
