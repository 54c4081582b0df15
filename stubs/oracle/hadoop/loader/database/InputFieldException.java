/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.InputFieldException (no registry
 * serves it): the checked exception for an input field whose value cannot be read.
 */
package oracle.hadoop.loader.database;

public class InputFieldException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InputFieldException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
