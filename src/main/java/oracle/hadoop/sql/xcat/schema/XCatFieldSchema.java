package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.EnumSet;

import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

/**
 * One field (column) of a catalog table: its name, Hive type and comment,
 * the type details derived from the Hive type string, and the flags the
 * describe sets on it (partition key, metadata, referenced).
 */
public final class XCatFieldSchema implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Field types. The type value of CHAR is 1, which the Parquet push-down
   * checks for literals with trailing spaces.
   */
  public enum XCatFieldType
  {
    /**
     * The number is the byte that getTypeValue returns; changing one changes every consumer of
     * that value, including CHAR's 1.
     */
    STRING(0, "string"),
    CHAR(1, "char"),
    VARCHAR(2, "varchar"),
    BOOLEAN(3, "boolean"),
    TINYINT(4, "tinyint"),
    SMALLINT(5, "smallint"),
    INT(6, "int"),
    BIGINT(7, "bigint"),
    FLOAT(8, "float"),
    DOUBLE(9, "double"),
    DECIMAL(10, "decimal"),
    DATE(11, "date"),
    TIMESTAMP(12, "timestamp"),
    BINARY(13, "binary"),
    ARRAY(14, "array"),
    MAP(15, "map"),
    STRUCT(16, "struct"),
    UNIONTYPE(17, "uniontype"),
    /**
     * UNKNOWN has no Hive name, so getType returns it only as the fallback, never by a name match.
     */
    UNKNOWN(18, null);

    private final byte typeValue;
    private final String hiveTypeName;

    private XCatFieldType(int typeValue, String hiveTypeName)
    {
      this.typeValue = (byte) typeValue;
      this.hiveTypeName = hiveTypeName;
    }

    public byte getTypeValue()
    {
      return typeValue;
    }

    /**
     * Returns the type among types whose Hive type name is typeName (the
     * name without parameters, case-insensitive), or UNKNOWN.
     */
    public static XCatFieldType getType(EnumSet<XCatFieldType> types, String typeName)
    {
      if (null != typeName)
      {
        for (XCatFieldType t : types)
        {
          // equalsIgnoreCase is false for UNKNOWN's null name, so no type name, not even "null",
          // matches it.
          if (typeName.equalsIgnoreCase(t.hiveTypeName))
          {
            return t;
          }
        }
      }
      return UNKNOWN;
    }
  }

  /** Number types with a fixed Java range. */
  public static final EnumSet<XCatFieldType> NUM_TYPES =
    EnumSet.of(XCatFieldType.TINYINT, XCatFieldType.SMALLINT, XCatFieldType.INT,
               XCatFieldType.BIGINT, XCatFieldType.FLOAT, XCatFieldType.DOUBLE);

  private static final EnumSet<XCatFieldType> ALL_TYPES = EnumSet.allOf(XCatFieldType.class);

  private final String name;
  private final String typeString; // full Hive type, e.g. decimal(10,2)
  private final String typeName;   // without parameters, e.g. decimal
  private final String comment;
  private final XCatFieldType type;
  private final int precision;     // decimal only
  private final int scale;         // decimal only
  private final int dataSize;      // char and varchar length

  /**
   * -1 until setID places the field in a table schema.
   */
  private int id = -1;             // position in the table schema
  private boolean isPartKey = false;
  private boolean isMetadata = false;
  private boolean isRefField = false;

  public XCatFieldSchema(String name, String typeString, String comment)
    throws XCatException
  {
    final TypeInfo ti;
    try
    {
      ti = TypeInfoUtils.getTypeInfoFromTypeString(typeString);
    }
    catch (RuntimeException e)
    {
      // Only a RuntimeException from the parser is wrapped. The message carries both the field
      // name and the type string, e.g. "price decmal(10,2)".
      throw new XCatException(ErrorType.ERROR_FIELD_TYPE, name + " " + typeString, e);
    }
    this.name = name;
    // Stored in the form Hive's TypeInfo gives back, not as passed in, so a type written in upper
    // case is kept in Hive's own spelling.
    this.typeString = ti.getTypeName();
    this.comment = comment;
    final int p = this.typeString.indexOf('(');
    final int a = this.typeString.indexOf('<');
    // Cut at whichever of '(' or '<' comes first: "decimal(10,2)" gives "decimal", "array<int>"
    // gives "array", and "map<string,decimal(5,1)>" cuts at '<' (3) before '(' (18), giving "map".
    final int cut = (p < 0) ? a : ((a < 0) ? p : Math.min(p, a));
    this.typeName = (cut < 0) ? this.typeString : this.typeString.substring(0, cut);
    this.type = XCatFieldType.getType(ALL_TYPES, typeName);
    if (ti instanceof DecimalTypeInfo)
    {
      precision = ((DecimalTypeInfo) ti).getPrecision();
      scale = ((DecimalTypeInfo) ti).getScale();
    }
    else
    {
      precision = 0;
      scale = 0;
    }
    // char(10) and varchar(10) give 10; string and every other type give 0.
    dataSize = (ti instanceof BaseCharTypeInfo) ? ((BaseCharTypeInfo) ti).getLength() : 0;
  }

  public String getName()
  {
    return name;
  }

  public String getTypeString()
  {
    return typeString;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public String getComment()
  {
    return comment;
  }

  public XCatFieldType getType()
  {
    return type;
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }

  public int getDataSize()
  {
    return dataSize;
  }

  public int getID()
  {
    return id;
  }

  void setID(int id)
  {
    this.id = id;
  }

  public boolean isPartKey()
  {
    return isPartKey;
  }

  public void setIsPartKey()
  {
    isPartKey = true;
  }

  public boolean isMetadata()
  {
    return isMetadata;
  }

  public void setIsMetadata()
  {
    isMetadata = true;
  }

  public boolean isRefField()
  {
    return isRefField;
  }

  public void setIsRefField()
  {
    isRefField = true;
  }

  public boolean isPrimitiveType()
  {
    switch (type)
    {
    case ARRAY:
    case MAP:
    case STRUCT:
    case UNIONTYPE:
    // UNKNOWN counts as non-primitive, the same as the complex types.
    case UNKNOWN:
      return false;
    default:
      return true;
    }
  }

  public boolean isIntegerType()
  {
    return XCatFieldType.TINYINT == type || XCatFieldType.SMALLINT == type
        || XCatFieldType.INT == type || XCatFieldType.BIGINT == type;
  }

  public boolean isNumberType()
  {
    // DECIMAL is a number type but not in NUM_TYPES, as it has no fixed Java range; getMaxNumber
    // and getMinNumber return null for it.
    return NUM_TYPES.contains(type) || XCatFieldType.DECIMAL == type;
  }

  public boolean isBooleanType()
  {
    return XCatFieldType.BOOLEAN == type;
  }

  public boolean isBinaryType()
  {
    return XCatFieldType.BINARY == type;
  }

  public boolean isTimestampType()
  {
    return XCatFieldType.TIMESTAMP == type;
  }

  /**
   * Largest value of a number type, as that type's Java class (Byte for
   * TINYINT ... Double for DOUBLE); null for other types.
   */
  public static Number getMaxNumber(XCatFieldType t)
  {
    switch (t)
    {
    case TINYINT: return Byte.MAX_VALUE;
    case SMALLINT: return Short.MAX_VALUE;
    case INT: return Integer.MAX_VALUE;
    case BIGINT: return Long.MAX_VALUE;
    case FLOAT: return Float.MAX_VALUE;
    case DOUBLE: return Double.MAX_VALUE;
    default: return null;
    }
  }

  /**
   * Smallest (most negative) value of a number type, as that type's Java
   * class; null for other types.
   */
  public static Number getMinNumber(XCatFieldType t)
  {
    switch (t)
    {
    case TINYINT: return Byte.MIN_VALUE;
    case SMALLINT: return Short.MIN_VALUE;
    case INT: return Integer.MIN_VALUE;
    case BIGINT: return Long.MIN_VALUE;
    // Float.MIN_VALUE is the smallest positive float, so the most negative float is
    // -Float.MAX_VALUE; the same holds for DOUBLE.
    case FLOAT: return -Float.MAX_VALUE;
    case DOUBLE: return -Double.MAX_VALUE;
    default: return null;
    }
  }

  @Override
  public String toString()
  {
    // e.g. "region:string(partkey)", or "price:decimal(10,2)" for a data field.
    return name + ":" + typeString + (isPartKey ? "(partkey)" : "");
  }
}
