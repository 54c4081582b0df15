/*
 * Stand-in for the loader library's oracle.hadoop.loader.InputFieldHiveAdaptor (no registry
 * serves it): puts a transformed Hive value into an InputField.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;

public final class InputFieldHiveAdaptor
{
  private InputFieldHiveAdaptor()
  {
  }

  /** @param field reused when not null */
  public static InputField setInputField(Object value, TYPE type, InputField field)
  {
    if (field == null)
      return new InputField(value, type);
    field.set(value, type);
    return field;
  }
}
