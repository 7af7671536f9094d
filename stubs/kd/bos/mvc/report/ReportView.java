// Stand-in for the platform: an open report, whose rows come from the query its metadata names.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The metadata's "query": {"route": ..., "sql": ..., "filter": {"filter item": "column"}, "order": ...}
 * gives the rows: the SQL's rows whose column equals the value of each filter item given, named by
 * their column labels. A filter item takes the value of the report's field of that name, else that of
 * the query param it was opened with. Each refresh, and the operation of type "refresh", runs it again.
 */
public class ReportView extends FormView implements IReportView {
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

    @Override
    public void load() {
        super.load();
        refresh();
    }

    public void refresh() {
        ReportQueryParam param = parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null
                ? ((ReportShowParameter) parameter).getQueryParam() : new ReportQueryParam();
        JSONObject query = meta.getMeta().getJSONObject("query");
        JSONObject filter = query.getJSONObject("filter");
        for (String item : filter.keySet()) {
            Object chosen = meta.getProperties().containsKey(item) ? model.getValue(item) : null;
            if (chosen != null && !chosen.toString().isEmpty()) {
                param.getFilter().addFilterItem(item, chosen);
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        queryParam = param;
        StringBuilder sql = new StringBuilder("select * from (").append(query.getString("sql")).append(") q where 1 = 1");
        List<Object> values = new ArrayList<>();
        for (String item : filter.keySet()) {
            Object value = param.getFilter().getValue(item);
            if (value != null && !value.toString().isEmpty()) {
                sql.append(" and q.").append(filter.getString(item)).append(" = ?");
                values.add(value);
            }
        }
        if (query.containsKey("order")) {
            sql.append(" order by ").append(query.getString("order"));
        }
        getReportList().setRows(DB.query(DBRoute.of(query.getString("route")), sql.toString(), values.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(meta);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    IDataEntityProperty p = meta.getProperties().get(rs.getMetaData().getColumnLabel(i));
                    Object v = rs.getObject(i);
                    row.set(p.getName(), v != null && p.getPropertyType() == String.class ? v.toString() : v);
                }
                rows.add(row);
            }
            return rows;
        }));
    }

    @Override
    protected OperationResult execute(FormOperate op, ListSelectedRowCollection selected) {
        if ("refresh".equals(op.getType())) {
            refresh();
        }
        return super.execute(op, selected);
    }
}
