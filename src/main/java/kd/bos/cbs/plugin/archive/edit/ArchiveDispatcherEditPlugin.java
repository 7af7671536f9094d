/*
 * Edit form for an archive schedule record. A new record gets a global id, and its number is built
 * from that id's creation time. The cron expression comes from a modal cycle form and is checked
 * before the save toolbar click goes ahead. Entry rows are guarded against duplicate archive
 * configs twice: while configs are picked, through page-cache keys that span one batch of row
 * changes, and on save, against the configs of every other stored schedule. Enable and disable are
 * gated on the archive account switch and the record's state, and every finished operation writes
 * an operation log.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.util.DateUtil;

import org.quartz.CronExpression;

/**
 * @Description 归档调度编辑插件
 */
public class ArchiveDispatcherEditPlugin extends AbstractFormPlugin implements ArchiveConstant {
    /**
     * The number is this prefix followed by the id's creation time in this pattern, down to
     * milliseconds.
     */
    private static final String PREFIX = "AD-";
    private static final String NUMBER_PATTERN = "yyyyMMdd-HHmmssSSS";

    /**
     * 是否存在相同的数据归档配置
     */
    private static final String EXIST_SAME_CONFIG = "existSameConfig";
    /**
     * 记录添加数据归档配置前的数据行数
     */
    private static final String ROW_COUNT = "rowCount";
    /**
     * 记录数据归档配置插入的数据中最小的行号
     */
    private static final String MIN_ROW_INDEX = "minRowIndex";

    @Override
    public void registerListener(EventObject e) {
        // The toolbar listener drives beforeItemClick, and the cronexpr listener drives click,
        // which opens the cycle form.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("cronexpr");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // The id is generated here rather than at save so the number can derive from it.
        // ID.getCreateTime reads the time the id was generated.
        long id = DB.genGlobalLongId();
        String number = PREFIX + DateUtil.getDateFormat(NUMBER_PATTERN).format(ID.getCreateTime(id));
        model.setValue("id", id);
        model.setValue("number", number);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The check runs on the toolbar click, before the save operation starts, so cancelling the
        // event stops the save entirely.
        if ("bar_save".equals(itemKey)) {
            // 校验cron表达式
            IDataModel model = this.getModel();
            String cronExpr = (String) model.getValue("cronexpr");
            boolean validExpression = CronExpression.isValidExpression(cronExpr);
            if (!validExpression) {
                this.getView().showTipNotification(ResManager.loadKDString("计时表达式格式不正确。", "ArchiveDispatcherEditPlugin_0", "bos-cbs-plugin"));
                evt.setCancel(true);
            }

        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Picking several configs at once fills several rows, and each row fires its own change.
        // The page cache ties those changes into one batch.
        if ("config".equals(propertyName)) {

            IPageCache pageCache = this.getPageCache();
            IDataModel model = this.getModel();
            // Only the first entry of the change set is read, so each event is handled as a change
            // to a single row.
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // 记录新增前的数据条数
            String minRowIndexCache = pageCache.get(MIN_ROW_INDEX);
            // The first change of a batch records its row as the lowest inserted row. Later
            // changes in the same batch keep that value.
            if (StringUtils.isEmpty(minRowIndexCache)) {
                String rowIndexStr = String.valueOf(rowIndex);
                pageCache.put(MIN_ROW_INDEX, rowIndexStr);
                minRowIndexCache = rowIndexStr;
            }
            int rowCount = model.getEntryRowCount("entryentity");
            String rowCountCache = pageCache.get(ROW_COUNT);
            // The row count taken at the first change includes every row of the batch, because the
            // rows exist before their values are set.
            if (StringUtils.isEmpty(rowCountCache)) {
                String rowCountStr = String.valueOf(rowCount);
                pageCache.put(ROW_COUNT, rowCountStr);
                rowCountCache = rowCountStr;
            }

            // 验证插入的数据中是否存在同一个归档配置
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            DynamicObject archiveConfig = (DynamicObject) dataEntity.get(propertyName);
            // A cleared config is never compared. hasSameConfig only looks at rows above this one.
            if (archiveConfig != null && this.hasSameConfig(rowIndex)) {
                pageCache.put(EXIST_SAME_CONFIG, "true");
            }

            int fromRowCountCache = Integer.parseInt(rowCountCache);
            // Example: two existing rows and three picked configs give rows 2, 3 and 4. The count
            // is 5, so the batch ends at row 4 and, on a duplicate, rows 4, 3 and 2 are deleted.
            // A change of one row followed by a row that already holds a config is a batch of its own.
            if (rowIndex == fromRowCountCache - 1
                    || (rowIndex + 1 < rowCount && model.getValue(propertyName, rowIndex + 1) != null)) {
                String existConfig = pageCache.get(EXIST_SAME_CONFIG);
                if (existConfig != null && Boolean.parseBoolean(existConfig)) {
                    int fromMinRowIndexCache = Integer.parseInt(minRowIndexCache);
                    // Rows are deleted from the highest index down, so each deletion leaves the
                    // indices of the rows still to delete unchanged.
                    for (int i = rowIndex; i >= fromMinRowIndexCache ; i--) {
                        model.deleteEntryRow("entryentity", i);
                    }
                    this.getView().showMessage(ResManager.loadKDString("存在相同配置,请重新选择。", "ArchiveDispatcherEditPlugin_1", "bos-cbs-plugin"));
                }
                // All three keys are reset whether or not a duplicate was found, so the next pick
                // starts a fresh batch.
                pageCache.put(EXIST_SAME_CONFIG, Boolean.FALSE.toString());
                pageCache.put(ROW_COUNT, "");
                pageCache.put(MIN_ROW_INDEX, "");
            }


        }

    }

    /**
     * 先判断是否存在相同配置
     *
     * @param rowIndex 待判断行
     * @return true/false
     */
    private boolean hasSameConfig(int rowIndex) {
        // The caller only passes rows whose config is set. Configs are matched by masterid, not by
        // primary key, and the boxed Long values are compared by value through compareTo.
        IDataModel model = getModel();
        DynamicObject dyObj = (DynamicObject) model.getValue("config", rowIndex);
        Long configId = (Long) dyObj.get("masterid");
        DynamicObject configBefore;
        for (int i = 0; i < rowIndex; i++) {
            configBefore = (DynamicObject) model.getValue("config", i);
            // A row whose config is still empty holds no config to compare.
            if (configBefore == null) {
                continue;
            }
            Long configBeforeId = (Long) configBefore.get("masterid");
            if ((configBeforeId.compareTo(configId) == 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(final EventObject evt) {

        final Control ctl = (Control) evt.getSource();
        final String key = ctl.getKey();

        if ("cronexpr".equals(key)) {
            // 弹出计时表单
            IDataModel model = this.getModel();
            Date startTime = (Date) model.getValue("starttime");
            // The cycle form is seeded with the start time, so it is not opened until one is set.
            if (Objects.isNull(startTime)) {
               this.getView().showMessage(ResManager.loadKDString("请先设置执行时间。", "ArchiveDispatcherEditPlugin_7", "bos-cbs-plugin"));
               return;
            }
            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
            String startTimeFormat = sdf.format(startTime);
            // cycleinfo holds the JSON the cycle form returned last time, so reopening the form
            // can restore its previous state.
            String cycleinfo = (String) model.getValue("cycleinfo");
            Map<String, String> paramMap = new HashMap<>(4);
            paramMap.put("starttime", startTimeFormat);
            paramMap.put("cycleinfo", cycleinfo);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_archi_cycle");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getCustomParams().put("paramMap", paramMap);
            // The action id here must match the one tested in closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, "CYCLE_FORM_CALL_BACK"));
            this.getView().showForm(fsp);

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        String retData = (String) closedCallBackEvent.getReturnData();
        // Null return data means the cycle form closed without returning anything, and the fields
        // are left as they were.
        if (retData == null) {
            return;
        }
        if ("CYCLE_FORM_CALL_BACK".equals(actionId)) {
            // From the returned JSON, "plan" becomes the cron expression and "txtdesc" becomes the
            // description. The whole string is kept as cycleinfo for the next reopen.
            JSONObject jsonObject = JSON.parseObject(retData);
            model.setValue("cronexpr", jsonObject.get("plan"));
            model.setValue("description", jsonObject.get("txtdesc"));
            model.setValue("cycleinfo", retData);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        final IFormView view = this.getView();
        if ("save".equals(operateKey)) {

            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            Date startTime = (Date) model.getValue("starttime");
            Date endTime = (Date) model.getValue("endtime");
            // The check applies only when both times are set. Equal times pass because after is
            // strict.
            if (startTime != null && endTime != null && startTime.after(endTime)) {
                view.showMessage(ResManager.loadKDString("执行时间不能晚于失效时间。"
                        , "ArchiveDispatcherEditPlugin_8","bos-cbs-plugin"));
                e.setCancel(true);
                return ;
            }

            if (!entryEntity.isEmpty()) {
                // Maps each picked config's pk to its number. A config used in two rows collapses
                // to one key.
                Map<Object, String> pkAndNumberMap = new HashMap<>(entryEntity.size());

                // 判断数据条目是否存在重复数据归档配置
                for (DynamicObject entry : entryEntity) {
                    DynamicObject config = entry.getDynamicObject("config");
                    // A single empty row cancels the whole save.
                    if (config == null) {
                        view.showErrorNotification(ResManager.loadKDString("归档规则不能为空。"
                                , "ArchiveDispatcherEditPlugin_2", "bos-cbs-plugin"));
                        e.setCancel(true);
                        return;
                    }
                    pkAndNumberMap.put(config.getPkValue(), config.getString("number"));
                }

                Object pkValue = model.getDataEntity().getPkValue();
                // The current record is excluded so its own stored rows never count as conflicts.
                QFilter qFilter = new QFilter("id", "!=", pkValue);

                // Only the entry config field of each other schedule is loaded. Its primary keys
                // are gathered into loadEntryPkSet.
                DynamicObject[] load = BusinessDataServiceHelper.load(model.getDataEntityType().getName(),
                        "entryentity.config", qFilter.toArray());
                Set<Object> loadEntryPkSet = new HashSet<>(load.length * 2);

                for (DynamicObject dynamicObject : load) {
                    DynamicObjectCollection entryLoad = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryLoad) {
                        loadEntryPkSet.add(object.getDynamicObject("config").getPkValue());
                    }
                }

                List<Object> containPk = new ArrayList<>();
                // Example: picked configs with numbers A and B both used by another schedule
                // produce the message text "A,B". Their order follows HashMap iteration.
                pkAndNumberMap.forEach((k, v) -> {
                    if (loadEntryPkSet.contains(k)) {
                        containPk.add(k);
                    }
                });

                if (!containPk.isEmpty()) {
                    StringBuilder tips = new StringBuilder(50 * containPk.size());
                    for (int i = 0; i < containPk.size(); i++) {
                        if (i > 0) {
                            tips.append(',');
                        }
                        tips.append(pkAndNumberMap.get(containPk.get(i)));
                    }
                    view.showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("%s已被其他调度调用，请重新配置。"
                                            , "ArchiveDispatcherEditPlugin_3", "bos-cbs-plugin")
                                    , tips));
                    e.setCancel(true);
                }

            }

        } else if ("enable".equals(operateKey)) {

            // Enable requires the account switch and valid time order, and the record must already
            // be stored, checked by primary key in bos_cbs_archi_schedule.
            if (!validateArchiveEnable(e)) {
                return;
            }
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (startTime != null && endTime != null && startTime.after(endTime)) {
                view.showMessage(ResManager.loadKDString("执行时间不能晚于失效时间。"
                        , "ArchiveDispatcherEditPlugin_8","bos-cbs-plugin"));
                e.setCancel(true);
                return ;
            }

            if (!ORM.create().exists("bos_cbs_archi_schedule", getModel().getDataEntity().getPkValue())) {
                view.showTipNotification(ResManager.loadKDString("请先保存数据。"
                        , "ArchiveDispatcherEditPlugin_4", "bos-cbs-plugin"));
                e.setCancel(true);
            }
        } else if ("disable".equals(operateKey)) {
            if (!validateArchiveEnable(e)) {
                return;
            }
            // 调度任务未结束不允许停用
            long id = (long) getModel().getDataEntity().getPkValue();
            boolean end = ArchiveManager.get().checkScheduleEnd(id);
            if (!end) {
                view.showTipNotification(ResManager.loadKDString("调度任务正在运行，不允许操作。"
                        , "ArchiveDispatcherEditPlugin_14", "bos-cbs-plugin"));
                e.setCancel(true);
            }

        }
    }

    /**
     * 判断归档是否可用
     */

    private boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
        // On failure this method both shows the tip and cancels the event. Callers only need to
        // return.
        if (!AccountEnable.isAccountEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先开启数据归档配置。"
                    , "ArchiveDispatcherEditPlugin_6", "bos-cbs-plugin"));
            e.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 处理归档日志记录
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after every operation. The description always starts with the schedule number.
        IDataModel model = this.getModel();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 记录详细信息
        StringBuilder opDesc = new StringBuilder(512);
        opDesc.append("ArchiveScheduleNumber:").append(model.getValue("number"));

        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // For save, one line is added per entry: the config number, a tab, and the name of its
            // group, which is left blank when the config has no group.
            opDesc.append("\nEntryEntity:\nArchiveConfig:\tArchivePlan:");
            entryEntity.forEach(dynamicObject -> {
                opDesc.append('\n');
                DynamicObject archiveConfig = dynamicObject.getDynamicObject("config");
                opDesc.append(archiveConfig.get("number"));
                opDesc.append("\t");
                DynamicObject plan = archiveConfig.getDynamicObject("group");
                if (plan != null) {
                    opDesc.append(plan.getString("name"));
                }
            });
        }

        ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, this.getModel().getDataEntityType().getName(),
                this.getModel().getDataEntityType().getDisplayName().getLocaleValue(), opDesc.toString(), this.getView(), false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭表单时是否有修改数据标记
        this.getModel().setDataChanged(false);
    }
}
