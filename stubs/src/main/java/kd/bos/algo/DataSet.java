// Stand-in for the platform's data set: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return row::get;
    }

    /** the rows not read yet, as column maps */
    public List<Map<String, Object>> remainingRows() {
        List<Map<String, Object>> rest = new ArrayList<>();
        rows.forEachRemaining(rest::add);
        return rest;
    }

    @Override
    public void close() {
    }
}
