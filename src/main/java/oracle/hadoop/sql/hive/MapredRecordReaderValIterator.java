/*
 * Adapts an old-API Hadoop RecordReader into a lazy Iterator over its values. hasNext and next
 * share a three-state flag in StateStruct: UNSET triggers one read, SET means a value is waiting,
 * and EXPIRED means the reader hit its end and has been closed. next hands out the value and
 * resets the flag to UNSET, so the following call reads again.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Iterates over values of a reader. {@link InputRecordIterator} will
 * convert each value into a {@link AbstractInputRecord}
 * {@link #remove()} is not supported.
 */
public class MapredRecordReaderValIterator
  implements Iterator<Writable>
{
  private static class StateStruct<K, V extends Writable>
  {
    StateStruct(RecordReader<K, V> r)
    {
      reader = r;
      key = r.createKey();
      value = r.createValue();
      state = STATE.UNSET;
    }

    /**
     * The checked IOException is rethrown unchecked because Iterator methods cannot declare it. At
     * end of input the reader is closed once, since EXPIRED stops any further reads.
     */
    void tryToRead()
    {
      try {
        final boolean more = reader.next(key, value);
        state = more ? STATE.SET : STATE.EXPIRED;

        if (state == STATE.EXPIRED)
          reader.close();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    private RecordReader<K, V> reader;
    private final K key;
    private V value;
    private STATE state;
  }

  enum STATE
  {
    UNSET, SET, EXPIRED
  }

  // Useless type tricks required here to extract K-V
  // generic parameters from RecordReader.
  //
  public <K, V extends Writable>
  MapredRecordReaderValIterator(RecordReader<K, V> r)
  {
    stateStruct = new StateStruct<>(r);
  }

  public boolean hasNext()
  {
    if (stateStruct.state == STATE.UNSET)
      stateStruct.tryToRead();

    return stateStruct.state == STATE.SET;
  }

  public Writable next()
  {
    if (stateStruct.state == STATE.UNSET)
      stateStruct.tryToRead();

    if (stateStruct.state == STATE.EXPIRED)
      throw new NoSuchElementException();

    // The same value instance, created once by the reader, is returned every time and refilled by
    // the next read, so callers must finish with it before advancing.
    final Writable res = stateStruct.value;
    stateStruct.state = STATE.UNSET;
    return res;
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private final StateStruct<?, ?> stateStruct;
}
