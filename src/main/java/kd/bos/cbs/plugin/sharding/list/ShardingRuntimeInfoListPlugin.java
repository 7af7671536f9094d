/*
 * Drives a tree-plus-list view of sharding runtime state: the tree lists cluster nodes read from
 * ZooKeeper, and the list shows sharded-table runtime config fetched from the selected node for
 * the entity passed in the "number" custom parameter. Choosing a tree node turns its id, which is
 * the node IP, into an "ip" QFilter in buildTreeListFilter. MyListDataProvider reads that IP back
 * from its filters, calls the node's metadata service and pages the result in memory. The page
 * cache carries the IP and the total row count between getData and getRealCount. Row ids are built
 * as "ip:table", and getCurrentRowData splits them again to open the index-map form for the chosen
 * row.
 */
package kd.bos.cbs.plugin.sharding.list;

import com.google.common.base.Splitter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.NodeInfo;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.instance.Instance;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.ShardingMetadataServiceImpl;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * @Description：分片运行时信息列表插件
 */
public class ShardingRuntimeInfoListPlugin extends StandardTreeListPlugin implements Const {

    /**
     * Used only to log a warning when the remote metadata call to a node fails.
     */
    private static final Log logger = LogFactory.getLog(ShardingRuntimeInfoListPlugin.class);

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 设置树型工具栏不可见
        getView().setVisible(false, "flexpanel_treebtn");
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // The root is shown; its id is what refreshNode, buildNodeQFilter and itemClick compare
        // against to tell it apart from node entries.
        getTreeModel().setRootVisable(true);
        TreeNode root = getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("节点信息", "ShardingRuntimeInfoListPlugin_0", "bos-cbs-plugin"));
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        // Only the root gets children, and every other id gets null, so the tree is two levels
        // deep: the root, then one entry per cluster node.
        if (StringUtils.equals(currNodeId, root.getId())) {
            e.setChildNodes(loadTreeNodes());
        } else {
            e.setChildNodes(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // viewmap opens the index-map form modally with the current row's IP and table, then
        // cancels the operation so nothing further runs for it.
        if (Objects.equals(operate.getOperateKey(), "viewmap")) {
            CurrentRowData currentRowData = this.getCurrentRowData();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_indexmap");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("ip", currentRowData.getIp());
            fsp.setCustomParam("table", currentRowData.getTable());
            this.getView().showForm(fsp);
            args.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.addPackageDataListener(packageDataEvent -> {
            DynamicObject rowData = packageDataEvent.getRowData();
            Object type = rowData.get("type");
            if (packageDataEvent.getSource() instanceof ListOperationColumnDesc && "listoperationcolumnap".equalsIgnoreCase(((ListOperationColumnDesc)packageDataEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List)packageDataEvent.getFormatValue();

                for (OperationColItem operationColItem : operationColItems) {
                    // Rows whose type is not the string "0" have their viewmap button hidden and
                    // locked; type comes from table2TypeMap in the data provider.
                    if ("viewmap".equalsIgnoreCase(operationColItem.getOperationKey()) && !Objects.equals(type, "0")) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String strategy = (String)this.getView().getFormShowParameter().getCustomParam("strategy");
        // For any strategy other than MapStrategy, including a missing parameter, the columns
        // whose class is exactly ListOperationColumn are dropped, so viewmap is offered only for
        // map-strategy entities.
        if ("MapStrategy".equalsIgnoreCase(strategy)) {
            return;
        }

        List<IListColumn> columnList = args.getListColumns().stream().filter((column) -> {
            return column.getClass() != ListOperationColumn.class;
        }).collect(Collectors.toList());
        args.setListColumns(columnList);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String nodeId = (String) e.getNodeId();
        // For the root, buildNodeQFilter gives null and no ip condition is built, so the provider
        // returns an empty page; any other node id becomes an ip equality filter.
        QFilter filter = this.buildNodeQFilter(nodeId);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The custom provider builds rows from the remote node's runtime config instead of a plain
        // database query.
        args.setListDataProvider(new MyListDataProvider());
    }

    private CurrentRowData getCurrentRowData() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String primaryKeyValue = (String) currentSelectedRowInfo.getPrimaryKeyValue();
        // The key has the form ip:table as built in getDynamicObjectCollection; "host1:t_bill"
        // splits into ip "host1" and table "t_bill".
        List<String> primaryKeyValueList = Splitter.on(":").splitToList(primaryKeyValue);
        return new CurrentRowData(primaryKeyValueList.get(0), primaryKeyValueList.get(1));
    }

    private List<TreeNode> loadTreeNodes() {
        List<TreeNode> treeNodes = new ArrayList<>(50);
        List<NodeInfo> nodeInfoList = this.getAllNodeInfoFromZk();

        for (NodeInfo nodeInfo : nodeInfoList) {
            TreeNode treeNode = new TreeNode();
            // The IP serves as the node id, so the same value becomes the ip filter when this node
            // is selected.
            treeNode.setId(nodeInfo.getIp());
            treeNode.setText(String.format("%s[%s]", nodeInfo.getInstanceId(), nodeInfo.getIp()));
            treeNode.setParentid("0");
            treeNodes.add(treeNode);
        }

        return treeNodes;
    }

    private List<NodeInfo> getAllNodeInfoFromZk() {
        String ZK_URL = System.getProperty("configUrl");
        try {
            // The ZooKeeper address comes from the configUrl system property; each child under
            // this cluster's runtime/monitor/nodes path holds one node's data as UTF-8 JSON.
            String path = ZKFactory.getZkRootPath(ZK_URL) + Instance.getClusterName() + "/runtime/monitor/nodes";
            CuratorFramework client = ZKFactory.getZKClient(ZK_URL);
            List<String> nodeList = client.getChildren().forPath(path);
            List<NodeInfo> nodeInfoList = new ArrayList<>(50);

            for (String node : nodeList) {
                byte[] bytes = client.getData().forPath(path + "/" + node);
                String nodeData = new String(bytes, StandardCharsets.UTF_8);
                NodeInfo nodeInfo = JSONUtils.cast(nodeData, NodeInfo.class, true);
                nodeInfoList.add(nodeInfo);
            }

            return nodeInfoList;
        } catch (Exception e) {
            // Any failure, such as a missing path or bad JSON, is rethrown wrapped, so the tree
            // gets no nodes at all rather than a partial list.
            throw ExceptionUtil.wrap(e);
        }
    }

    private QFilter buildNodeQFilter(String nodeId) {
        TreeNode root = getTreeModel().getRoot();
        if (!Objects.equals(root.getId(), nodeId)) {
            return new QFilter("ip", "=", nodeId);
        } else {
            return null;
        }
    }

    /**
     * Holds the ip and table parts of the current row's key for the viewmap form parameters.
     */
    private static class CurrentRowData {
        private final String ip;
        private final String table;

        public CurrentRowData(String ip, String table) {
            this.ip = ip;
            this.table = table;
        }

        public String getIp() {
            return this.ip;
        }

        public String getTable() {
            return this.table;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("refreshNode".equalsIgnoreCase(evt.getOperationKey())) {
            ITreeModel treeModel = this.getTreeModel();
            TreeNode root = treeModel.getRoot();
            // The node list is reloaded from ZooKeeper into the root's children only when the
            // current node is not the root; the tree is redrawn in both cases.
            if (!Objects.equals(root.getId(), treeModel.getCurrentNodeId())) {
                root.setChildren(this.loadTreeNodes());
            }
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        treeListView.refreshTreeView();
        // The same "number" parameter fills both the number and entitynumber fields, next to the
        // strategy label passed in strategyzh_cn.
        String number =  (String)this.getView().getFormShowParameter().getCustomParam("number");
        String strategyZh =  (String)this.getView().getFormShowParameter().getCustomParam("strategyzh_cn");
        this.getModel().setValue("number", number);
        this.getModel().setValue("entitynumber", number);
        this.getModel().setValue("strategyzh_cn", strategyZh);
    }

    class MyListDataProvider extends ListDataProvider {
        public DynamicObjectCollection getData(int start, int limit) {
            super.getData(start, limit);
            String ip = this.getIp();
            // An empty IP means the root or nothing is selected: the count is set to 0 and an
            // empty collection of the list's return type is returned.
            if (StringUtils.isEmpty(ip)) {
                getPageCache().put("realCount", "0");
                return new DynamicObjectCollection(this.getQueryBuilder().getReturnEntityType(), null);
            } else {
                getPageCache().put("ip", ip);
                List<ShardRuntimeConfigEntity> runtimeConfigEntities = this.getShardRuntimeConfigEntities(ip);
                // The full count is stored before paging, so getRealCount reports every matching
                // table, not just the current page.
                getPageCache().put("realCount", runtimeConfigEntities.size() + "");
                DynamicObjectCollection col = this.getDynamicObjectCollection(start, limit, runtimeConfigEntities);
                this.getQueryResult().setCollection(col);
                return col;
            }
        }

        public int getRealCount() {
            // Depends on getData having stored realCount in the page cache first; otherwise it
            // would parse a null value.
            return Integer.parseInt(getPageCache().get("realCount"));
        }

        private DynamicObjectCollection getDynamicObjectCollection(int start, int limit, List<ShardRuntimeConfigEntity> runtimeConfigEntities) {
            super.getData(start, limit);
            DynamicObjectCollection col = new DynamicObjectCollection(this.getQueryBuilder().getReturnEntityType(), null);
            int dataCount = start;

            // Copies entities from index start up to start+limit, clipped to the list size; with
            // 45 entities, start 20 and limit 20 give indices 20 to 39, and start 40 gives 40 to
            // 44, which is 5 rows.
            while(dataCount < start + limit && dataCount < runtimeConfigEntities.size()) {
                ShardRuntimeConfigEntity entity = runtimeConfigEntities.get(dataCount);
                DynamicObject obj = col.addNew();
                String ip = getPageCache().get("ip");
                // The id joins the IP and the table name with ":" so getCurrentRowData can split
                // it back.
                obj.set("id", ip + ":" + entity.getTable());
                obj.set("table", entity.getTable());
                obj.set("type", entity.getType());
                obj.set("shardfields", entity.getShardFields());
                obj.set("level", entity.getLevel());
                // The boolean exists flag is stored as "1" or "0".
                obj.set("exists", entity.isExists() ? "1" : "0");
                ++dataCount;
            }

            return col;
        }

        private List<ShardRuntimeConfigEntity> getShardRuntimeConfigEntities(String ip) {
            try {
                ShardConfigLoader shardConfigLoader = (ShardConfigLoader)Class.forName(ShardConfigLoaderImpl.class.getName()).newInstance();
                String entityNumber =  (String)getView().getFormShowParameter().getCustomParam("number");
                List<ShardRuntimeConfigEntity> runtimeConfigEntities = new ArrayList<>(100);
                // The sharding configs are loaded for the entity number passed to the form; with
                // none, an empty list comes back and no remote call is made.
                Set<ShardingConfig> bosShardingConfigSet = shardConfigLoader.load(entityNumber);
                if (CollectionUtils.isEmpty(bosShardingConfigSet)) {
                    return runtimeConfigEntities;
                }
                Map<String, String> table2TypeMap = this.getTable2TypeMap(bosShardingConfigSet);
                // Only tables named in the sharding configs are asked for, and each returned
                // entity then gets its type by table name; a table missing from the map gets a
                // null type.
                runtimeConfigEntities = this.getRuntimeConfigEntities(ip, new ArrayList<>(table2TypeMap.keySet()));
                runtimeConfigEntities.forEach((entity) -> {
                    entity.setType(table2TypeMap.get(entity.getTable()));
                });
                // Entities are sorted by their natural ordering, so every getData call pages over
                // the same order.
                Collections.sort(runtimeConfigEntities);
                return runtimeConfigEntities;
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }

        private Map<String, String> getTable2TypeMap(Set<ShardingConfig> bosShardingConfigSet) {
            // Maps each config's table to its type; Collectors.toMap throws IllegalStateException
            // if two configs share a table name.
            return bosShardingConfigSet.stream().collect(Collectors.toMap(ShardingConfig::getTable, XDBStatisticsHelper::getTypeFromConfig));
        }

        private String getIp() {
            QFilter ipQFilter = this.getIpQFilter();
            // The filter value is the selected node's IP; with no ip filter present, an empty
            // string comes back.
            return Objects.nonNull(ipQFilter) ? (String)ipQFilter.getValue() : "";
        }

        private QFilter getIpQFilter() {
            return this.getQFilters().stream().filter((qFilter) -> {
                return "ip".equals(qFilter.getProperty());
            }).findFirst().orElse(null);
        }

        private List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(String ip, List<String> tableList) {
            List<ShardRuntimeConfigEntity> runtimeConfigEntities = new ArrayList<>(16);
            try {
                // The call is dispatched to the node at this IP and runs getRuntimeConfigEntities
                // there with the table list; on any exception a warning is logged and the empty
                // list is returned, so an unreachable node shows no rows instead of an error.
                runtimeConfigEntities = (List)EndPointDispatchServiceHelper.invoke(ip, ShardingMetadataServiceImpl.class.getName(), "getRuntimeConfigEntities", tableList);
            } catch (Exception e) {
                logger.warn("获取运行时分片配置信息出现异常，errMsg: {}, ip: {}, tableList: {}", e.getMessage(), ip, String.join(",", tableList), e);
            }

            return runtimeConfigEntities;
        }
    }
}
