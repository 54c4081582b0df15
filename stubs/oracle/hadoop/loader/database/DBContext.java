/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.DBContext (no registry serves
 * it): the database session settings that value conversion needs, namely the character sets of
 * character and national character columns, the CHAR padding, the database and session time
 * zones, and the calendar.
 */
package oracle.hadoop.loader.database;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Properties;

import oracle.sql.CharacterSet;

public final class DBContext
{
  public enum DB_PROPERTY
  {
    CharPad, CharSetID, DBTimezone, DBVersion, NCharPad, NCharSetID, NLSCalendar, SessionTimezone
  }

  final int charSetId;
  final int ncharSetId;
  final Charset charset;
  final Charset ncharset;
  final String charPad;
  final String ncharPad;
  final ZoneId dbZone;
  final ZoneId sessionZone;

  private DBContext(Properties p) throws SQLException
  {
    charSetId = intProperty(p, DB_PROPERTY.CharSetID);
    ncharSetId = intProperty(p, DB_PROPERTY.NCharSetID);
    charset = charset(charSetId);
    ncharset = charset(ncharSetId);
    charPad = pad(string(p, DB_PROPERTY.CharPad));
    ncharPad = pad(string(p, DB_PROPERTY.NCharPad));
    dbZone = zone(p, DB_PROPERTY.DBTimezone);
    sessionZone = zone(p, DB_PROPERTY.SessionTimezone);
    String calendar = string(p, DB_PROPERTY.NLSCalendar);
    if (!calendar.equalsIgnoreCase("GREGORIAN"))
      throw new SQLException("unsupported calendar " + calendar);
  }

  /**
   * Values may be strings or numbers, as the xaddoc's DBProperties give them.
   * @throws SQLException for an absent or empty value, or a character set, time zone or calendar
   * that cannot be used
   */
  public static DBContext newContext(Properties props) throws SQLException
  {
    return new DBContext(props);
  }

  private static String string(Properties p, DB_PROPERTY key) throws SQLException
  {
    Object v = p.get(key.name());
    if (v == null || v.toString().trim().isEmpty())
      throw new SQLException("no " + key);
    return v.toString().trim();
  }

  private static int intProperty(Properties p, DB_PROPERTY key) throws SQLException
  {
    String v = string(p, key);
    try
    {
      return Integer.parseInt(v);
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("invalid " + key + " " + v, e);
    }
  }

  private static Charset charset(int id) throws SQLException
  {
    try
    {
      return CharacterSet.make(id).getCharset();
    }
    catch (IllegalArgumentException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  // The pad is one character, or its code in hex ("20", "0020"); anything else means a blank.
  private static String pad(String s)
  {
    if (s.length() == 1)
      return s;
    if (s.matches("([0-9A-Fa-f]{2}){1,2}"))
      return String.valueOf((char) Integer.parseInt(s, 16));
    return " ";
  }

  private static ZoneId zone(Properties p, DB_PROPERTY key) throws SQLException
  {
    String v = string(p, key);
    try
    {
      return ZoneId.of(v);
    }
    catch (DateTimeException e)
    {
      throw new SQLException("invalid " + key + " " + v, e);
    }
  }
}
