/*
 * Shows, for one sharded table, which cluster instances have or have not confirmed its read/write
 * mark. The config id, table name and entity number come from the form's custom parameters. The
 * rwmark of the loaded shard config is passed to DBTableRWNotifier. When not every instance has
 * confirmed, pending instances are listed with status error in red and notified ones with status
 * normal. When all have confirmed, the entry is left empty.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ShardingClusterEditPlugin extends AbstractFormPlugin implements Const {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (Objects.nonNull(customParams)) {
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
            // config must be present as a Long, because unboxing a null value throws
            // NullPointerException.
            long configId = (Long) customParams.get("config");
            String tableName = (String) customParams.get("tableName");
            String entityNumber = (String) customParams.get("entityNumber");
            DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(configId, "bos_cbs_shard_config");
            ZKWatichConfirmNotifier notifierTableRW = DBTableRWNotifier.confirmNotifierTableRW(entityNumber, tableName, configLoad.getString("rwmark"));
            if (!notifierTableRW.isConfirmAll()) {
                Set<String> tobeNotifier = notifierTableRW.getTobeNotifier();
                // Styles are collected only for pending rows, so only their status cells are
                // coloured red.
                List<CellStyle> cellStyles = new ArrayList<>(tobeNotifier.size());
                tobeNotifier.forEach(node -> {
                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("instance", node, rowIndex);
                    model.setValue("instance_status", "error", rowIndex);
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey("instance_status");
                    cellStyle.setRow(rowIndex);
                    cellStyle.setForeColor("#ff0000");
                    cellStyles.add(cellStyle);
                });
                // Confirmed instances are appended after the pending ones and keep the default
                // style.
                notifierTableRW.getHasNotifier().forEach(node -> {
                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("instance", node, rowIndex);
                    model.setValue("instance_status", "normal", rowIndex);
                });
                EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
                // Styles are applied after all rows are created, since each style refers to a row
                // index returned by createNewEntryRow.
                entryGrid.setCellStyle(cellStyles);
            }
        }
    }

}
