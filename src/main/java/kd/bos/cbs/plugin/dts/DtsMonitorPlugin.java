/*
 * Backs a monitoring form for real-time data sync, where each tab or toolbar button rebuilds one
 * entry grid. The grids show sync configuration rows with destination health, per-config sync
 * status, paged sync exceptions, sync logs, RabbitMQ queue statistics read from the management
 * REST API, and check and repair lists. Each create method fetches its grid's data entity, lets a
 * matching set method clear and refill the named collection, then returns the entity and refreshes
 * the view. A check fills the repair list with the rows that failed, so repair works on rows from
 * an earlier check. Checks and repairs run on a static pool while the form thread polls their
 * futures and writes results back by row index.
 */
package kd.bos.cbs.plugin.dts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.dts.common.ConfigPicker;
import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.cbs.plugin.dts.common.RabbitRestTool;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.syncconfig.DestinationRuleConfigHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 实时同步状态查看
 * </p>
 *
 */
public class DtsMonitorPlugin extends AbstractFormPlugin implements HyperLinkClickListener, DtsConstants,
        TabSelectListener, ItemClickListener, ClickListener {

    private static final Log logger =
            LogFactory.getLog(DtsMonitorPlugin.class);

    /**
     * Resource project name used as the first argument of every Resources.get and BosRes.get
     * lookup in this plugin.
     */
    private static final String PROJECT_NAME = "bos-cbs-plugin";

    /**
     * Static, so one pool serves every open monitor form. Check and repair tasks run here while
     * the calling form thread waits for them.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("DtsCheckAndRepairPool", 5, 32);

    /**
     * Page size for exception queries. setStatusException also divides MAX_SIZE by it to count the
     * extra pages to load.
     */
    private static final int QUERY_SIZE = 100;
    /**
     * Wires tab switches, hyperlink clicks on the status grid and item clicks on the listed
     * toolbars, so every key handled in itemClick has to come from one of these toolbars.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity_status_list");
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("entity_number","toolbarap_addr_status","toolbarap_MQ_INFO",
                "toolbarap_status_list","toolbarap_exc_info","toolbarap_check","toolbarap_repair","toolbarap_log_info");
    }


    /**
     * 按钮操作 
     * @param evt 事件
     */
    public void itemClick(ItemClickEvent evt) {
        // Refresh and search keys share one builder. The exception list always restarts at page 1
        // with QUERY_SIZE rows per page, and unknown keys do nothing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "reflush_addr_status":
                createConfigStatusList();
                break;
            case "reflush_mq_info":
                createMqInfo();
                break;
            case "reflush_status_list":
                createSyncStatusList();
                break;
            case "check_config":
                configCheck();
                break;
            case "reflush_exc_info":
            case "search_exc_info":
                createExceptionList(1,QUERY_SIZE);
                break;
            case "repair_config":
                repairConfig();
                break;
            case "flush_config":
                clearRepairList();
                break;
            case "reflush_log_info" :
            case "search_log_info" :
                createLogInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the log grid from the current log filters and pushes the rebuilt entity back to the
     * client.
     */
    private void createLogInfo() {
        final Control control = this.getView().getControl("entryentity_log_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setLogInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * The rows are cleared before the filters are checked. With no filter chosen the grid is left
     * empty and a tip is shown, while either filter alone is enough to run the query.
     */
    private void setLogInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(
                "entryentity_log_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        IDataModel model = this.getModel();
        String entityNumber = (String)model.getValue("combofield_log");
        String businessType  = (String)model.getValue("combofield_log_type");
        if(StringUtils.isEmpty(entityNumber) && StringUtils.isEmpty(businessType)){
            this.getView().showTipNotification(Resources.get(PROJECT_NAME, "DtsNoSelectSearchTerm", null));
            return;
        }
        // An empty or null result leaves the grid empty after the clear above.
        List<Map<String, String>> maps = DtsStatusQuery.get().querySyncLog(entityNumber,businessType);
        if (CollectionUtils.isEmpty(maps)){
            return;
        }
        for (Map<String, String> map :maps) {
            DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
            addRow.set("log_budinesstype", map.get("businesstype"));
            // from may yield null for a destination type it does not know, which is shown as an
            // empty name.
            DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(map.get("destination_type"));
            addRow.set("log_destinationtype", typeEnum != null ? typeEnum.getValue() : "");
            addRow.set("log_dts_count", map.get("dts_count"));
            addRow.set("log_dts_exception", map.get("dts_exception"));
            addRow.set("log_dts_logtype", map.get("dts_logtype"));
            addRow.set("log_dts_optype", map.get("dts_optype"));
            addRow.set("log_dts_timestap", map.get("dts_timestap"));
            // The status text is looked up as a resource keyed by the lower-cased status, and a
            // row with no status leaves the field unset.
            if(map.get("dts_status") != null){
                addRow.set("log_dts_status", Resources.get(PROJECT_NAME, map.get("dts_status").toLowerCase(), null));
            }
            rows.add(addRow);
        }
    }

    /**
     * Builds the form's first data entity from the address-status grid's entity type and fills it
     * with setAddrStatus, so that grid already has rows when the form opens.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        final Control control =this.getView().getControl("entryentity_addr_status");
        final DynamicObject dynamicObject = new DynamicObject(control.getModel().getDataEntityType());
        setAddrStatus(dynamicObject);
        e.setDataEntity(dynamicObject);
    }

    /**
     *执行修复动作
     */
    private void repairConfig() {
        // The sync-enabled check comes before any selection check, so a disabled account gets the
        // error even with no rows selected.
        if (!DtsAccountPower.isAccountDtsEnable()){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据同步未启用,修复失败。", "DtsUnableRepair", "bos-cbs-plugin"));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity_repair_list");
        int[] selectRows = entryGrid.getSelectRows();
        // Between one and five rows may be selected. This bounds the work submitted to the shared
        // pool per click.
        if (selectRows.length <= 0) {
            // 请选择一条记录。
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }else if(selectRows.length > 5){
            this.getView().showTipNotification(Resources.get(PROJECT_NAME, "DtsSelectMaxSizeTip", null));
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_repair_list");
        // Selected indexes are absolute grid indexes, while the collection holds only the loaded
        // page that starts at startIndex. For example, startIndex 100 and selected row 103 read
        // collection.get(3).
        int startIndex = collection.getStartRowIndex();
        IDataModel model = this.getModel();
        try {
            List<Future<Map<Integer, Map<String, Object>>>> futureList = new LinkedList<>();
            for (int dataIndex : selectRows) {
                DynamicObject dataEntity = collection.get(dataIndex - startIndex);
                // The rule config is resolved on the form thread, so each task captures only its
                // config and its row index.
                DestinationRuleConfig ruleConfig = getRuleConfigByRepair(dataEntity);
                futureList.add( pool.submit(() -> {
                    Map<Integer, Map<String, Object>> mp = new HashMap<>();
                    // No try block wraps this task, so an exception from checkAndRepair comes out
                    // of mapFuture.get() below as an ExecutionException and ends the whole repair
                    // through the outer catch.
                    mp.put(dataIndex,Checker.checkAndRepair(ruleConfig));
                    return mp;
                }));
            }
            // Polls until every future has been removed. A finished future is handled and removed
            // without advancing i, and an unfinished one advances i and sleeps 10 ms, so three
            // pending tasks cost about 30 ms per pass.
            while (futureList.size() > 0) {
                for (int i = 0; i < futureList.size(); ) {
                    Future<Map<Integer, Map<String, Object>>> mapFuture = futureList.get(i);
                    if (mapFuture.isDone() && !mapFuture.isCancelled()) {
                        Map<Integer, Map<String, Object>> mp = mapFuture.get();
                        mp.forEach((k, v) -> {
                            // Status "1" means the repair succeeded. Any other status shows the
                            // failure text followed by the task's msg, written to row k, the
                            // absolute index captured at submit time.
                            if (Objects.equals("1", v.get("status"))) {
                                model.setValue("repair_result", Resources.get(PROJECT_NAME, "DtsRepairSuccess", null), k);
                            }else {
                                model.setValue("repair_result", Resources.get(PROJECT_NAME, "DtsRepairFail", null) + v.get("msg"),
                                        k);
                            }
                        });
                        futureList.remove(i);
                    } else {
                        i++;
                        Thread.sleep(10);
                    }

                }
            }
        } catch (Exception e) {
            // The failure is logged and rethrown as a KDException, and results already written to
            // the grid stay there.
            logger.error("dts reparir error" + e.getMessage(),e);
            throw new KDException(BosErrorCode.bOS, new Object[] { e });
        }
    }

    /**
     *执行检测动作
     */
    private void configCheck() {
        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        int[] selectRows = entryGrid.getSelectRows();
        // The null check covers a grid that reports no selection array, and the five-row cap
        // matches repairConfig.
        if (selectRows == null || selectRows.length < 1) {
            // 请选择一条记录。
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }else if(selectRows.length > 5){
            this.getView().showTipNotification(Resources.get(PROJECT_NAME, "DtsSelectMaxSizeTip", null));
            return;
        }
        // The repair list is emptied first, so afterwards it holds only the failures of this
        // check.
        clearRepairList();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_check_list");
        int startIndex = collection.getStartRowIndex();
        try {
            List<Future<Map<Integer, Map<String, String>>>> futureList = new LinkedList<>();
            for (int dataIndex : selectRows) {
                DynamicObject dataEntity = collection.get(dataIndex - startIndex);
                DestinationRuleConfig ruleConfig = getRuleConfigByCheck(dataEntity);

                futureList.add( pool.submit(() -> {
                    Map<Integer, Map<String, String>> resultMap = new HashMap<>(1);
                    try {
                        // A failing check is turned into status "-1" with its stack trace as msg.
                        // This way one bad row still reports a result, and the other tasks and the
                        // polling loop carry on.
                        Map<String, String> check = Checker.check(ruleConfig);
                        resultMap.put(dataIndex, check);
                    } catch (Exception e1) {
                        logger.error("add check thread error: ",e1);
                        Map<String, String> check = new HashMap<>();
                        check.put("status", "-1");
                        check.put("msg", ExceptionLogger.getStack(e1));
                        resultMap.put(dataIndex, check);
                    }
                    return resultMap;
                }));
            }
            IDataModel model = this.getModel();
            while (futureList.size() > 0) {
                for (int i = 0; i < futureList.size(); ) {
                    Future<Map<Integer, Map<String, String>>> mapFuture = futureList.get(i);
                    if (mapFuture.isDone() && !mapFuture.isCancelled()) {
                        Map<Integer, Map<String, String>> mp = mapFuture.get();
                        mp.forEach((k, v) -> {
                            // Any status other than "1" marks the row "0" and copies it into the
                            // repair list. k minus startIndex maps the absolute index back to the
                            // loaded page, as in the submit loop.
                            if (!Objects.equals("1", v.get("status"))) {
                                model.setValue("check_result", "0", k);
                                addRepairInfo(collection.get(k - startIndex), v);
                            }else {
                                model.setValue("check_result", "1", k);
                            }
                        });
                        futureList.remove(i);
                    } else {
                        i++;
                        Thread.sleep(10);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("dts check error" + e.getMessage(),e);
            throw new KDException(BosErrorCode.bOS, new Object[] { e });
        }
    }
    /**
     * Copies the identifying fields of a failed check row into a new repair row, with the check
     * message as its first repair_result. getRuleConfigByRepair later reads these same repair
     * fields, so both field sets must be kept in step.
     */
    private void addRepairInfo(DynamicObject dynamicObject,Map<String, String> mp) {
        final Control control = this.getView().getControl("entryentity_repair_list");
        DynamicObject oldDyo = control.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = oldDyo.getDynamicObjectCollection("entryentity_repair_list");
        DynamicObject object=new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
        object.set("repair_business_name", dynamicObject.get("check_business_name"));
        object.set("repair_business_type", dynamicObject.get("check_business_type"));
        object.set("repair_entity_name", dynamicObject.get("check_entity_name"));
        object.set("repair_entity_number", dynamicObject.get("check_entity_number"));
        object.set("repair_region", dynamicObject.get("check_region"));
        object.set("repair_destination_name",dynamicObject.get("check_destination_name") );
        object.set("repair_destination_type", dynamicObject.get("check_destination_type"));
        object.set("repair_result",mp.get("msg"));
        dynamicObjectCollection.add(object);
        // Pushes the enlarged entity and refreshes only the repair grid, leaving the check grid's
        // current results on screen.
        control.getView().setReturnData(oldDyo);
        control.getView().updateView("entryentity_repair_list");
    }
    /**
     * Empties the repair grid. configCheck calls it before each run, and the flush_config button
     * calls it too.
     */
    private void clearRepairList(){
        final Control control = this.getView().getControl("entryentity_repair_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity_repair_list");
        dynamicObjectCollection.clear();
        control.getView().setReturnData(null);
        control.getView().updateView("entryentity_repair_list");
    }

    /**
     * 根据检测列表行数据获取destinationConfig实例对象
     */
    private DestinationRuleConfig getRuleConfigByCheck(DynamicObject dataEntity) {
        String entitynumber = dataEntity.getString("check_entity_number");
        String businesstype = dataEntity.getString("check_business_type");
        String regions = dataEntity.getString("check_region");
        String destinationtype = dataEntity.getString("check_destination_type");
        // The region passed here has had its commas removed by setCheckInfo, so the lookup sees
        // the same region text as the grid.
        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype,regions,destinationtype,entitynumber);
        return destinationConfig;
    }

    /**
     * 根据修复列表行数据获取destinationConfig实例对象
     */
    private DestinationRuleConfig getRuleConfigByRepair(DynamicObject dataEntity) {
        String entitynumber = dataEntity.getString("repair_entity_number");
        String businesstype = dataEntity.getString("repair_business_type");
        String regions = dataEntity.getString("repair_region");
        String destinationtype = dataEntity.getString("repair_destination_type");
        // The repair columns carry the same values that addRepairInfo copied from the check row,
        // so this yields the same config the check used.
        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype,regions,destinationtype,entitynumber);
        return destinationConfig;
    }

    /**
     * 生成检测修复列表信息
     */
    private void createCheckInfoList() {
        // Same build, return and refresh pattern as the other create methods, applied to the check
        // grid.
        final Control control = this.getView().getControl("entryentity_check_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setCheckInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }
    /**
     * 生成地址配置列表信息
     */
    private void createConfigStatusList() {
        final Control control = this.getView().getControl("entryentity_addr_status");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setAddrStatus(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * 生成MQ信息
     */
    private void createMqInfo() {
        final Control control = this.getView().getControl("entryentity_mq_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setMQInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * 生成状态列表信息
     */
    private void createSyncStatusList() {
        final Control control = this.getView().getControl("entryentity_status_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setStatusList(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * 生成异常信息列表
     */
    private void createExceptionList(int page,int size) {
        // Filters come from the exception tab's header fields. Entity, type or either date may be
        // null when not chosen, and they are passed on to the query as they are.
        final Control control = this.getView().getControl("entryentity_exc_list");
        IDataModel model = this.getModel();
        String entityNumber=(String)model.getValue("combofield_exc");
        String businessType=(String) model.getValue("combofield_exc_type");
        DateRangeEdit headFieldEdit = (DateRangeEdit) this.getView().getControl("exc_data_range");
        Date beginDate = (Date) this.getModel().getValue(headFieldEdit.getStartDateFieldKey());
        Date endDate = (Date) this.getModel().getValue(headFieldEdit.getEndDateFieldKey());
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setStatusException(dynamicObject, entityNumber, businessType, beginDate, endDate, page,size);
        // The combo items are rebuilt after each query, so newly configured entities and business
        // types appear on the next search.
        setComboValue();

        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Fills the exception tab's entity combo from the snapshot-config entity numbers, with each
     * number as both label and value. The business-type combo is filled with the keys of the
     * business-type map.
     */
    private void setComboValue() {
        // 实体下拉框
        ComboEdit numberCombo = (ComboEdit) this.getView().getControl("combofield_exc");
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        ArrayList<ComboItem> itemList = new ArrayList<ComboItem>(8);
        entityNumberSet.forEach( v -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });
        numberCombo.setComboItems(itemList);
        // 业务类型下拉框
        ComboEdit typeCombo = (ComboEdit) this.getView().getControl("combofield_exc_type");
        Map<String, String> mp = DtsBusinessTypeFactory.getAll();
        // With no business types registered, the type combo keeps whatever items it had, while the
        // entity combo is still refreshed.
        if (CollectionUtils.isEmpty(mp)) {
            return;
        }
        ArrayList<ComboItem> list=new ArrayList<>(5);
        mp.forEach( (k,v) -> list.add(new ComboItem(new LocaleString(k), k)));
        typeCombo.setComboItems(list);
    }

    /**
     * Same combo filling as setComboValue, aimed at the log tab's two combos.
     */
    private void setLogComboValue() {
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        ArrayList<ComboItem> itemList = new ArrayList<ComboItem>(8);
        entityNumberSet.forEach( v -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });
        ComboEdit logCombo = (ComboEdit) this.getView().getControl("combofield_log");
        logCombo.setComboItems(itemList);
        // 业务类型下拉框
        ComboEdit typeCombo = (ComboEdit) this.getView().getControl("combofield_log_type");
        Map<String, String> mp = DtsBusinessTypeFactory.getAll();
        if (CollectionUtils.isEmpty(mp)) {
            return;
        }
        ArrayList<ComboItem> list=new ArrayList<>(5);
        mp.forEach( (k,v) -> list.add(new ComboItem(new LocaleString(k), k)));
        typeCombo.setComboItems(list);
    }

    /**
     * Each tab rebuilds its grid when selected, so switching tabs also refreshes. The log tab only
     * fills its combos, and its query waits for the search button.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab_addr_status".equals(tabKey)) {
            createConfigStatusList();
        } else if ("tab_status_list".equals(tabKey)) {
            createSyncStatusList();
        } else if ("tab_mq_list".equals(tabKey)) {
            createMqInfo();
        } else if ("tab_exception".equals(tabKey)) {
            createExceptionList(1,QUERY_SIZE);
        } else if ("tab_check_repair".equals(tabKey)){
            createCheckInfoList();
        }else if("tab_log".equals(tabKey)){
            setLogComboValue();
        }
    }

    /**
     * Lists only enabled configurations whose destination type is fulltext, since only these are
     * offered for checking.
     */
    private void setCheckInfo(DynamicObject dataEntity) {

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(
                "entryentity_check_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // 查询全文检索的
        DB.query(DBRoute.basedata,
                "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion FROM T_DTS_DATASYNCCONFIG WHERE fenable='1' and fdestinationtype in ('fulltext') ", resultSet -> {
                    while (resultSet.next()) {
                        DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                        addRow.set("check_entity_number", resultSet.getString("fentitynumber"));
                        addRow.set("check_destination_type", resultSet.getString("fdestinationtype"));
                        // Both the code and the display name of the destination type are stored.
                        // The check code is what getRuleConfigByCheck reads back.
                        addRow.set("check_destination_name", DtsDestTypeEnum.from(resultSet.getString("fdestinationtype")).getValue());
                        addRow.set("check_business_type", resultSet.getString("fbusinesstype"));
                        // The business name column is filled with the raw business type code.
                        addRow.set("check_business_name", resultSet.getString("fbusinesstype"));
                        // Every comma is stripped from the stored region, so the grid and later
                        // config lookups use the comma-free form.
                        addRow.set("check_region", resultSet.getString("fregion").replaceAll(",",""));
                        addRow.set("check_entity_name", DtsUtils.getDisplayNameLocaleValue(addRow.getString("check_entity_number")));
                        rows.add(addRow);
                    }
                    return rows;
                });
    }

    /**
     * Lists every sync configuration, enabled or not, and probes each destination's availability
     * while building the rows.
     */
    private void setAddrStatus(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(
                "entryentity_addr_status");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        DB.query(DBRoute.basedata,
                "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion,fenable,fmappingrule FROM T_DTS_DATASYNCCONFIG",
                resultSet -> {
                    while (resultSet.next()) {
                        DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                        addRow.set("entitynumber", resultSet.getString("fentitynumber"));
                        addRow.set("mappingrule", resultSet.getString("fmappingrule"));
                        addRow.set("destinationtype", resultSet.getString("fdestinationtype"));
                        DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(resultSet.getString("fdestinationtype"));
                        addRow.set("destinationtype_name", typeEnum != null ? typeEnum.getValue() : "");
                        addRow.set("businesstype", resultSet.getString("fbusinesstype"));
                        addRow.set("businesstype_name", resultSet.getString("fbusinesstype"));
                        // Regions are comma-stripped here as in setCheckInfo, and the checker
                        // below reads this stripped value back from the row.
                        addRow.set("regions", resultSet.getString("fregion").replaceAll(",",""));
                        addRow.set("enable",
                                resultSet.getBoolean("fenable") ? ResManager.loadKDString("是", "DtsAddressEnable", "bos-cbs-plugin") : ResManager.loadKDString("否", "DtsAddressDisable", "bos-cbs-plugin"));
                        addRow.set("entityname", DtsUtils.getDisplayNameLocaleValue(addRow.getString("entitynumber")));
                        String region = addRow.getString("regions");
                        String desttype = resultSet.getString("fdestinationtype");
                        // The checker is chosen by destination type and region. An unavailable
                        // destination is marked abnormal, and the checker's last check info is
                        // kept as the description.
                        if(DestinationCheckerFactory.getChecker(desttype, region).isAvailable()) {
                            addRow.set("regionstatus", ResManager.loadKDString("正常", "DtsRegionStatusNormal", "bos-cbs-plugin"));
                        }else {
                            addRow.set("regionstatus", ResManager.loadKDString("异常", "DtsRegionStatusAbnormal", "bos-cbs-plugin"));
                            addRow.set("regionstatusdesc", DestinationCheckerFactory.getChecker(desttype, region).getLastCheckInfo());
                        }
                        rows.add(addRow);
                    }
                    return rows;
                });
    }

    /**
     * Fills the status grid from the status query, one row per configuration.
     */
    private void setStatusList(DynamicObject dataEntity) {
        List<Map<String, Object>> configStatusList = DtsStatusQuery.get().getConfigStatusList();
        // An empty result returns before the clear, so rows from the previous build stay on
        // screen.
        if (CollectionUtils.isEmpty(configStatusList)) {
            return;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_status_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // Same per-row isolation as setRows. A bad timestamp skips one row and leaves the rest; an
        // unknown destination type shows an empty name.
        for (Map<String, Object> mp : configStatusList) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("entity_number", mp.get("entity_number"));
                newRow.set("entity_name", DtsUtils.getDisplayNameLocaleValue(String.valueOf(mp.get("entity_number"))));
                newRow.set("destination_type", mp.get("destination_type"));
                DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(String.valueOf(mp.get("destination_type")));
                newRow.set("destination_type_name", typeEnum != null ? typeEnum.getValue() : "");
                newRow.set("region", mp.get("region"));
                // A timestamp that fails to parse throws here and drops the whole row through the
                // catch below.
                newRow.set("dts_timestap", DateUtil.utcDateToString(String.valueOf(mp.get("dts_timestap"))));
                newRow.set("business_type", mp.get("businesstype"));
                newRow.set("business_type_name", String.valueOf(mp.get("businesstype")));
                String dtsStatus = mp.get("dts_status") + "";
                if(kd.bos.dataentity.utils.StringUtils.isNotBlank(dtsStatus)) {
                    // The text is loaded with the raw status as the resource key. The Resources
                    // lookup under this project, by the same status key, supplies the default
                    // text.
                    newRow.set("dts_status_description", ResManager.loadKDString(Resources.get(PROJECT_NAME, String.valueOf(mp.get("dts_status")), null), String.valueOf(mp.get("dts_status")), PROJECT_NAME));
                }
                // Fixed link text for the TPS column. hyperLinkClick opens the TPS detail form
                // when it is clicked.
                newRow.set("dts_tps", ResManager.loadKDString("查看详情", "DtsLookDetail", "bos-cbs-plugin"));
                rows.add(newRow);
            } catch (Exception e) {
                logger.error("Unparseable date: ",e);
            }
        }
    }

    /**
     * Caps how many exception rows are loaded in total, read once at class load from
     * dts.monitor.query.size with 3000 as the default. A non-numeric value makes Integer.parseInt
     * throw during class initialisation.
     */
    private static final int MAX_SIZE=Integer.parseInt(System.getProperty("dts.monitor.query.size", "3000"));

    private void setStatusException(DynamicObject dataEntity, String entityNumber, String businessType,Date beginDate, Date endDate,int page,int size) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_exc_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // The paging argument is page minus one, which is 0 for the page-1 call, and the loop
        // below passes i*size. So, with page 1, the argument acts as a row offset.
        PageInfo<Map<String, String>> pageInfo = DtsStatusQuery.get()
                .queryStatusExceptionList(RequestContext.get().getAccountId(),entityNumber,businessType,beginDate,endDate,page-1,size);
        if (CollectionUtils.isEmpty(pageInfo.getList())){
            return;
        }
        setRows(rows, pageInfo.getList());
        long total=pageInfo.getTotal();
        int count=0;
        // Counts the extra pages after the first. With a total of 250 and size 100, count is 2, so
        // offsets 100 and 200 follow and all 250 rows load. With a total of 5000, count is
        // 3000/100-1=29, so offsets 100 to 2900 load 3000 rows and total is capped at 3000.
        if(total >= MAX_SIZE){
            count=MAX_SIZE/QUERY_SIZE-1;
            total=MAX_SIZE;
        }else {
            // When total is an exact multiple of size, such as 200, the last offset, 200, returns
            // no rows, and setRows adds nothing.
            count =(int)(total/size);
        }
        for (int i = 1; i <= count; i++) {
            pageInfo = DtsStatusQuery.get()
                    .queryStatusExceptionList(RequestContext.get().getAccountId(),entityNumber,businessType,beginDate,endDate,i*size,size);
            setRows(rows,pageInfo.getList());
        }
        // Sets the row count to the total, capped at MAX_SIZE, rather than to the number of rows
        // actually added.
        rows.setRowCount((int) total);
    }

    /**
     * Each row is built in its own try block. A timestamp that fails to parse drops only that row
     * and logs it; an unknown destination type shows an empty name.
     */
    private void setRows(DynamicObjectCollection rows, List<Map<String, String>> list){
        for (Map<String, String> mp : list) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("exc_entity_number", mp.get("entity_number"));
                newRow.set("exc_entity_name", DtsUtils.getDisplayNameLocaleValue(mp.get("entity_number")));
                DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(mp.get("destination_type"));
                // Holds the destination type's display name, not its code, with an empty name for
                // unknown types.
                newRow.set("exc_destination_type", typeEnum != null ? typeEnum.getValue() : "");
                newRow.set("exc_region", mp.get("region"));
                newRow.set("exc_dts_timestap", DateUtil.utcDateToString(mp.get("dts_timestap")));
                newRow.set("exc_businesstype", mp.get("businesstype"));
                newRow.set("dts_exception", mp.get("dts_exception"));
                rows.add(newRow);
            } catch (Exception e) {
                logger.error("Unparseable date: ",e);
            }
        }
    }

    /**
     * Reads the key fields of the clicked row from the status grid (the field names written by
     * setStatusList) and passes them as custom params to a modal detail form.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        String entityNumber = (String) this.getModel().getValue("entity_number", evt.getRowIndex());
        String destinationType = (String) this.getModel().getValue("destination_type", evt.getRowIndex());
        String region = (String) this.getModel().getValue("region", evt.getRowIndex());
        String businessType = (String) this.getModel().getValue("business_type", evt.getRowIndex());
        Map<String,Object> mp = new HashMap<>(6);
        mp.put("entity_number",entityNumber);
        mp.put("destination_type",destinationType);
        mp.put("region",region);
        mp.put("business_type",businessType);
        FormShowParameter showParameter = new FormShowParameter();

        // A click on the entity number opens the status detail form, and a click on the TPS column
        // opens the TPS detail form, with the same four params.
        if ("entity_number".equals(fieldName)) {
            showParameter.setCustomParams(mp);
            showParameter.setFormId("dts_status_detail");
        } else if ("dts_tps".equals(fieldName)) {
            // 查看详情

            showParameter.setFormId("dts_tps_detail");
            showParameter.setCustomParams(mp);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Lists each DTS queue with its vhost, consumers and message counts. Only RabbitMQ is served,
     * and the other broker type gets a tip instead.
     */
    private void setMQInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_mq_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // mq.server holds properties text, key=value lines, loaded here to read the broker type
        // and vhost.
        String property =System.getProperty("mq.server");
        Properties prop=new Properties();
        try(StringReader reader=new StringReader(property)) {
            prop.load(reader);
        }catch (IOException ioException){
            logger.error(ioException);
        }
        String type = prop.getProperty("type");
        if("rocketmq".equals(type)){
            // The rows were already cleared above, so the MQ grid stays empty after this tip.
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持RocketMQ", "DtsUnSupprot", "bos-cbs-plugin"));
            return;
        }
        String vhost = prop.getProperty("vhost");
        Set<String> queueSet = DtsMQueueDefManager.getCurrentDtsQueueNames();
        // Each queue costs one management API call through setQueuesConsumer, and the grid shows
        // the real queue name resolved under the dts prefix.
        for(String queueName : queueSet) {
            String realQueueName = QueueManager.getRealQueueName("dts", queueName);
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            newRow.set("queuename", realQueueName);
            newRow.set("vhost", vhost);
            setQueuesConsumer(newRow, vhost, realQueueName);
            rows.add(newRow);
        }
    }

    /**
     * Writes the consumer list and message counts of one queue into the row. An error response or
     * an empty consumer list shows the empty-text resource.
     */
    private void setQueuesConsumer(DynamicObject dynamicObject,String vhost,String name) {
        JSONObject result=getQueueConsume(vhost,name);
        if(result.containsKey("error") || result.getJSONArray("consumer_details").isEmpty()){
            dynamicObject.set("consumer", Resources.get(PROJECT_NAME, "DtsEmpty", null));
        }else {
            JSONArray itemsArray=result.getJSONArray("consumer_details");
            List<String> consumerList=new ArrayList<>(1);
            // Each consumer is shown as host:port@tag, taken from its channel details. Two
            // consumers give, for example, "hostA:40001@tagA,hostB:40002@tagB".
            for (Object obj:itemsArray) {
                JSONObject detail=(JSONObject) obj;
                String tag=detail.getString("consumer_tag");
                JSONObject channel=detail.getJSONObject("channel_details");
                String ip=channel.getString("peer_host");
                String port=channel.getString("peer_port");
                consumerList.add(ip+":"+port+"@"+tag);
            }
            dynamicObject.set("consumer",kd.bos.dataentity.utils.StringUtils.join(consumerList.toArray(),","));
        }
        // getIntValue gives 0 for a missing key, so an error response shows zero counts instead of
        // failing.
        dynamicObject.set("total",result.getIntValue("messages"));
        dynamicObject.set("ready",result.getIntValue("messages_ready"));
        dynamicObject.set("unacknowledged",result.getIntValue("messages_unacknowledged"));
    }

    private JSONObject getQueueConsume(String vhost,String queName) {
        // Path of the RabbitMQ management API for one queue, /api/queues/{vhost}/{name}. Both
        // parts are percent-encoded (the default vhost / goes in as %2F); a vhost setting already
        // written in that form goes in as given.
        Escaper escaper = UrlEscapers.urlPathSegmentEscaper();
        String apiUrl = "/api/queues" + "/" + (vhost == null || vhost.contains("%") ? vhost : escaper.escape(vhost)) + "/" + escaper.escape(queName);
       return getMqInfo(apiUrl);
    }

    /**
     * Calls the RabbitMQ management API with the host, credentials and web port from ConfigPicker
     * and parses the reply as a JSON object.
     */
    private JSONObject getMqInfo(String apiUrl) {
        ConfigPicker configPicker = new ConfigPicker();
        String host = configPicker.getHost();
        String user = configPicker.getUser();
        String pwd = configPicker.getPassword();
        // The web port is parsed as an int, so a non-numeric setting throws NumberFormatException
        // before any request is made.
        int webPort = Integer.parseInt(configPicker.getWebPort());
        String result;
        try {
            result = RabbitRestTool.getRestfulResult(host, webPort, apiUrl, user, pwd);
        } catch (Exception e) {
            // Any REST failure is wrapped as a KDException with the rabbitmq configuration error
            // code and the cause's message.
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { e.getMessage() });
        }
        return JSONObject.parseObject(result);
    }
}
