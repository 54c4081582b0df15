package oracle.hadoop.sql;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * Serializable settings that choose and configure the reader; open() reads the mode to pick
 * between the DP reader and the DP file reader.
 */
public class JXADReaderContext implements Serializable {

    private static final long serialVersionUID = 6425609058466455036L;
    
    /**
     * String representing the name of the Hadoop "reader properties" used to
     * specify the metadata that will transformed to the raw data stream into
     * the input for the parallel reader
     */
    public final static String METADATA_PROPERTY =
        "com.oracle.bigdata.jxad.dpMetadata";
    
    /**
     * Hashtable rejects null keys and values. Callers get a read-only view.
     */
    private final Map<String, Serializable> readerProperties = 
            new Hashtable<String, Serializable>();

    public Map<String, Serializable> getReaderProperties() {
        return Collections.unmodifiableMap(readerProperties);
    }

    public void setProperty(String name, Serializable value) {
        readerProperties.put(name, value);
    }
    
    public static enum READER_MODE { FILE_READER, DP_READER, DPFILE_READER }
    /**
     * DP_READER is the default; open() only consults the mode when the data mode is 1.
     */
    private READER_MODE readerMode = READER_MODE.DP_READER;
    
    public void setReaderMode(READER_MODE readerMode) {
       if (null == readerMode)
            throw new IllegalStateException("null reader mode");
        this.readerMode = readerMode;
    }
    
    public READER_MODE getReaderMode() {
        return readerMode;
    }
}
