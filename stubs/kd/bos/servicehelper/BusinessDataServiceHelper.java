// Stand-in for the platform: loads whole entity rows from the ORM store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.create().queryOne(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // This stub ignores selectProperties and loads every property; the platform loads only the
        // listed ones.
        return ORM.create().load(entityName, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : ORM.create().load(entityName, new QFilter("id", "in", pks).toArray(), null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
