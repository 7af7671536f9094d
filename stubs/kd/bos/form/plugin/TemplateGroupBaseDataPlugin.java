// Stand-in for the platform: a list of base data grouped by a tree of group rows.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The list entity's metadata names the group entity and field ("tree": {"group": ..., "field":
 * ...}).
 */
public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = ((IListView) view).getTreeListView();
    }

    private JSONObject tree() {
        return getModel().getDataEntityType().getMeta().getJSONObject("list").getJSONObject("tree");
    }

    @Override
    public void initializeTree(EventObject e) {
        Map<String, TreeNode> nodes = new HashMap<>();
        DynamicObject[] groups = ORM.create().load(tree().getString("group"), null, null);
        for (DynamicObject g : groups) {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(g.getPkValue()));
            node.setText(g.getString("name"));
            node.setChildren(new ArrayList<>());
            nodes.put(node.getId(), node);
        }
        TreeNode root = getTreeModel().getRoot();
        root.setChildren(new ArrayList<>());
        for (DynamicObject g : groups) {
            DynamicObject parent = g.getDynamicObject("parent");
            TreeNode node = nodes.get(String.valueOf(g.getPkValue()));
            TreeNode parentNode = parent == null ? root : nodes.getOrDefault(String.valueOf(parent.getPkValue()), root);
            node.setParentid(parentNode.getId());
            parentNode.getChildren().add(node);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        if (!Objects.equals(getTreeModel().getRoot().getId(), e.getNodeId())) {
            e.addQFilter(new QFilter(tree().getString("field"), "=", Long.valueOf(e.getNodeId().toString())));
        }
    }

    /** btnnew opens a new group under the current node, btndel deletes the current group. */
    @Override
    public void treeToolbarClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        String current = (String) getTreeModel().getCurrentNodeId();
        if ("btnnew".equals(key)) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(tree().getString("group"));
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParam("parent", current);
            getView().showForm(p);
        } else if ("btndel".equals(key) && !Objects.equals(getTreeModel().getRoot().getId(), current)) {
            ORM orm = ORM.create();
            orm.delete(orm.getDataEntityType(tree().getString("group")), new Object[]{Long.valueOf(current)});
            initializeTree(e);
            treeListView.refreshTreeView();
        }
    }
}
