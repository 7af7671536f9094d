// Stand-in for the platform: writes entity rows to the ORM store.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {
    public static void save(IDataEntityType type, Object[] objects) {
        ORM.create().save(Arrays.copyOf(objects, objects.length, DynamicObject[].class));
    }

    public static void update(IDataEntityType type, Object[] objects) {
        save(type, objects);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.create().delete((MainEntityType) type, pks);
    }

    public static void delete(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        Object[] pks = Arrays.stream(orm.load(entityName, filters, null)).map(DynamicObject::getPkValue).toArray();
        orm.delete(orm.getDataEntityType(entityName), pks);
    }
}
