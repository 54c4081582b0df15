/*
 * Checks for HDFS and opens HDFS client connections from a Hadoop Configuration. The checks decide
 * whether the default file system uses the hdfs scheme. The connect methods build a DFSClient from
 * the configured NameNode address and return null instead of throwing when that fails; dfsClose
 * releases a returned client.
 */
package oracle.hadoop.sql.utils;

import java.io.IOException;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.server.namenode.NameNode;

public final class HdfsUtils {

    private static final Log LOG = LogFactory.getLog(HdfsUtils.class);

    public static boolean isDFSClientSupported(Configuration conf) {
        // Opening a client and closing it at once serves as a probe, so the result is true only
        // when a client could actually be built.
        DFSClient dfsClient = dfsConnect(conf);
        if (null == dfsClient) return false;
        dfsClose(dfsClient);
        return true;
    }

    public static boolean isDefaultFSHdfs(Configuration conf)
        throws JXADException {
        try {
            String scheme = FileSystem.get(conf).getScheme();
            // The comparison ignores case, so a scheme of "HDFS" also counts.
            return "hdfs".equalsIgnoreCase(scheme);
        } catch (IOException e) {
            throw new JXADException(
                JXADException.CODE.CONFIG,
                e,
                HSqlMessage.MSG.INTERNAL,
                "cannot get filesystem"
                );
        }
    }

    public static DFSClient dfsConnect(Configuration conf) {
        return dfsConnect(conf, false);
    }

    public static DFSClient dfsConnectHdfs(Configuration conf) {
        // Skips the scheme check, so a connection is attempted even when another file system is
        // the default.
        return dfsConnect(conf, true);
    }

    private static DFSClient dfsConnect(
            Configuration conf,
            boolean force
        ) {
        if (null == conf) throw new NullPointerException("null Configuration");
        try {
            // A failed scheme lookup is treated like a non-hdfs default and returns null.
            if (!force && (!isDefaultFSHdfs(conf)))
                return null;
        } catch (Exception e) {
            return null;
        }
        // two attempts on IOException, none after any other failure
        Exception err = null;
        // i counts down from 2 to 1, so an IOException leads to one retry, while any other
        // exception ends the loop at once.
        for (int i = 2; i > 0; i--) {
            try {
                return new DFSClient(
                    NameNode.getAddress(conf),
                    conf
                    );
            } catch (IOException e) {
                err = e;
            } catch (Exception e) {
                err = e;
                break;
            }
        }
        // Only the last error is kept, and it is logged at debug level before null is returned.
        if (LOG.isDebugEnabled()) LOG.debug("dfsConnect", err);
        return null;
    }

    public static void dfsClose(DFSClient dfsClient) {
        if (null != dfsClient) {
            try {
                // Errors from close are swallowed and a null client is ignored, so this can run in
                // cleanup paths.
                dfsClient.close();
            } catch (Exception e) {
                ; // ignore
            }
        }
    }

}
