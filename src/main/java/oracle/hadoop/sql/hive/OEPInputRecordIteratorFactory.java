/*
 * Builds the record iterator for a split and marks fields that map to a single Oracle NUMBER
 * column for a byte-level shortcut. newIterator first writes the candidate fields, with their
 * precision and scale, as JSON into the configuration. It then creates the partition's InputFormat
 * and its RecordReader from a copy of that configuration, and feeds the reader's values to an
 * InputRecordIterator. For the candidate fields, that iterator's transformations are wrapped in
 * DualTransf, which decides on the first non-null value whether to pass raw bytes through or fall
 * back to the original transformation.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Decorate input fields transformations with optimized OracleNumber ones.
 */
public class OEPInputRecordIteratorFactory 
       extends InputRecordIteratorFactory
{
    private static final Log LOG = LogFactory.getLog(OEPInputRecordIteratorFactory.class);

    public OEPInputRecordIteratorFactory(Map<String, Set<IColumn>> fieldColumnMap) {
        this.fieldColumnMap = fieldColumnMap;
    }

    @Override
    public Iterator<AbstractInputRecord>
    newIterator() throws IOException, InterruptedException, ClassNotFoundException {
        LOG.trace("newIterator()");

        // This must run before the JobConf copy below, so that the input format created from that
        // copy sees the ON_REFCOLS_PROP value.
        final List<String> candidateNames =
            processOptimizationCandidates();

        // Hive deserializer to read key/values computed by 
        // input splits.
        //
        final Deserializer deser = getDeser(conf, tInfo, pInfo);

        // A split used to select records to read
        //
        final InputSplit split =
            ((XCatMapredSplit) xSplit).getBaseSplit();

        // Get the Hive InputFormat from the partition info.
        // Use RecordReader to iterate over key/values of the split.
        //
        @SuppressWarnings("unchecked")
        final Class<? extends InputFormat<?, ? extends Writable>> fmtClass =
            (Class<? extends InputFormat<?, Writable>>)
            conf.getClassByName(pInfo.getInputFormatClassName());

        final JobConf jc = new JobConf(conf);

        @SuppressWarnings("unchecked")
        final RecordReader<?, Writable> recRdr = 
            (RecordReader<?, Writable>)
            ReflectionUtils.newInstance(fmtClass, jc).
                getRecordReader(split, jc, Reporter.NULL);
  
        final Iterator<Writable> rdrIter =
            new MapredRecordReaderValIterator(recRdr);

        return new InputRecordIterator(accessParameters, conf, tInfo, pInfo,
                                     deser, rdrIter, requiredFieldNames) {

          @Override
          protected LazyInputRecord newLazyInputRecord(StructObjectInspector insp,
                                                     Map<String, HiveToAvroInputFormat.AbstractTransformation> transfMap,
                                                     String[] hiveColumnNames) {

            // Before the record is built, each candidate's existing transformation is replaced by
            // a DualTransf wrapped around it, so the parent class receives the wrapped entries.
            for(String cn : candidateNames) {
              HiveToAvroInputFormat.AbstractTransformation oldTransf =
                transfMap.get(cn);

              LOG.debug("wrapping transf " + oldTransf + " for " + cn);

              transfMap.put(cn, new DualTransf(oldTransf));
            }

            return super.newLazyInputRecord(insp, transfMap, hiveColumnNames);
          }
        };
    }

    /**
     * "Delegating" transformation "implementation"
     */
    private static class DualTransf extends HiveToAvroInputFormat.AbstractTransformation {
        /**
         * Starts with type UNKNOWN; transform sets the real type once the first non-null value
         * shows which path applies.
         */
        protected DualTransf(HiveToAvroInputFormat.AbstractTransformation originalTransf) {
            super(HiveToAvroInputFormat.TYPE.UNKNOWN);
            this.originalTransf = originalTransf;
        }

        @Override
        public Object transform(ObjectInspector oi, Object o) {
            // isOracleNumberBytes stays null until a non-null value arrives. After that the choice
            // is fixed for the life of this transformation.
            if(null == isOracleNumberBytes) 
              if(null == o) {
                // Whatever this record will contribute might get
                // thrown away, with the next record able to restart
                // the decision process. Postpone this decision for 
                // the time being.
                //
                LOG.debug("postponing ON optimization decision");
              } else {
                isOracleNumberBytes = o instanceof BytesWritable;
                
                if(isOracleNumberBytes) {
                    setType(HiveToAvroInputFormat.TYPE.BYTES);
                    LOG.debug("ON optimization is on for this field; we'll ignore " + originalTransf);
                } else {
                    LOG.debug("ON optimization is off for this field; we'll revert to " + originalTransf);
                }
              }
            
            // On the BytesWritable path, copyBytes copies only the first getLength bytes, so spare
            // capacity beyond the data, which is logged below, is not returned.
            if(null != isOracleNumberBytes && isOracleNumberBytes) {
                if(null == o)
                    return null;

                final BytesWritable bw = (BytesWritable)o;

                if(bw.getLength() != bw.getCapacity())
                    LOG.debug("DT:: bw: " + bw.getCapacity() + " vs " + bw.getLength());

                return bw.copyBytes();
            } else {
                // On the fallback path, the type is copied from the original after every call, so
                // this wrapper reports whatever type the original holds at that point.
                Object res = originalTransf.transform(oi, o);
                setType(originalTransf.getType());
                return res;
            }
        }

        final HiveToAvroInputFormat.AbstractTransformation originalTransf;
        /**
         * null means undecided, TRUE means raw NUMBER bytes, and FALSE means delegate to the
         * original.
         */
        Boolean isOracleNumberBytes = null;
    }

    /**
     * Collects the field names whose columns pass chooseNumberType and stores them as a JSON array
     * in conf under ON_REFCOLS_PROP. For example, a field price mapped to one NUMBER(10,2) column
     * yields [{"name":"price","p":10,"s":2}]. Fields with no column set, several columns or a
     * non-NUMBER column are skipped. On IOException the list is emptied, so no field gets wrapped.
     */
    private List<String> processOptimizationCandidates() {
        final List<String> acc = new ArrayList<>(requiredFieldNames.length);
        
        try {
            StringWriter sw = new StringWriter();
            JsonGenerator g = JSON_FACTORY.createJsonGenerator(sw);

            g.writeStartArray();

            for(Map.Entry<String, Set<IColumn>> ent : fieldColumnMap.entrySet()) {
                IColumn dbCol = chooseNumberType(ent.getValue());

                if(null == dbCol) continue;

                final String fieldName = ent.getKey();
                acc.add(fieldName);

                g.writeStartObject();
                g.writeStringField("name", fieldName);
                g.writeNumberField("p", dbCol.getPrecision());
                g.writeNumberField("s", dbCol.getScale());
                g.writeEndObject();
            }

            g.writeEndArray();
            g.close();

            conf.set(ON_REFCOLS_PROP, sw.toString());
        } catch (IOException e) {
            LOG.warn("Failed to generate the value for \"" + ON_REFCOLS_PROP + "\"", e);
            acc.clear(); // just in case
        }

        return acc;
    }

  /**
   * Returns the column only when the field maps to exactly one column and that column's type code
   * is 2. A null, empty or multi-column set gives null.
   */
  private IColumn chooseNumberType(Set<IColumn> dbColumns) {
    if((null == dbColumns) || (dbColumns.size() != 1)) return null;

    // data type code 2 is Oracle NUMBER
    for(IColumn dbCol: dbColumns)
      if(dbCol.getDataType() == 2) return dbCol;

    return null;
  }

  private final Map<String, Set<IColumn>> fieldColumnMap;

  /**
   * Configuration key for the JSON list written by processOptimizationCandidates.
   */
  public static final String ON_REFCOLS_PROP = "oep.oracle.number.refcols";

  private static final JsonFactory JSON_FACTORY = new JsonFactory();

  /**
   * True only when the partition's input format class name equals OEP_INPUTFORMAT exactly.
   */
  public static boolean isOEPParquet(XCatPartInfo pi) {
      return OEP_INPUTFORMAT.equals(pi.getInputFormatClassName());
  }

  public static final String OEP_INPUTFORMAT = "com.oracle.parquet.hive.OEPHiveInputFormat";
}
