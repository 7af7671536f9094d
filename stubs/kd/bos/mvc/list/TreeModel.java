// Stand-in for the platform: the tree of a tree list, under a root with id "0".
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {
    private final TreeNode root = new TreeNode();
    private Object currentNodeId;

    public TreeModel() {
        root.setId("0");
        root.setChildren(new ArrayList<>());
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** The host's tree always shows its root. */
    public void setRootVisable(boolean visible) {
    }
}
