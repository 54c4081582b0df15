/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.AbstractInputRecord (no registry
 * serves it): one input record whose fields are read by position, the positions being those of
 * the field names the record source was made for (TableRow.getFieldNames).
 */
package oracle.hadoop.loader.database;

public abstract class AbstractInputRecord
{
  /** The field at index; an InputField holding null for a field the record does not have. */
  public abstract InputField getField(int index) throws InputFieldException;
}
