// Stand-in for the platform: the rows of a query, read into memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Object[]> rows;

    public DataSet(List<Object[]> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public void close() {
    }
}
