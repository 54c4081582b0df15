/*
 * Stand-in for the database driver's oracle.sql.CharacterSet (not served by any registry). Only
 * the members this project calls: maps the database's public character-set ids to Java charsets
 * and decodes bytes with them.
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

public final class CharacterSet
{
  private static final Map<Integer, String> JAVA_NAMES = new HashMap<Integer, String>();

  static
  {
    JAVA_NAMES.put(1, "US-ASCII");         // US7ASCII
    JAVA_NAMES.put(31, "ISO-8859-1");      // WE8ISO8859P1
    JAVA_NAMES.put(32, "ISO-8859-2");      // EE8ISO8859P2
    JAVA_NAMES.put(46, "ISO-8859-15");     // WE8ISO8859P15
    JAVA_NAMES.put(170, "windows-1250");   // EE8MSWIN1250
    JAVA_NAMES.put(171, "windows-1251");   // CL8MSWIN1251
    JAVA_NAMES.put(178, "windows-1252");   // WE8MSWIN1252
    JAVA_NAMES.put(830, "EUC-JP");         // JA16EUC
    JAVA_NAMES.put(832, "Shift_JIS");      // JA16SJIS
    JAVA_NAMES.put(846, "x-windows-949");  // KO16MSWIN949
    JAVA_NAMES.put(852, "GBK");            // ZHS16GBK
    JAVA_NAMES.put(854, "GB18030");        // ZHS32GB18030
    JAVA_NAMES.put(865, "Big5");           // ZHT16BIG5
    JAVA_NAMES.put(867, "x-windows-950");  // ZHT16MSWIN950
    JAVA_NAMES.put(871, "CESU-8");         // UTF8
    JAVA_NAMES.put(873, "UTF-8");          // AL32UTF8
    JAVA_NAMES.put(2000, "UTF-16BE");      // AL16UTF16
    JAVA_NAMES.put(2002, "UTF-16LE");      // AL16UTF16LE
  }

  private final Charset charset;

  private CharacterSet(Charset charset)
  {
    this.charset = charset;
  }

  /**
   * @param id Database character-set id.
   * @throws IllegalArgumentException for an id with no Java charset here.
   */
  public static CharacterSet make(int id)
  {
    String name = JAVA_NAMES.get(id);
    if (null == name)
    {
      throw new IllegalArgumentException("unsupported character set id " + id);
    }
    return new CharacterSet(Charset.forName(name));
  }

  /** The Java charset of this character set (used by the loader stand-in to encode). */
  public Charset getCharset()
  {
    return charset;
  }

  /**
   * Decodes len bytes from off, replacing malformed or unmappable input with the charset's
   * replacement character.
   */
  public String toStringWithReplacement(byte[] bytes, int off, int len)
  {
    try
    {
      return charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes, off, len)).toString();
    }
    catch (CharacterCodingException e)
    {
      // cannot happen with REPLACE actions
      throw new IllegalStateException(e);
    }
  }
}
