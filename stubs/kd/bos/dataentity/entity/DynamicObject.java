// Stand-in for the platform: a data row of a DynamicObjectType, its values kept by property name.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        IDataEntityProperty p = property(name);
        if (p instanceof ICollectionProperty && !values.containsKey(name)) {
            values.put(name, new DynamicObjectCollection((DynamicObjectType) ((ICollectionProperty) p).getItemType(), this));
        }
        Object v = values.get(name);
        return v == null && p.getPropertyType() == Boolean.class ? Boolean.FALSE : v;
    }

    public void set(String name, Object value) {
        property(name);
        values.put(name, value);
    }

    /**
     * Reads the property named id, whatever the type's key property is; the platform takes the
     * value of the type's primary key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
