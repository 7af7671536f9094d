// Stand-in for the platform: a node of a tree with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null || nodeId.equals(id)) {
            return nodeId == null ? null : this;
        }
        for (TreeNode child : children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids from a child of this node down to the node given; empty for this node or an unknown one. */
    public List<String> getChildPath(String nodeId) {
        List<String> path = new ArrayList<>();
        for (TreeNode child : children == null ? new ArrayList<TreeNode>() : children) {
            if (child.getTreeNode(nodeId) != null) {
                path.add(child.getId());
                path.addAll(child.getChildPath(nodeId));
            }
        }
        return path;
    }

    @Override
    public String toString() {
        return text + "[" + id + "]" + (children == null || children.isEmpty() ? "" : children.toString());
    }
}
