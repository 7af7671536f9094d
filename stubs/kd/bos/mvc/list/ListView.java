// Stand-in for the platform: an open list: its columns, data provider, rows, selection and, for a tree list ("list": {"tree": ...} in the metadata), the tree beside it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    /** The host shows one page; it holds every row a list of these forms has. */
    private static final int PAGE_SIZE = 10000;
    private final TreeListView treeListView;
    private final List<QFilter> treeFilters = new ArrayList<>();
    private ListDataProvider provider;
    private ListOperationColumnDesc operationColumn;

    public ListView(ListShowParameter parameter, MainEntityType meta) {
        super(parameter, meta);
        treeListView = list().containsKey("tree") ? new TreeListView(getControl("treeview")) : null;
    }

    private JSONObject list() {
        JSONObject list = meta.getMeta().getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    protected Control createControl(String key) {
        Control c = "billlistap".equals(key) ? new BillList() : "treeview".equals(key) ? new TreeView() : super.createControl(key);
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    /** Columns and data provider, the model, the tree, then the rows and afterBindData. */
    @Override
    public void load() {
        List<String> fields = list().getJSONArray("fields") == null ? new ArrayList<>() : list().getJSONArray("fields").toJavaList(String.class);
        List<IListColumn> columns = new ArrayList<>();
        fields.forEach(f -> columns.add(new ListColumn(f)));
        if (list().containsKey("opcol")) {
            columns.add(new ListOperationColumn(list().getJSONArray("opcol").toJavaList(String.class)));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        columnArgs.getListColumns().stream().filter(c -> c instanceof ListOperationColumn).findFirst()
                .ifPresent(c -> operationColumn = ((ListOperationColumn) c).createDesc());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        List<ListField> listFields = new ArrayList<>();
        for (String f : fields) {
            ListField lf = new ListField();
            lf.setKey(f);
            listFields.add(lf);
        }
        provider.setListFields(listFields);
        EventObject e = new EventObject(this);
        fire(p -> p.createNewData(new kd.bos.entity.datamodel.events.BizDataEventArgs()));
        fire(p -> p.afterCreateNewData(e));
        if (treeListView != null) {
            fireTree(p -> p.initTreeToolbar(e));
            fireTree(p -> p.initializeTree(e));
            TreeNode root = treeListView.getTreeModel().getRoot();
            RefreshNodeEvent refresh = new RefreshNodeEvent(treeListView.getTreeView(), root.getId());
            fireTree(p -> p.refreshNode(refresh));
            if (refresh.getChildNodes() != null) {
                root.setChildren(refresh.getChildNodes());
            }
            treeListView.getTreeModel().setCurrentNodeId(root.getId());
        }
        bindData();
    }

    /** Queries the rows through the data provider, shows them and fires afterBindData. */
    public void bindData() {
        SetFilterEvent filterEvent = new SetFilterEvent();
        fireList(p -> p.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(treeFilters);
        provider.init(meta, filters, filterEvent.getOrderBy());
        BillList billList = getBillList();
        billList.setRows(provider.getData(0, PAGE_SIZE), provider.getRealCount(), operationColumn);
        EventObject e = new EventObject(billList);
        fire(p -> p.afterBindData(e));
    }

    /** Focuses a tree node, lets the plug-ins build its filter and shows its rows. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = treeListView.getTreeModel().getRoot().getTreeNode(nodeId);
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", nodeId);
        focus.put("text", node == null ? null : node.getText());
        focus.put("isParent", node != null && node.getChildren() != null && !node.getChildren().isEmpty());
        treeListView.getTreeView().getTreeState().setFocusNode(focus);
        fireTree(p -> p.treeNodeClick(new TreeNodeEvent(treeListView.getTreeView(), nodeId)));
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(treeListView.getTreeView(), nodeId);
        fireTree(p -> p.buildTreeListFilter(filterEvent));
        treeFilters.clear();
        treeFilters.addAll(filterEvent.getQFilters());
        bindData();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getBillList().getSelectedRows());
        return rows;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        String type = new FormOperate(operateKey, meta).getType();
        if (result != null && ("delete".equals(type) || "enable".equals(type) || "disable".equals(type))) {
            bindData();
        }
        return result;
    }

    @Override
    protected OperationResult execute(FormOperate op, ListSelectedRowCollection selected) {
        if ("refresh".equals(op.getType())) {
            bindData();
        } else if ("new".equals(op.getType())) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(meta.getName());
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(p);
        }
        List<Object> pks = new ArrayList<>(List.of(selected.getPrimaryKeyValues()));
        return op.execute(pks, null);
    }
}
