/*
 * Stand-in for the loader library's oracle.hadoop.loader.OraLoaderException (no registry serves
 * it): the checked exception for a row that cannot be loaded.
 */
package oracle.hadoop.loader;

public class OraLoaderException extends Exception
{
  private static final long serialVersionUID = 1L;

  public OraLoaderException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
