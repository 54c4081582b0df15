package oracle.hadoop.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Provides a serializable encapsulation of the various pieces of
 * data that occur in the JXAD's process of fetching metadata and
 * initializing its configuration.
 */
public class JXADContext implements Serializable {
    /**
     * The value is fixed so that bytes written by one side still deserialize on the other;
     * changing it breaks that.
     */
    private static final long serialVersionUID = 3028529928316101331L;

    private static final Log LOG = LogFactory.getLog(JXADContext.class);

    public final XCatInfo xcatInfo;

    /**
     * Every context starts with its own reader context, which travels with it when serialized.
     */
    public final JXADReaderContext readerContext = new JXADReaderContext();

    /*
     * Parsed XCatInfo instance.
     */
    public JXADContext(XCatInfo xcatInfo) {
        this.xcatInfo = xcatInfo;
    }

    @Override
    public String toString() {
        return "xcatInfo={" + xcatInfo + "}, readerContext={"+readerContext+"}";
    }

    /*
     * Helper to produce a serialized version of this context for transportation.
     */
    public byte[] serialize() throws IOException {
        return XCatUtil.serialize(this);
    }

    public static JXADContext deserialize(byte[] strByteInfo) throws IOException {
        // Bytes that hold a different type fail here with ClassCastException.
        JXADContext jxadContext =  (JXADContext)XCatUtil.deserialize(strByteInfo);
        if (LOG.isDebugEnabled()) {
            LOG.debug("getDeSerializedInfo jxadContext=" + jxadContext.toString());
        }
        return jxadContext;
    }

    public static JXADContext deserialize(InputStream in) throws IOException, ClassNotFoundException {
        if (in == null) {
            // A null stream yields a null context instead of an exception.
            return null;
        }
        // The stream is not closed here, so the caller keeps ownership of it.
        JXADContext jxadContext = (JXADContext)new ObjectInputStream(in).readObject();
        if (LOG!=null && LOG.isDebugEnabled()) {
            LOG.debug("getDeSerializedInfo jxadContext=" + jxadContext.toString());
        }
        return jxadContext;
    }
}
