/*
 * Does the same lazy value iteration for a new-API Hadoop RecordReader, reusing the STATE enum of
 * the old-API iterator. A read happens only while the state is UNSET; nextKeyValue decides SET or
 * EXPIRED, and EXPIRED closes the reader. Checked IOException and InterruptedException from the
 * reader are wrapped in RuntimeException because Iterator methods cannot throw them.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordReader;

public class MapreduceRecordReaderValIterator implements Iterator<Writable> {

    public <V extends Writable>
    MapreduceRecordReaderValIterator(RecordReader<?, V> reader) {
        this.reader = reader;
    }

    private void tryToRead() throws InterruptedException, IOException {
        state = reader.nextKeyValue() ? MapredRecordReaderValIterator.STATE.SET : MapredRecordReaderValIterator.STATE.EXPIRED;

        if(state == MapredRecordReaderValIterator.STATE.EXPIRED)
            reader.close();
    }

    @Override
    public boolean hasNext() {
        try {
            if(state == MapredRecordReaderValIterator.STATE.UNSET)
                tryToRead();

            return state == MapredRecordReaderValIterator.STATE.SET;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Writable next() {
        try {
            if(state == MapredRecordReaderValIterator.STATE.UNSET)
                tryToRead();

            if(state == MapredRecordReaderValIterator.STATE.EXPIRED)
                throw new NoSuchElementException();

            // The value is fetched from the reader only after a successful advance. Resetting to
            // UNSET makes the next hasNext or next call advance again.
            final Writable res = reader.getCurrentValue();
            state = MapredRecordReaderValIterator.STATE.UNSET;
            return res;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private final RecordReader<?, ? extends Writable> reader;

    private MapredRecordReaderValIterator.STATE state = MapredRecordReaderValIterator.STATE.UNSET;
}
