/*
 * Tests the provider singleton and its native log entry. TestEnv builds the provider from the
 * shared config folder, and getProvider with the same folder, cluster and version must return that
 * same instance. An unsupported version, another cluster name or an empty folder must fail
 * instead. jniLog must turn native messages into log4j events that carry the session id in the
 * MDC.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.sql.JXADProvider.Impersonation;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** Provider setup from the config folder, its error paths, and the native log entry. */
public class ProviderTest
{
  @Test
  public void setupFromConfigFolder() throws Throwable
  {
    JXADProvider provider = TestEnv.provider();
    String dir = TestEnv.CONF_DIR.getPath();
    assertSame(provider, JXADProvider.getProvider(dir, TestEnv.CLUSTER, "4.0.0"));
    // the cluster's file overrides bigdata.properties; entries are trimmed and unquoted
    assertEquals(Impersonation.ALLOWED, JXADProvider.canImpersonateUser("general_only"));
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser("hdfs"));
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser("oracle"));
    try
    {
      // The version is checked even though the provider already exists.
      JXADProvider.getProvider(dir, TestEnv.CLUSTER, "9.9.9");
      fail("unsupported version");
    }
    catch (JXADException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("\"9.9.9\" is not supported"));
    }
    try
    {
      // The provider stays bound to its first cluster, so naming another one fails rather than
      // reconfiguring it.
      JXADProvider.getProvider(dir, "other", "4.0.0");
      fail("second cluster");
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot change cluster"));
    }
    try
    {
      JXADProvider.getProvider("", TestEnv.CLUSTER, "4.0.0");
      fail("empty config dir");
    }
    catch (Exception e)
    {
      assertTrue(e.getCause() instanceof NullPointerException);
    }
  }

  @Test
  public void jniLogTagsTheSession()
  {
    final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
    AppenderSkeleton appender = new AppenderSkeleton()
    {
      @Override
      protected void append(LoggingEvent event)
      {
        // Snapshots the MDC at append time. Without this, getMDC would read the live MDC later,
        // after jniLog has removed SID, and return null.
        event.getMDCCopy();
        events.add(event);
      }

      @Override
      public boolean requiresLayout()
      {
        return false;
      }

      @Override
      public void close()
      {}
    };
    Logger logger = Logger.getLogger(JXADProvider.class);
    Level level = logger.getLevel();
    logger.addAppender(appender);
    // INFO, so the DEBUG message below is dropped and only three events arrive.
    logger.setLevel(Level.INFO);
    try
    {
      JXADProvider.jniLog("S1", JXADProvider.LOG_LEVEL_DEBUG, "below the level");
      JXADProvider.jniLog("S1", JXADProvider.LOG_LEVEL_ERROR, "from native");
      // 42 is no known level, so this call yields two events: the complaint, then the message
      // itself.
      JXADProvider.jniLog("S2", 42, "bad level");
    }
    finally
    {
      // The logger is shared across tests in the JVM, so its appender and level are restored.
      logger.removeAppender(appender);
      logger.setLevel(level);
    }
    assertEquals(3, events.size());
    assertEquals("from native", events.get(0).getMessage());
    assertEquals(Level.ERROR, events.get(0).getLevel());
    assertEquals("S1", events.get(0).getMDC("SID"));
    assertEquals(JXADProvider.JNI_COMPONENT, events.get(0).getMDC("COMPONENT"));
    assertEquals("jniLog: invalid log level 42", events.get(1).getMessage());
    assertEquals("bad level", events.get(2).getMessage());
    assertEquals("S2", events.get(2).getMDC("SID"));
    // jniLog removes the session id from the thread's MDC once it has logged.
    assertNull(MDC.get("SID"));
  }
}
