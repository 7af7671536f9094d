// Stand-in for the platform: the one store of entity rows.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.datasource.DBType;

/**
 * Each entity is kept in the table its metadata names (entries and multi base data in their own
 * tables), in the database of its route, so rows written here and rows read by SQL are the same
 * rows.
 */
public class ORM {
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getDataEntityType(entityName));
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public boolean exists(String entityName, Object pk) {
        return pk != null && load(entityName, new QFilter("id", "=", pk).toArray(), null).length > 0;
    }

    private static DBRoute route(IDataEntityType type) {
        return DBRoute.of(type.getDBRouteKey());
    }

    private static String pkColumn(IDataEntityType type) {
        return type instanceof MainEntityType ? "fid" : type instanceof EntryType ? "fentryid" : "fpkid";
    }

    private static String column(IDataEntityType type, IDataEntityProperty p) {
        return p instanceof PKFieldProp ? pkColumn(type) : p.getAlias();
    }

    /** Creates the tables of an entity that do not exist yet. */
    public static void ensureTables(MainEntityType type) {
        String key = DB.url(route(type)) + "/" + type.getName();
        if (type.getAlias() == null || CREATED.contains(key)) {
            return;
        }
        synchronized (DB.connection(route(type))) {
            if (!CREATED.contains(key)) {
                createTable(type, DB.getDBType(route(type)));
                CREATED.add(key);
            }
        }
    }

    private static void createTable(IDataEntityType type, DBType db) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getAlias()).append(" (");
        boolean textPk = ((DynamicProperty) type.getProperties().get("id")).getPropertyType() == String.class;
        sql.append(pkColumn(type)).append(textPk ? " varchar(100)" : " bigint").append(" not null primary key");
        if (!(type instanceof MainEntityType)) {
            sql.append(", fid bigint, fseq int");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                createTable(((ICollectionProperty) p).getItemType(), db);
            } else if (!(p instanceof PKFieldProp)) {
                sql.append(", ").append(p.getAlias()).append(' ').append(sqlType(p, db));
            }
        }
        DB.execute(route(type), sql.append(')').toString());
    }

    private static String sqlType(IDataEntityProperty p, DBType db) {
        Class<?> t = p.getPropertyType();
        if (p instanceof BasedataProp) {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            return ref.getPrimaryKey().getPropertyType() == String.class ? "varchar(100)" : "bigint";
        }
        return t == Long.class ? "bigint" : t == Integer.class ? "int"
                : t == BigDecimal.class ? "decimal(23,10)" : t == Boolean.class ? "char(1)"
                : t == Date.class ? (db == DBType.mysql ? "datetime" : "timestamp") : "varchar(1000)";
    }

    private static String where(IDataEntityType type, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                parts.add(condition(type, f, params));
            }
        }
        return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
    }

    private static String condition(IDataEntityType type, QFilter f, List<Object> params) {
        IDataEntityProperty p = type.getProperties().get(f.getProperty());
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + f.getProperty());
        }
        String col = column(type, p);
        String cp = f.getCP().trim().toLowerCase();
        Object v = f.getValue();
        StringBuilder sql = new StringBuilder("(");
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            sql.append(values.isEmpty() ? ("in".equals(cp) ? "1=0" : "1=1") : col + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")");
            values.forEach(x -> params.add(toColumn(p, x)));
        } else if (v == null) {
            sql.append(col).append("=".equals(cp) ? " is null" : " is not null");
        } else {
            sql.append(col).append(' ').append("<>".equals(cp) ? "!=" : cp).append(" ?");
            params.add(toColumn(p, v));
        }
        for (QFilter and : f.getAnds()) {
            sql.append(" and ").append(condition(type, and, params));
        }
        return sql.append(')').toString();
    }

    private static Object toColumn(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (p.getPropertyType() == Boolean.class && v != null) {
            return Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()) ? "1" : "0";
        }
        return v == null ? null : v.getClass().getName().startsWith("java") ? v : v.toString();
    }

    /** Full rows with their entries and referenced base data. */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBy) {
        return load(getDataEntityType(entityName), filters, orderBy, 3);
    }

    private DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int depth) {
        ensureTables(type);
        List<Object> params = new ArrayList<>();
        String sql = "select * from " + type.getAlias() + where(type, filters, params) + orderBy(type, orderBy);
        List<DynamicObject> rows = DB.query(route(type), sql, params.toArray(), rs -> read(type, rs, depth));
        return rows.toArray(new DynamicObject[0]);
    }

    private static String orderBy(IDataEntityType type, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return " order by " + pkColumn(type);
        }
        String[] parts = orderBy.trim().split("\\s+", 2);
        return " order by " + column(type, type.getProperties().get(parts[0])) + (parts.length > 1 ? " " + parts[1] : "");
    }

    private List<DynamicObject> read(DynamicObjectType type, ResultSet rs, int depth) throws SQLException {
        List<DynamicObject> rows = new ArrayList<>();
        while (rs.next()) {
            DynamicObject row = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof ICollectionProperty)) {
                    row.set(p.getName(), fromColumn(p, rs.getObject(column(type, p)), depth));
                }
            }
            rows.add(row);
        }
        for (DynamicObject row : rows) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof ICollectionProperty) {
                    DynamicObjectType item = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
                    String sql = "select * from " + item.getAlias() + " where fid = ? order by " + (p instanceof EntryProp ? "fseq" : "fpkid");
                    row.getDynamicObjectCollection(p.getName()).addAll(
                            DB.query(route(item), sql, new Object[]{row.getPkValue()}, rs2 -> read(item, rs2, depth)));
                }
            }
        }
        return rows;
    }

    private Object fromColumn(IDataEntityProperty p, Object v, int depth) {
        Class<?> t = p.getPropertyType();
        if (v == null) {
            return t == Boolean.class ? Boolean.FALSE : null;
        }
        if (p instanceof BasedataProp) {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            Object id = ref.getPrimaryKey().getPropertyType() == String.class ? v.toString() : ((Number) v).longValue();
            if (depth <= 0) {
                DynamicObject stub = new DynamicObject(ref);
                stub.set("id", id);
                return stub;
            }
            DynamicObject[] found = load(ref, new QFilter("id", "=", id).toArray(), null, depth - 1);
            return found.length == 0 ? null : found[0];
        }
        if (t == Boolean.class) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (t == long.class || t == Long.class) {
            return ((Number) v).longValue();
        }
        if (t == Integer.class) {
            return ((Number) v).intValue();
        }
        return t == String.class ? v.toString() : v;
    }

    /** Inserts or replaces the rows, their entries and multi base data; a new row's empty masterid becomes its id. */
    public void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            ensureTables(type);
            if (obj.getPkValue() == null || Long.valueOf(0).equals(obj.getPkValue())) {
                obj.set("id", type.getPrimaryKey().getPropertyType() == String.class ? ID.genStringId() : ID.genLongId());
                if (type.getProperties().containsKey("masterid") && obj.get("masterid") == null) {
                    obj.set("masterid", obj.getPkValue());
                }
            }
            DB.inTransaction(route(type), () -> {
                delete(type, new Object[]{obj.getPkValue()});
                insert(type, obj, null, 0);
            });
        }
    }

    private void insert(DynamicObjectType type, DynamicObject row, Object parentId, int seq) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (row.getPkValue() == null) {
            row.set("id", ID.genLongId());
        }
        if (parentId != null) {
            cols.add("fid");
            values.add(parentId);
            cols.add("fseq");
            values.add(seq);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                cols.add(column(type, p));
                values.add(toColumn(p, row.get(p.getName())));
            }
        }
        DB.execute(route(type), "insert into " + type.getAlias() + " (" + String.join(",", cols) + ") values ("
                + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                int i = 0;
                for (DynamicObject child : row.getDynamicObjectCollection(p.getName())) {
                    insert((DynamicObjectType) ((ICollectionProperty) p).getItemType(), child, row.getPkValue(), i++);
                }
            }
        }
    }

    public int delete(MainEntityType type, Object[] pks) {
        ensureTables(type);
        int n = 0;
        for (Object pk : pks) {
            n += exists(type.getName(), pk) ? 1 : 0;
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof ICollectionProperty) {
                    DB.execute(route(type), "delete from " + ((ICollectionProperty) p).getItemType().getAlias() + " where fid = ?", new Object[]{pk});
                }
            }
            DB.execute(route(type), "delete from " + type.getAlias() + " where fid = ?", new Object[]{pk});
        }
        return n;
    }

    /** Flat rows holding the named fields; a base data field gives its id, "a.b" the field b of a. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = getDataEntityType(entityName);
        DynamicObjectType flat = new DynamicObjectType(entityName, null, type.getDBRouteKey());
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        for (String f : fields) {
            DynamicProperty p = new DynamicProperty();
            p.setName(f.trim());
            IDataEntityProperty source = type.getProperties().get(f.trim());
            p.setPropertyType(source == null || source instanceof BasedataProp ? Object.class : source.getPropertyType());
            flat.getProperties().add(p);
        }
        if (!flat.getProperties().containsKey("id")) {
            PKFieldProp pk = new PKFieldProp();
            pk.setName("id");
            flat.getProperties().add(pk);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(flat, null);
        for (DynamicObject full : load(type, filters, orderBy, 2)) {
            DynamicObject row = rows.addNew();
            row.set("id", full.getPkValue());
            for (String f : fields) {
                Object v = f.contains(".") ? path(full, f) : full.get(f);
                row.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return rows;
    }

    private static Object path(DynamicObject obj, String path) {
        Object v = obj;
        for (String part : path.split("\\.")) {
            v = v instanceof DynamicObject ? ((DynamicObject) v).get(part) : null;
        }
        return v;
    }
}
