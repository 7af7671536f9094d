// Stand-in for the platform: reads the rows of a list from the ORM store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private final QueryResult queryResult = new QueryResult();
    private int realCount;

    public void init(MainEntityType entityType, List<QFilter> qFilters, String orderBy) {
        this.entityType = entityType;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return realCount;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        Set<String> fields = new LinkedHashSet<>();
        listFields.stream().map(ListField::getKey).filter(k -> entityType.getProperties().containsKey(k)).forEach(fields::add);
        if (entityType.getProperties().containsKey("number")) {
            fields.add("number");
        }
        if (fields.isEmpty()) {
            fields.add("id");
        }
        // Unlike the platform, which pages inside the query, this stub reads every matching row
        // and cuts the requested page out of them in memory.
        DynamicObjectCollection all = ORM.create().query(entityType.getName(), String.join(",", fields),
                qFilters.toArray(new QFilter[0]), orderBy);
        queryBuilder.returnEntityType = all.getDynamicObjectType();
        realCount = all.size();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        queryResult.setCollection(page);
        return page;
    }

    public static class QueryBuilder {
        private DynamicObjectType returnEntityType;

        public DynamicObjectType getReturnEntityType() {
            return returnEntityType;
        }
    }

    public static class QueryResult {
        private DynamicObjectCollection collection;

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
