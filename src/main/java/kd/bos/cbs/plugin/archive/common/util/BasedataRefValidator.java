package kd.bos.cbs.plugin.archive.common.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Finds the rows of other entities that still reference base data rows, before those are deleted.
 */
public class BasedataRefValidator {

    /**
     * Checks the base data fields of the referencing entities (their own fields, entries and
     * multi base data fields) that point at the entity.
     *
     * @param entityNumber the referenced entity
     * @param ids          the ids of its rows
     * @param refEntities  the entities that may reference them
     * @param skipFields   names of fields not to check, or null
     * @return one message per reference found, empty when none
     */
    public static List<String> validate(String entityNumber, Object[] ids, List<String> refEntities,
                                        Collection<String> skipFields) {
        List<String> messages = new ArrayList<>();
        if (ids == null || ids.length == 0 || refEntities == null) {
            return messages;
        }
        MainEntityType target = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String refEntity : refEntities) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(refEntity);
            if (main.getAlias() != null) {
                check(main, main, null, false, target, ids, skipFields == null ? Collections.emptySet() : skipFields, messages);
            }
        }
        return messages;
    }

    /** The rows of this type's table holding one of the ids; on the levels checked, fid is the main row's id. */
    private static void check(MainEntityType main, IDataEntityType type, String owner, boolean multi, MainEntityType target,
                              Object[] ids, Collection<String> skipFields, List<String> messages) {
        if (!exists(type)) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                if (owner == null) {
                    check(main, ((ICollectionProperty) p).getItemType(), p.getName(), p instanceof MulBasedataProp,
                            target, ids, skipFields, messages);
                }
                continue;
            }
            String field = owner == null ? p.getName() : multi ? owner : owner + "." + p.getName();
            if (!(p instanceof BasedataProp) || !target.getName().equals(((BasedataProp) p).getBaseEntityId())
                    || skipFields.contains(field)) {
                continue;
            }
            String sql = "select fid, " + p.getAlias() + " from " + type.getAlias() + " where " + p.getAlias() + " in ("
                    + String.join(",", Collections.nCopies(ids.length, "?")) + ") order by fid";
            List<Object[]> refs = DB.query(DBRoute.of(type.getDBRouteKey()), sql, ids, rs -> {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new Object[]{rs.getObject(1), rs.getObject(2)});
                }
                return rows;
            });
            for (Object[] ref : refs) {
                messages.add(ResManager.loadKDString("%1$s %2$s 的字段 %5$s 引用了 %3$s %4$s。",
                        "BasedataRefValidator_0", "bos-cbs-plugin",
                        main.getDisplayName(), number(main, ref[0]), target.getDisplayName(), number(target, ref[1]), field));
            }
        }
    }

    /** A table not made yet holds no reference. */
    private static boolean exists(IDataEntityType type) {
        try {
            return TableManager.get().existTable(DBRoute.of(type.getDBRouteKey()), type.getAlias());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The number of a row, else its id. */
    private static Object number(MainEntityType type, Object id) {
        if (!type.getProperties().containsKey("number")) {
            return id;
        }
        Object number = DB.query(DBRoute.of(type.getDBRouteKey()), "select fnumber from " + type.getAlias() + " where fid = ?",
                new Object[]{id}, rs -> rs.next() ? rs.getObject(1) : null);
        return number == null ? id : number;
    }
}
