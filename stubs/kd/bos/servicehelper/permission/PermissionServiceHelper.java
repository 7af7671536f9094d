// Stand-in for the platform: the permission service.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.model.PermResult;

/**
 * Permission items granted to administrator entries are rows of t_perm_adminpermitem on the route
 * "permission". While the setting perm.append.refuse holds a reason, appends are refused with it.
 */
public class PermissionServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("permission");

    /**
     * Each mapping {old entity, old item, new entity, new item, admin entry ids} grants the new item
     * of the new entity to each admin entry that lacks it; empty mappings are skipped. The steps
     * go to processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mappings, StringBuilder processInfo) {
        String refusal = System.getProperty("perm.append.refuse");
        if (refusal != null) {
            processInfo.append("Append refused: ").append(refusal).append('\n');
            return new PermResult(false);
        }
        for (Object[] m : mappings) {
            if (m.length < 5) {
                continue;
            }
            for (Long admin : (Long[]) m[4]) {
                Object[] key = {admin, m[2], m[3]};
                boolean has = DB.query(ROUTE, "select 1 from t_perm_adminpermitem where fadminentryid = ? and fentitynum = ? and fpermitemid = ?",
                        key, rs -> rs.next());
                if (!has) {
                    DB.execute(ROUTE, "insert into t_perm_adminpermitem (fid, fadminentryid, fentitynum, fpermitemid) values (?, ?, ?, ?)",
                            new Object[]{ID.genLongId(), admin, m[2], m[3]});
                }
                processInfo.append(has ? "Kept " : "Appended ").append(m[2]).append('.').append(m[3])
                        .append(" for admin entry ").append(admin).append('\n');
            }
        }
        return new PermResult(true);
    }
}
