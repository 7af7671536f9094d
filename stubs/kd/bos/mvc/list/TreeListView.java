// Stand-in for the platform: the tree beside a tree list: its control and model.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;

public class TreeListView implements ITreeListView {
    private final TreeView treeView;
    private final TreeModel treeModel = new TreeModel();

    public TreeListView(TreeView treeView) {
        this.treeView = treeView;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void refreshTreeView() {
        treeView.getView().updateView(treeView.getKey());
    }
}
