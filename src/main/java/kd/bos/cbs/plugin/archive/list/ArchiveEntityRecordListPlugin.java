/*
 * Runs the ledger of archived bill entities. It opens related views from hyperlinks, and for the
 * column_sync operation it adds columns that a bill's original tables have but its archive tables
 * lack. The column sync reads the selected ledger row's entity number, archive route and storage
 * type. It resolves the source route from the entity metadata and the archive route from the
 * logical archive route, then checks the main table and walks entry and multi-select basedata
 * tables recursively. Added column names are collected and reported in one success notification,
 * while an SQL or IO error shows an error dialog instead. Opening goes through the CBS_ARCHIVE
 * license check.
 */
package kd.bos.cbs.plugin.archive.list;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 已归档单据台账插件
 */
public class ArchiveEntityRecordListPlugin extends AbstractListPlugin implements ArchiveConstant {

    static {
        // Both types are looked up by name when the class loads. traverseAndSyncColumn uses them
        // to skip link entries and to detect multi-select basedata properties. On
        // ClassNotFoundException the trace is printed and the field keeps its null default.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    Logger log = LoggerFactory.getLogger(ArchiveEntityRecordListPlugin.class);
    private static Class<?> linkEntryType;
    private static Class<?> mulBasedataPropType;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This is only a tip; the list still opens when archiving is off.
        if (!AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
        }
    }

    /**
     * 超链接点击事件（已归档原单）
     */
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        String fieldName = hyperLinkClickArgs.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Clicking the archive count opens the bos_cbs_archi_reverse form in a new main tab. It
        // passes the ledger row id, the entity number, the entity's source route key and the
        // stored archive route as custom parameters for that form.
        if ("archivecount".equals(fieldName)) {
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
                        "entitynumber,archiveroute",
                        new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                String archiveRoute = dynamicObject.getString("archiveroute");
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

                FormShowParameter fps = new FormShowParameter();
                fps.setFormId("bos_cbs_archi_reverse");
                // The tab caption is the entity's display name, not the ledger row's text.
                fps.setCaption(dataEntityType.getDisplayName().toString());
                fps.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> customParams = fps.getCustomParams();
                customParams.put("id", primaryKeyValue);
                customParams.put("entityNumber", entityNumber);
                customParams.put("route", dataEntityType.getDBRouteKey());
                customParams.put("archiveRoute", archiveRoute);
                this.getView().showForm(fps);
            }

        } else if ("entitynumber_name".equals(fieldName)) {
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
                        "entitynumber,archiveroute",
                        new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(entityNumber);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(lsp);
            }

        }
        // This is cancelled for every field, including the two handled above, so the list's
        // default hyperlink action is suppressed.
        hyperLinkClickArgs.setCancel(true);
    }

    /**
     * Handles column_sync before the operation proceeds. An empty storage type, or any type other
     * than db, shows a tip and returns. Those returns, like the error path, skip
     * super.beforeDoOperation and leave args uncancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Column sync needs a current row; without one the operation goes on with nothing synced.
        if ("column_sync".equals(operateKey) && Objects.nonNull(currentSelectedRowInfo)) {
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
                    "entitynumber,archiveroute,database_type",
                    new QFilter("id", "=", primaryKeyValue).toArray());
            String dataBaseType = dynamicObject.getString("database_type");
            if (StringUtils.isEmpty(dataBaseType)) {
                this.getView().showTipNotification(ResManager.loadKDString("归档库类型为空，不能更新字段结构。", "ArchiveConfigEditPlugin_28", "bos-cbs-plugin"));
                return;
            } else if (!("db".equals(dataBaseType))) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持对非数据库类型的表进行更新。", "ArchiveConfigEditPlugin_29", "bos-cbs-plugin"));
                return;
            }
            String entityNumber = dynamicObject.getString("entitynumber");
            IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
            // dbRoute is where the original tables live, and it is taken from the entity's route
            // key.
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            String archiveRouteStr = dynamicObject.getString("archiveroute");
            LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteStr);
            String logicSuffix = logicArchiveRoute.getLogicSuffix();
            String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
            // When the logical route points at the current archive, the archive tables sit beside
            // the originals in dbRoute and differ only by the suffix. Otherwise they are looked up
            // in the route named by the real archive key.
            DBRoute archiveRoute = logicArchiveRoute.isCurrentArchive() ? dbRoute : DBRoute.of(realArchiveKey);
            ArrayList<String> updatedFields = new ArrayList<>();
            StringBuilder checkResult = new StringBuilder(ResManager.loadKDString("字段更新成功。", "ArchiveConfigEditPlugin_30", "bos-cbs-plugin"));
            try {
                // The main table is checked first, and then the recursive walk covers its entry
                // tables. Every step appends to the same updatedFields list.
                checkColumnSame(dt, logicSuffix, dbRoute, archiveRoute, updatedFields);
                traverseAndSyncColumn(dt, dbRoute, archiveRoute, logicSuffix, updatedFields);
                // If no columns were added, the message is only the success text. If columns f1
                // and f2 were added, the JSON list of both names is appended after the field-list
                // label.
                if (!updatedFields.isEmpty()) {
                    String updatedFieldDetailMsg = ResManager.loadKDString("更新的字段。", "ArchiveConfigEditPlugin_31", "bos-cbs-plugin");
                    checkResult.append(String.format(", %s: %s", updatedFieldDetailMsg, JSONUtils.toString(updatedFields)));
                }
            } catch (SQLException | IOException e) {
                e.printStackTrace();
                this.getView().showErrMessage(ResManager.loadKDString("更新字段失败，column_sync error.", "ArchiveConfigEditPlugin_32", "bos-cbs-plugin"), e.getMessage());
                return;
            }
            this.getView().showSuccessNotification(checkResult.toString());
        }
        super.beforeDoOperation(args);
    }

    /**
     * Walks the collection properties of dt depth-first. An entry type with a non-blank alias that
     * is not a link entry gets its own table checked and is then walked for nested entries. A
     * multi-select basedata property with a non-blank alias gets its table checked but is not
     * walked further.
     */
    private void traverseAndSyncColumn(IDataEntityType dt, DBRoute dbRoute, DBRoute archiveRoute, String logicSuffix, List<String> updatedFields) throws SQLException, IOException {
        for (IDataEntityProperty dp : dt.getProperties()) {

            // entryEntity, entity entry
            if (dp instanceof ICollectionProperty) {
                IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                if (IEntryType.class.isAssignableFrom(itemDT.getClass())) {
                    if (Objects.nonNull(itemDT.getAlias()) && itemDT.getAlias().trim().length() > 0) {
                        Class<?> cls = itemDT.getClass();
                        // Link entries are skipped entirely, including any collections nested
                        // inside them.
                        if (!linkEntryType.isAssignableFrom(cls)) {
                            checkColumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
                            traverseAndSyncColumn(itemDT, dbRoute, archiveRoute, logicSuffix, updatedFields);
                        }
                    }
                }
                // mulbasedata entry
                if (mulBasedataPropType.isAssignableFrom(dp.getClass())) {
                    if (Objects.nonNull(itemDT.getAlias()) && itemDT.getAlias().trim().length() > 0) {
                        checkColumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
                    }
                }
            }
        }
    }

    /**
     * Adds to the archive copy of dt's table each column that findLackedColumn reports as lacking
     * when the original and archive column lists are compared, and records each added name. The
     * archive table name is the alias plus logicSuffix, so alias T and suffix S compare table TS
     * in archiveRoute with table T in route. Only additions are made, and columns that exist only
     * in the archive table are left alone.
     */
    private void checkColumnSame(IDataEntityType dt, String logicSuffix, DBRoute route,
                                 DBRoute archiveRoute, List<String> updatedField) throws SQLException, IOException {
        String oriTable = dt.getAlias();
        String logicTable = oriTable + logicSuffix;
        boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
        // If the archive table has not been created yet, nothing is synced and nothing is
        // recorded.
        if (!logicTableExist) {
            return;
        }

        List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);

        List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);

        List<Column> lackedColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        if (lackedColumns.size() > 0) {
            for (Column column : lackedColumns) {
                TableManager.get().addColumn(archiveRoute, logicTable, column);
            }
        }
        // Names are recorded only after all additions succeed, so an exception from addColumn
        // leaves this table's names out of the report.
        lackedColumns.forEach(item -> updatedField.add(item.getColumnName()));
    }
}
