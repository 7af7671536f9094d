/*
 * Lets the user pick exactly one sharding strategy for an entity and hands its code and display
 * name back to the parent form. On new data, afterCreateNewData reads the custom parameter
 * shardEntityInfoMap. listStrategyFromFields then chooses a strategy set from the number and
 * property type of the sharding fields, and showSelectableStrategy rebuilds the card entry rows
 * for that set. Finally setSelectedStrategy ticks the previously chosen strategy.
 * showSelectableStrategy stores the row count in the page cache, and entryRowClick later reads it
 * back to keep the checkboxes mutually exclusive. The OK click checks that a single row is ticked,
 * returns it and closes the dialog.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class ShardingChooseStrategyEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener {

    private static final String btn_OK = "btnok";

    /**
     * Page cache key for the number of strategy rows. It is written by showSelectableStrategy and
     * read by clearOtherRowSelect, because the count must survive between requests.
     */
    private static String ENTRY_COUNT = "entryCount";

    /**
     * The type strings are matched by literal case labels in showSelectableStrategy, so renaming a
     * value here also requires changing the matching case label there.
     */
    public enum StrategyType {
        pk_type("pkType"), mod_type("modType"), date_type("dateType"), multi_type("multiType");
        private String type;

        StrategyType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(btn_OK);
        // A row-click listener on the card entry is what turns the strategybox checkboxes into a
        // single-choice selector.
        CardEntry eg = getControl("entryentity");
        eg.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        int row = evt.getRow();
        // Every row is cleared before the clicked row is ticked, so that at most one box stays
        // checked after a click.
        clearOtherRowSelect(model);
        model.setValue("strategybox", true, row);
    }

    /**
     * Requires showSelectableStrategy to have cached the row count first. A missing cache entry
     * makes Integer.parseInt throw NumberFormatException.
     */
    private void clearOtherRowSelect(IDataModel model) {
        String entryCountString = this.getPageCache().get(ENTRY_COUNT);
        int size = Integer.parseInt(entryCountString);
        for (int i = 0; i < size; i++) {
            model.setValue("strategybox", false, i);
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        Map<String, String> retData = new HashMap<String, String>();
        if (btn_OK.equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With no rows at all, validation is skipped and an empty map is returned to the
            // parent.
            if (entryEntity.size() > 0) {
                // Only ticked rows are collected. entryRowClick normally leaves at most one, but
                // setSelectedStrategy and manual edits set the box directly, so the count is
                // checked again below.
                List<DynamicObject> dynamicObjectList = entryEntity.stream().filter(dy -> {
                    return dy.getBoolean("strategybox");
                }).collect(Collectors.toList());
                // With zero ticked rows the user sees a message and the method returns, so the
                // dialog stays open. The same happens for more than one ticked row.
                if (dynamicObjectList.size() == 0) {
                    getView().showMessage(ResManager.loadKDString("请勾选一种策略", "ShardingChooseStrategyEditPlugin_0", "bos-cbs-plugin"));
                    return;
                } else {
                    if (dynamicObjectList.size() > 1) {
                        getView().showMessage(ResManager.loadKDString("只能选择一种策略", "ShardingChooseStrategyEditPlugin_1", "bos-cbs-plugin"));
                        return;
                    }
                }
                // On this freshly created map putIfAbsent behaves like put. The strategy entry
                // carries the code (for example HashModStrategy) and strategyzh_cn carries the
                // localized display text from strategyval.
                retData.putIfAbsent("strategy", dynamicObjectList.get(0).getString("strategy"));
                retData.putIfAbsent("strategyzh_cn", dynamicObjectList.get(0).getString("strategyval"));
            }
        }
        // The parent receives the map before the view is closed.
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The parameter is cast to a fastjson JSONObject and may be null; both helpers below check
        // for null before use.
        JSONObject shardEntityInfoMap = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        // The order matters: the rows must exist before setSelectedStrategy can search them for
        // the stored code.
        listStrategyFromFields(shardEntityInfoMap);
        setSelectedStrategy(shardEntityInfoMap);
    }

    private void setSelectedStrategy(JSONObject shardEntityInfoMap) {
        if (shardEntityInfoMap != null) {
            String strategy = shardEntityInfoMap.getString("strategy");
            // When no strategy was previously chosen, every row is left unticked.
            if (StringUtils.isEmpty(strategy)) {
                return;
            }
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // The first row whose code equals the stored strategy is ticked. If no row matches,
            // for example because the field type now offers a different set, nothing is ticked.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (entryEntity.get(i).getString("strategy").equals(strategy)) {
                    model.setValue("strategybox", true, i);
                    break;
                }
            }
        }
    }

    /**
     * Derives the set from shardingfields. A comma means several fields, giving the two-row multi
     * set. A single field is looked up by name in the entity properties and its type decides the
     * set. Example: "fdate,forgid" gives 2 rows, and a single DateTimeProp field gives 6 rows.
     */
    private void listStrategyFromFields(JSONObject shardEntityInfoMap) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (shardEntityInfoMap != null) {
            String shardFields = (String) shardEntityInfoMap.get("shardingfields");
            String formId = shardEntityInfoMap.getString("number");
            List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(formId, false);
            // Any comma, even one that produces an empty second name, takes the multi-field
            // branch.
            if (shardFields.contains(",")) {
                //多字段，展示策略含：映射；自定义
                showSelectableStrategy(model, view, StrategyType.multi_type.getType());
            } else {
                // Keeps the properties whose name equals the single sharding field.
                List<IDataEntityProperty> dpList = dps.stream().filter(dp -> {
                    return shardFields.equals(dp.getName());
                }).collect(Collectors.toList());
                // Optional.ofNullable on a non-null list just returns the list. get(0) throws
                // IndexOutOfBoundsException when no property matched the field name.
                IDataEntityProperty dp = Optional.ofNullable(dpList).get().get(0);
                if (dp instanceof DateTimeProp) {
                    //日期策略，展示策略含：按天；按月；按年；日期求模分片；映射；自定义
                    showSelectableStrategy(model, view, StrategyType.date_type.getType());
                } else if (dp instanceof PKFieldProp || dp instanceof LongProp || dp instanceof BasedataProp
                        || dp instanceof DecimalProp) {
                    //主键策略，展示策略含：ID时序；哈希取模；映射；自定义
                    if (dp instanceof BasedataProp) {
                        BasedataProp bp = (BasedataProp) dp;
                        // A base-data field qualifies for the primary key set only when its
                        // referenced id property has type name "long". Otherwise no set is shown,
                        // no rows are created and the cached count is not written.
                        if ("long".equals(bp.getRefIdProp().getPropertyType().getName())) {
                            showSelectableStrategy(model, view, StrategyType.pk_type.getType());
                        }
                    } else {
                        showSelectableStrategy(model, view, StrategyType.pk_type.getType());
                    }
                } else {
                    // Any other property type falls back to the three-row set of hash modulo,
                    // mapping and custom.
                    showSelectableStrategy(model, view, StrategyType.mod_type.getType());
                }
            }
        }
    }

    /**
     * Deletes the existing rows, caches the row count, batch-creates that many empty rows and
     * fills each index with one strategy. Each cached count must equal the number of fill calls in
     * its branch, because clearOtherRowSelect loops over exactly that many rows. An unmatched type
     * string leaves the entry empty and the cache unchanged.
     */
    private void showSelectableStrategy(IDataModel model, IFormView view, String type) {
        model.deleteEntryData("entryentity");
        CardEntry eg = view.getControl("entryentity");
        switch (type) {
            case "pkType":
                int pkSrgCount = 4;
                getPageCache().put(ENTRY_COUNT, pkSrgCount + "");
                model.batchCreateNewEntryRow("entryentity", pkSrgCount);
                showIDSequenceStrategy(model, 0);
                showHashModStrategy(model, 1);
                showMapStrategy(model, 2);
                showBaseCustomStrategy(model, 3);
                break;
            case "modType":
                int modSrgCount = 3;
                getPageCache().put(ENTRY_COUNT, modSrgCount + "");
                model.batchCreateNewEntryRow("entryentity", modSrgCount);
                showHashModStrategy(model, 0);
                showMapStrategy(model, 1);
                showBaseCustomStrategy(model, 2);
                break;
            case "dateType":
                int dateSrgCount = 6;
                getPageCache().put(ENTRY_COUNT, dateSrgCount + "");
                model.batchCreateNewEntryRow("entryentity", dateSrgCount);
                showDateDayStrategy(model, 0);
                showDateMonthStrategy(model, 1);
                showDateYearStrategy(model, 2);
                showDateModStrategy(model, 3);
                // Only in the date set is strategydetail3 made visible, and only for row 3, which
                // is the date modulo strategy filled just above.
                eg.setChildVisible(true, 3, "strategydetail3");
                showMapStrategy(model, 4);
                showBaseCustomStrategy(model, 5);
                break;
            case "multiType":
                int mtSrgCount = 2;
                getPageCache().put(ENTRY_COUNT, mtSrgCount + "");
                model.batchCreateNewEntryRow("entryentity", mtSrgCount);
                showMapStrategy(model, 0);
                showBaseCustomStrategy(model, 1);
                break;
        }
    }

    /**
     * Each show method fills one row. strategyval holds the localized name, strategy holds the
     * code returned by click and matched by setSelectedStrategy, and strategydetail1 to
     * strategydetail3 hold the rule text, an example source table and example sharded table names.
     */
    private void showDateDayStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "DateDayStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：分片属性值按yyMMdd格式化", "ShardingChooseStrategyEditPlugin_4", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表后：t_gl_voucher$200317、t_gl_voucher$200318、t_gl_voucher$200319...", "ShardingChooseStrategyEditPlugin_6", "bos-cbs-plugin"), inline);
    }

    private void showDateMonthStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "DateMonthStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：分片属性值按yyyyMM格式化", "ShardingChooseStrategyEditPlugin_8", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$202003、t_gl_voucher$202004、t_gl_voucher$202005...", "ShardingChooseStrategyEditPlugin_9", "bos-cbs-plugin"), inline);
    }

    private void showDateYearStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "DateYearStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：分片属性值按yyyy格式化", "ShardingChooseStrategyEditPlugin_11", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$2020、t_gl_voucher$2021、t_gl_voucher$2022...", "ShardingChooseStrategyEditPlugin_12", "bos-cbs-plugin"), inline);
    }

    private void showDateModStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "DateModStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：分片属性值格式化后取模", "ShardingChooseStrategyEditPlugin_14", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2...", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin"), inline);
    }

    private void showMapStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "MapStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：值映射，详细参见文档。", "ShardingChooseStrategyEditPlugin_27", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2...", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin"), inline);
    }

    private void showBaseCustomStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin"), inline);
        // The custom strategy's code is custom_strategy, and this exact string is what the parent
        // receives and what setSelectedStrategy compares against.
        model.setValue("strategy", "custom_strategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：自定义", "ShardingChooseStrategyEditPlugin_24", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$XXXX1、t_gl_voucher$XXXX2、t_gl_voucher$XXXX3...(XXXX表示自定义分片策略分片表后缀)", "ShardingChooseStrategyEditPlugin_25", "bos-cbs-plugin"), inline);
    }

    private void showHashModStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "HashModStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：主键值哈希取模", "ShardingChooseStrategyEditPlugin_22", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2...", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin"), inline);
    }

    /**
     * This row is offered only in the primary key set, and there it is always row 0.
     */
    private void showIDSequenceStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin"), inline);
        model.setValue("strategy", "IDSequenceStrategy", inline);
        model.setValue("strategydetail1", ResManager.loadKDString("分片规则：使用分布式ID生成的主键，值转化为时间", "ShardingChooseStrategyEditPlugin_20", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail2", ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin"), inline);
        model.setValue("strategydetail3", ResManager.loadKDString("分表名：t_gl_voucher$yyyy[MM][dd]、t_gl_voucher$yyyy[MM][dd]、t_gl_voucher$yyyy[MM][dd]...", "ShardingChooseStrategyEditPlugin_28", "bos-cbs-plugin"), inline);
    }
}
