// Stand-in for the platform: the example host.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/**
 * It opens a form by id the way the platform does and delivers the user's actions to it; main
 * opens the form named on the command line and prints what its view shows.
 */
public class ExampleHost {
    /** A list parameter for an entity with a list, a report parameter for a report, else a form parameter. */
    public static FormShowParameter parameter(String id) {
        if (EntityMetadataCache.getDataEntityType(id).getMeta().containsKey("list")) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(id);
            return p;
        }
        FormShowParameter p = "report".equals(EntityMetadataCache.getDataEntityType(id).getMeta().getString("type"))
                ? new ReportShowParameter() : new FormShowParameter();
        p.setFormId(id);
        return p;
    }

    /** Opens a form: initialize, registerListener, preOpenForm (a cancel ends here), then the data events. */
    public static FormView open(FormShowParameter p) {
        return open(p, null, true);
    }

    /** Opens a form as open does but fires no preOpenForm: tests of gated forms begin behind the gate. */
    public static FormView openBehindGate(FormShowParameter p) {
        return open(p, null, false);
    }

    private static FormView open(FormShowParameter p, FormView parent, boolean gate) {
        boolean isList = p instanceof ListShowParameter;
        MainEntityType meta = EntityMetadataCache.getDataEntityType(isList ? ((ListShowParameter) p).getBillFormId() : p.getFormId());
        FormView view = isList ? new ListView((ListShowParameter) p, meta)
                : "report".equals(meta.getMeta().getString("type")) ? new ReportView(p, meta) : new FormView(p, meta);
        JSONArray classes = meta.getMeta().getJSONArray(isList ? "listPlugins" : "plugins");
        for (Object cls : classes == null ? new JSONArray() : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        view.fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(view);
        view.fire(plugin -> plugin.registerListener(e));
        if (gate) {
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view);
            view.fire(plugin -> plugin.preOpenForm(pre));
            if (pre.isCancel()) {
                view.showMessage(pre.getCancelMessage());
                view.close();
                return view;
            }
        }
        view.setParent(parent);
        view.load();
        return view;
    }

    /** A form shown by a plug-in opens when it has metadata; one shown in a tab becomes its current tab. */
    public static void openShown(FormView parent, FormShowParameter p) {
        String id = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        if (id != null && EntityMetadataCache.exists(id)) {
            FormView child = open(p, parent, true);
            parent.getChildren().add(child);
            String target = p.getOpenStyle().getTargetKey();
            if (target != null) {
                ((Tab) parent.getControl(target)).fireTabSelected(child.getPageId());
            }
        }
    }

    /** The plug-in that showed a form hears that it closed, with the data it returned. */
    public static void closed(FormView parent, FormShowParameter p, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, p.getCloseCallBack().getActionId(), returnData);
        ((AbstractFormPlugin) p.getCloseCallBack().getPlugin()).closedCallBack(e);
    }

    /** The user closes the form last shown with this id, which returns the data given. */
    public static void closeShown(FormView parent, String formId, Object returnData) {
        List<FormShowParameter> shown = parent.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId())) {
                closed(parent, shown.get(i), returnData);
                return;
            }
        }
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        view.fire(p -> {
            if (p.listensTo(key)) {
                p.click(new EventObject(control));
            }
        });
    }

    /** A toolbar item click; an item bound to an operation ("items": {"item": "op"}) then runs it. */
    public static void itemClick(FormView view, String toolbar, String itemKey) {
        JSONObject items = view.getModel().getDataEntityType().getMeta().getJSONObject("items");
        String op = items == null ? null : items.getString(itemKey);
        Control source = view.getControl(toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, op);
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        view.fire(p -> {
            if (p.listensTo(toolbar) || p instanceof AbstractListPlugin) {
                listeners.add(p);
            }
        });
        listeners.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(p -> p.itemClick(new ItemClickEvent(source, itemKey, op)));
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    /** Runs an operation, on a list with the rows of these ids selected. */
    public static OperationResult operate(FormView view, String operateKey, Object... selectedPks) {
        if (view instanceof ListView) {
            ((ListView) view).getBillList().select(selectedPks);
        }
        return view.invokeOperation(operateKey);
    }

    public static void select(FormView view, Object... selectedPks) {
        ((ListView) view).getBillList().select(selectedPks);
    }

    /** Answers the confirm box last shown. */
    public static void confirm(FormView view, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, view.getConfirm().getCallBackId(), result);
        view.fire(p -> p.confirmCallBack(e));
    }

    /** A click on a hyperlink cell of a list, a report list or an entry grid. */
    public static void hyperLink(FormView view, String control, String fieldName, int row) {
        Control c = view.getControl(control);
        if (c instanceof BillList) {
            BillList list = (BillList) c;
            list.select(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue());
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, row));
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
        } else if (c instanceof ReportList) {
            ((ReportList) c).fireHyperLinkClick(fieldName, row);
        } else {
            ((EntryGrid) c).fireHyperLinkClick(fieldName, row);
        }
    }

    public static void rowClick(FormView view, String entry, int row) {
        view.getModel().setFocusRow(entry, row);
        ((EntryGrid) view.getControl(entry)).fireRowClick(row);
    }

    /** Selects rows of an entry grid, or of a report list (its client view state selRows). */
    public static void selectRows(FormView view, String control, int... rows) {
        if (view.getControl(control) instanceof ReportList) {
            Map<String, Object> state = new HashMap<>();
            state.put("selRows", new ArrayList<>(Arrays.stream(rows).boxed().toList()));
            view.getClientProxy().setViewState(control, state);
        } else {
            ((EntryGrid) view.getControl(control)).selectRows(rows);
        }
    }

    public static void tabSelect(FormView view, String tab, String tabKey) {
        ((Tab) view.getControl(tab)).fireTabSelected(tabKey);
    }

    public static void tabClose(FormView view, String tab, String... tabKeys) {
        ((Tab) view.getControl(tab)).fireTabClose(Arrays.asList(tabKeys));
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    /** Several base data rows picked at once in an entry field: one new row each, then their values. */
    public static void pick(FormView view, String entry, String field, Object... values) {
        int[] rows = view.getModel().batchCreateNewEntryRow(entry, values.length);
        for (int i = 0; i < values.length; i++) {
            view.getModel().setValue(field, values[i], rows[i]);
        }
    }

    public static void treeNodeClick(FormView view, String nodeId) {
        ((ListView) view).treeNodeClick(nodeId);
    }

    public static void treeToolbarClick(FormView view, String key) {
        EventObject e = new EventObject(view.getControl(key));
        view.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).treeToolbarClick(e);
            }
        });
    }

    public static String print(FormView view) {
        StringBuilder sb = new StringBuilder("== ").append(view.getEntityId()).append(" (").append(view.getPageId()).append(")\n");
        sb.append("data: ").append(view.getModel().getDataEntity()).append('\n');
        if (view instanceof ListView && ((ListView) view).getBillList().getRows() != null) {
            ((ListView) view).getBillList().getRows().forEach(r -> sb.append("row: ").append(r).append('\n'));
        }
        if (view instanceof ReportView) {
            ((ReportView) view).getReportList().getRows().forEach(r -> sb.append("row: ").append(r).append('\n'));
        }
        view.getClientProxy().getActions().forEach(a -> sb.append(a.get("a")).append(": ").append(a.get("p")).append('\n'));
        view.getChildren().forEach(c -> sb.append(print(c)));
        return sb.toString();
    }

    public static void main(String[] args) {
        System.out.print(print(open(parameter(args.length > 0 ? args[0] : "bos_cbs_archi_log"))));
    }
}
