// Stand-in for the platform: the grid of a report and the rows its query gave.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        send("setRows", rows.size() + " rows");
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        hyperClickListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }

    public class ReportModel {
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }
    }
}
