/*
 * Stand-in for the loader library's message catalog
 * (oracle.hadoop.loader.messages.OraLoaderMessage), which no registry serves. Only the message the
 * record iterators use.
 */
package oracle.hadoop.loader.messages;

import java.text.MessageFormat;

public final class OraLoaderMessage
{
  public enum MSG
  {
    HIVE_COL_TYPE_NOT_SUPPORTED("Hive column type {0} is not supported");

    private final String text;

    MSG(String text)
    {
      this.text = text;
    }
  }

  private OraLoaderMessage()
  {
  }

  /** The message's text with args filled in. */
  public static String getString(MSG msg, Object[] args)
  {
    return MessageFormat.format(msg.text, args);
  }
}
