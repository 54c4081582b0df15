/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.InputField (no registry serves
 * it): one input value and the TYPE of Java value it holds. TYPE.ERROR marks a value that could
 * not be read; loading it follows the column's error rule.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;

public class InputField
{
  private Object value;
  private TYPE type;

  public InputField(Object value, TYPE type)
  {
    set(value, type);
  }

  public void set(Object value, TYPE type)
  {
    this.value = value;
    this.type = type;
  }

  public Object getValue()
  {
    return value;
  }

  public TYPE getType()
  {
    return type;
  }
}
