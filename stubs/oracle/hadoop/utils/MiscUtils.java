/*
 * Stand-in for the loader-side library's oracle.hadoop.utils.MiscUtils (not served by any
 * registry). Only the members this project calls: string helpers and jar manifest lookup.
 */
package oracle.hadoop.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class MiscUtils
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private MiscUtils()
  {}

  public static boolean isNullOrEmpty(String s)
  {
    return null == s || s.isEmpty();
  }

  /**
   * Strips one pair of surrounding single quotes; anything else is returned as is.
   */
  public static String unquoteSingle(String s)
  {
    if (null != s && s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
    {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * Upper-case hex digits, two per byte; null for null.
   */
  public static String toUpperHexString(byte[] b)
  {
    if (null == b)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(2 * b.length);
    for (byte x : b)
    {
      sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
    }
    return sb.toString();
  }

  /**
   * Manifest attributes of the jar the class was loaded from, one value (or null) per name.
   * @param cls Class whose jar is read.
   * @param section Manifest section name; its one caller passes null, the main attributes.
   * @param names Attribute names.
   * @return null when the class does not come from a jar or the jar has no manifest.
   */
  public static String[] getInfoFromJar(Class<?> cls, String section, String[] names)
  {
    if (null == cls || null == names)
    {
      return null;
    }
    CodeSource cs = cls.getProtectionDomain().getCodeSource();
    URL url = (null == cs) ? null : cs.getLocation();
    if (null == url || !"file".equals(url.getProtocol()) || !url.getPath().endsWith(".jar"))
    {
      return null;
    }
    try (JarFile jar = new JarFile(new File(url.toURI())))
    {
      Manifest mf = jar.getManifest();
      if (null == mf)
      {
        return null;
      }
      Attributes attrs = mf.getMainAttributes();
      String[] values = new String[names.length];
      for (int i = 0; i < names.length; i++)
      {
        values[i] = attrs.getValue(names[i]);
      }
      return values;
    }
    catch (IOException | java.net.URISyntaxException e)
    {
      return null;
    }
  }
}
