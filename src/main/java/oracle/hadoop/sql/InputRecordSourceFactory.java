package oracle.hadoop.sql;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;

/**
 * An instance of this class manufactures iterators over a list of InputRecords
 * or lists of raw column values
 */
public abstract class InputRecordSourceFactory {

    protected Properties accessParameters;
    protected Configuration conf;
    protected XCatTableInfo tInfo;
    protected XCatPartInfo pInfo;
    protected XCatSplit xSplit;
    protected String[] requiredFieldNames;

    /*
     * The array of indices that map the positions in the requiredFieldNames array
     * to that of the constant fields
     */
    private int[] constantFieldIndices;

    /*
     * The array of indices that map the positions in the requiredFieldNames array
     * to that of the non-constant fields
     */
    private int[] nonConstantFieldIndices;

    /**
     * creates a new iterator over the input records
     */
    public abstract Iterator<AbstractInputRecord> newIterator()
            throws IOException, InterruptedException, ClassNotFoundException;

    /**
     * gets the constant fields of this factory. These values do not change for
     * successive iterations
     */
    public abstract Collection<String> getConstantFieldNames();

    /**
     * whether this factory has any constant fields or not
     */
    public abstract boolean hasConstantFields();

    /**
     * gets the value of the named constant field
     */
    public abstract InputField getConstantFieldValue(String name)
        throws InputFieldException, IOException;

    /*
     * initialize this factory instance with the given parameters and members,
     * and compute the indices of the constant and non-constant required fields.
     */
    public void initialize(Properties xadAccessParams, Configuration conf, XCatTableInfo tInfo,
            XCatPartInfo pInfo, XCatSplit xSplit, String[] requiredFldNames) throws JXADException {

        this.accessParameters = xadAccessParams;
        this.conf = conf;
        this.tInfo = tInfo;
        this.pInfo = pInfo;
        this.xSplit = xSplit;
        this.requiredFieldNames = requiredFldNames;

        // requiredFieldNames must not be null; n is the number of fields the caller asked for.
        final int n = requiredFieldNames.length;
        // This call runs after the fields above are assigned, so a subclass may rely on them when
        // it builds its constant names.
        final Collection<String> constantFldNames = getConstantFieldNames();
        int m = constantFldNames.size();

        boolean[] isConstantField = new boolean[n];

        /* First find out if there are any constant fields and set the true flag in the booleans array*/
        int nCount = 0;
        // Scans from the last required name and stops once as many matches as there are constant
        // names have been counted. This skips the rest of the array when all constants are found
        // early.
        for (int i = n - 1; i >=0 && m > 0; i--) {

            if (constantFldNames.contains(requiredFieldNames[i])) {

                isConstantField[i] = true;
                m--;
                nCount++;
            }
        }

        // For example, 5 required fields with 2 constant ones give arrays of length 2 and 3.
        constantFieldIndices = new int[nCount];
        nonConstantFieldIndices = new int[n - nCount];

        /*
         * Store the indices of the requiredFieldNames array that have constant values
         * and those that have non-constant values in separate arrays.
         */
        for (int i = 0, j = 0, k = 0; i < n; i++) {

            // Both arrays end up in ascending index order and together hold every index 0..n-1
            // exactly once. For example, required [a, b, c] with constant {b} gives constant [1]
            // and non-constant [0, 2].
            if (isConstantField[i]) {
                constantFieldIndices[j++] = i;
            } else {
                nonConstantFieldIndices[k++] = i;
            }
        }
    }

    /* Get the indices of the constant fields of this factory */
    public int[] getRequiredConstantFieldIndices() {
        // Returns the internal array itself, and it is null until initialize has run.
        return constantFieldIndices;
    }

    /* Get the indices of the non-constant fields of this factory */
    public int[] getRequiredNonConstantFieldIndices() {
        return nonConstantFieldIndices;
    }
}
