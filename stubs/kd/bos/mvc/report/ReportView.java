// Stand-in for the platform: an open report. The rows of its query are input the host gives it.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private List<DynamicObject> queryRows = new ArrayList<>();
    private ReportQueryParam queryParam;

    public ReportView(FormShowParameter parameter, MainEntityType meta) {
        super(parameter, meta);
        getClientProxy().setViewState("reportlistap", new java.util.HashMap<String, Object>());
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    @Override
    protected Control createControl(String key) {
        if (!"reportlistap".equals(key)) {
            return super.createControl(key);
        }
        ReportList list = new ReportList();
        list.setKey(key);
        list.setView(this);
        return list;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The rows the report's query gives, shown on the next refresh. */
    public void setQueryRows(List<DynamicObject> rows) {
        this.queryRows = rows;
    }

    @Override
    public void load() {
        super.load();
        refresh();
    }

    public void refresh() {
        ReportQueryParam param = parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null
                ? ((ReportShowParameter) parameter).getQueryParam() : new ReportQueryParam();
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        queryParam = param;
        getReportList().setRows(queryRows);
    }
}
