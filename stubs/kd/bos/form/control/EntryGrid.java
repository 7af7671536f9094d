// Stand-in for the platform: the grid of an entry, its listeners and selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        send("setCellStyle", cellStyles.toString());
    }

    public void fireRowClick(int row) {
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        hyperClickListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }
}
