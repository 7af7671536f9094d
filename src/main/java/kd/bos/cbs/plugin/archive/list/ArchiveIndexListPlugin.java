/*
 * Blocks deletion of archive index definitions whose bill already has an archive index table. For
 * a delete, each selected definition is loaded and its entity number is passed to
 * ArchiveBillConfigUtils.existsApkTable. The first definition that reports true shows a message
 * naming its entity and cancels the whole delete. Opening the form goes through the CBS_ARCHIVE
 * license check.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据归档索引定义列表
 *
 **/
public class ArchiveIndexListPlugin extends AbstractListPlugin implements ArchiveConstant {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");

    }

    /**
     * 单据已存在归档索引表时，禁止删除其索引定义
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The parent handler runs first, and this check is applied after it.
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final IFormView view = this.getView();

        if (Objects.equals("delete", formOperate.getOperateKey())) {
            final ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            // Rows are checked in selection order, and the scan stops at the first match, so later
            // blocked entities are not named.
            for (ListSelectedRow selectedRow : selectedRowList) {
                // This is one full load per selected row, and only entitynumber is read from it.
                DynamicObject curBill = BusinessDataServiceHelper.loadSingle(
                        selectedRow.getPrimaryKeyValue(), "bos_cbs_archi_index");
                final String entityNumber = curBill.getString("entitynumber");
                if (ArchiveBillConfigUtils.existsApkTable(entityNumber)) {
                    view.showMessage(ResManager.loadKDString("单据[%s]已存在归档索引表，不能删除。",
                            "ArchiveIndexListPlugin_0", "bos-cbs-plugin", entityNumber));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
}
