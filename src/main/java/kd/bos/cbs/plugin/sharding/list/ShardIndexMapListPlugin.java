/*
 * Fills the entryentity grid with the shard map for one table, fetched by calling
 * getShardingMapTables on the endpoint named by the ip custom parameter and passing the table
 * custom parameter. The grid is rebuilt from scratch on each new-data event and lists rows in
 * ascending shard number.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.xdb.mservice.ShardingMetadataServiceImpl;

/**
 * 分表索引映射表列表界面.
 */
public class ShardIndexMapListPlugin extends AbstractFormPlugin implements Const {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Clears existing rows first so the grid shows only the freshly fetched map.
        model.deleteEntryData("entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String ip = (String)formShowParameter.getCustomParam("ip");
        String table=(String)formShowParameter.getCustomParam("table");
        ConcurrentMap<String, Long> globalIndexMap = (ConcurrentMap<String, Long>)EndPointDispatchServiceHelper.invoke(ip, ShardingMetadataServiceImpl.class.getName(), "getShardingMapTables", table);
        this.populateEntryData(globalIndexMap, model, table);
    }
    private void populateEntryData(Map<String, Long> globalIndexMap, IDataModel model, String table) {
        List<Map.Entry<String, Long>> entryList = new ArrayList<>(globalIndexMap.entrySet());
        // Sorts by the Long value, the shard suffix, so rows appear in shard order; List.sort is
        // stable, so entries with equal values keep the map's iteration order.
        entryList.sort(Comparator.comparingLong(Map.Entry::getValue));
        for (Map.Entry<String, Long> entry : entryList) {
            String key = entry.getKey();
            Long value = entry.getValue();
            int rowIndex = model.createNewEntryRow("entryentity");
            // The shard table name is the table plus $ plus the value, e.g. table t_x with value 3
            // gives t_x$3.
            model.setValue("table_name", table+"$"+value, rowIndex);
            model.setValue("mapper", key, rowIndex);
        }
    }

}
