/*
 * Stand-in for the loader library's oracle.hadoop.loader.LazyInputRecord (no registry serves it):
 * an input record over one deserialized Hive row; a field is read through the row's struct
 * inspector and transformed only when asked for.
 */
package oracle.hadoop.loader;

import java.util.Map;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.SimplePrimitiveTransform;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class LazyInputRecord extends AbstractInputRecord
{
  private Object row;
  private final StructObjectInspector inspector;
  private final Map<String, AbstractTransformation> transformations;
  private final String[] fieldNames;
  private final StructField[] refs;
  private final boolean[] resolved;
  private final InputField[] fields;

  /**
   * @param transformations by the inspector's field names; a field without one gives the
   *        inspector's Java object
   * @param fieldNames the record's fields in order; a name the row does not have reads as null
   */
  public LazyInputRecord(Object row, StructObjectInspector inspector,
                         Map<String, AbstractTransformation> transformations, String[] fieldNames)
  {
    this.row = row;
    this.inspector = inspector;
    this.transformations = transformations;
    this.fieldNames = fieldNames;
    refs = new StructField[fieldNames.length];
    resolved = new boolean[fieldNames.length];
    fields = new InputField[fieldNames.length];
  }

  public void setInnerDeserializedObject(Object row)
  {
    this.row = row;
  }

  @Override
  public InputField getField(int index) throws InputFieldException
  {
    if (!resolved[index])
    {
      try
      {
        refs[index] = inspector.getStructFieldRef(fieldNames[index]);
      }
      catch (RuntimeException e)
      {
        refs[index] = null;   // not a field of the row
      }
      resolved[index] = true;
    }
    StructField ref = refs[index];
    if (ref == null)
      return fields[index] = InputFieldHiveAdaptor.setInputField(null, TYPE.UNKNOWN, fields[index]);
    AbstractTransformation t = transformations.get(ref.getFieldName());
    if (t == null)
      t = SimplePrimitiveTransform.getInstance(TYPE.UNKNOWN);
    try
    {
      Object value = t.transform(ref.getFieldObjectInspector(),
                                 inspector.getStructFieldData(row, ref));
      return fields[index] = InputFieldHiveAdaptor.setInputField(value, t.getType(), fields[index]);
    }
    catch (RuntimeException e)
    {
      throw new InputFieldException("field " + fieldNames[index] + ": " + e.getMessage(), e);
    }
  }
}
