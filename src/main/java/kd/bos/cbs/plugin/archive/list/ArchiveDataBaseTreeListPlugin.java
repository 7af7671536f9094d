/*
 * Tree list plugin for archive databases arranged under a group tree; it controls when new groups
 * and databases can be created and when deletes go ahead. The tree handlers enable the list's
 * tblnew item only while a leaf group other than the root is focused. The group toolbar refuses a
 * group deeper than three levels, and refuses any child of or delete on a preset group, before
 * passing the click to the base class. Deleting a database is refused when it already holds
 * archived data or is referenced by the clean form. Creating one is refused while archiving is
 * disabled, and the new-group button is disabled once the shown list has rows.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveDatabaseUtils;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归档库分组
 */
public class ArchiveDataBaseTreeListPlugin extends TemplateGroupBaseDataPlugin implements ArchiveConstant {

    /**
     * Key of the list toolbar item that is enabled only when a leaf group other than the root is
     * focused.
     */
    private static final String TBL_NEW = "tblnew";

    /**
     * Key of the tree toolbar button that adds a child group.
     */
    private static final String BTN_NEW = "btnnew";

    /**
     * 控制权限
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The focus node kept in the tree state decides the initial state of tblnew, before any
        // node is clicked.
        Map<String, Object> focusNode = treeListView.getTreeView().getTreeState().getFocusNode();
        TreeNode root = this.getTreeModel().getRoot();
        String rootId = root.getId();
        // No focus yet, a focused parent or the focused root all disable tblnew; isParent is read
        // as text, so a missing value counts as false.
        if (focusNode == null
                || Boolean.parseBoolean(String.valueOf(focusNode.get("isParent")))
                || rootId != null && rootId.equals(focusNode.get("id"))) {
            this.getView().setEnable(false, TBL_NEW);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Object source = e.getSource();
        Map<String, Object> focusNode;
        if (source instanceof TreeView) {
            // Click events may come from the tree view itself or from the tree list view, so the
            // focus node is read from whichever one raised the event.
            focusNode = ((TreeView) e.getSource()).getTreeState().getFocusNode();
        } else {
            focusNode = ((TreeListView) e.getSource()).getTreeView().getTreeState().getFocusNode();
        }
        // A node counts as a parent when it is flagged as one or when it carries a children entry,
        // even an empty one.
        boolean isParent = Boolean.parseBoolean(String.valueOf(focusNode.get("isParent")))
                || focusNode.get("children") != null;
        TreeNode root = this.getTreeModel().getRoot();
        String rootId = root.getId();
        if (isParent || rootId != null && rootId.equals(focusNode.get("id"))) {
            this.getView().setEnable(false, TBL_NEW);
        } else {
            this.getView().setEnable(true, TBL_NEW);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("归档库分组", "ArchiveDataBaseTreeListPlugin_0", "bos-cbs-plugin"));
        if (!AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
                    "ArchiveDataBaseTreeListPlugin_6",
                    "bos-cbs-plugin"));
        }
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        if (ctl.getKey().equals(BTN_NEW)) {
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // The size of the path returned for the current node is taken as its depth; above two,
            // the new child is refused with the three-level message.
            List<String> childPath = root.getChildPath(currentNodeId);
            if (childPath.size() > 2) {
                this.getView().showTipNotification(ResManager.loadKDString("归档库分组不能超过三级。",
                        "ArchiveDataBaseTreeListPlugin_1",
                        "bos-cbs-plugin"));
                return;
            }

            // The root is not a stored group, so it is skipped before a group rule record is
            // loaded.
            if (!Objects.equals(root.getId(), currentNodeId)) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId,
                        "bos_cbs_archi_group_rule");
                // Preset groups may not get children; returning skips the base handler, so nothing
                // is created.
                if (queryObj.getBoolean("preset")) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置分组不能添加子级分组。",
                            "ArchiveDataBaseTreeListPlugin_2",
                            "bos-cbs-plugin"));
                    return;
                }
            }
        } else if (ctl.getKey().equals("btndel")) {
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // The same root skip applies here; only stored groups are checked for the preset flag
            // before deletion.
            if (!Objects.equals(root.getId(), currentNodeId)) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId,
                        "bos_cbs_archi_group_rule");
                if (queryObj.getBoolean("preset")) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置分组不能删除。",
                            "ArchiveDataBaseTreeListPlugin_3",
                            "bos-cbs-plugin"));
                    return;
                }
            }
        }
        // This is reached only when no check refused the click, and it carries out the default add
        // or delete.
        super.treeToolbarClick(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Each selected database is checked in turn, and the first failing one cancels the whole
        // delete.
        if ("delete".equalsIgnoreCase(formOperate.getOperateKey())) {
            ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            for (ListSelectedRow selectedRow : selectedRowList) {
                Object pkValue = selectedRow.getPrimaryKeyValue();
                DynamicObject curBill = BusinessDataServiceHelper
                        .loadSingle(pkValue,
                                "bos_cbs_archi_database");
                String archiveRoute = curBill.getString("archiveroute");
                String number = curBill.getString("number");
                // The data check looks up the database's archive route; any archived data found
                // there blocks the delete.
                if (ArchiveDatabaseUtils.hasArchiveData(archiveRoute)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("%s已存在归档数据，不能删除。",
                            "ArchiveDataBaseTreeListPlugin_4",
                            "bos-cbs-plugin"), number));
                    args.setCancel(true);
                    return;
                }

                // References from the clean form also block the delete, with all messages joined
                // one per line.
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_database",
                        new Object[] {pkValue},
                        Collections.singletonList("bos_cbs_archi_clean"),
                        null);
                if (!CollectionUtils.isEmpty(errMsgList)) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("删除出错。",
                                    "ArchiveDataBaseTreeListPlugin_5",
                                    "bos-cbs-plugin"),
                                    String.join("\n", errMsgList),
                                    MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("new".equalsIgnoreCase(formOperate.getOperateKey())) {
            // New databases cannot be created while archiving is disabled; this warning repeats
            // the one from initializeTree and also cancels the operation.
            if (!AccountEnable.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",
                        "ArchiveDataBaseTreeListPlugin_6",
                        "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The new-group button is reset to enabled on each bind and then disabled when the bound
        // list has rows, so groups can be added only while the shown list is empty.
        this.getView().setEnable(true, BTN_NEW);
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            Collection<ListSelectedRow> rows = billList.getCurrentListAllRowCollection();
            if (rows != null && !rows.isEmpty()) {
                this.getView().setEnable(false, BTN_NEW);
            }
        }
        // The base bind runs after the button state has been set.
        super.afterBindData(e);
    }
}
