// Stand-in for the platform: one page of a query and the count of all its rows.
package kd.bos.dts.log.query;

import java.util.List;

public class PageInfo<T> {
    private final List<T> list;
    private final long total;

    public PageInfo(List<T> list, long total) {
        this.list = list;
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }
}
