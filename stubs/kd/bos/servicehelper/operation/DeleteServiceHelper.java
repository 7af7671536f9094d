// Stand-in for the platform: deletes entity rows by id.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return ORM.create().delete(type, pks);
    }
}
