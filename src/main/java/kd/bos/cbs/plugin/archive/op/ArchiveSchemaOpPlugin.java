/*
 * Deletes an archive schema's linked schedule and that schedule's job when the schema itself is
 * deleted. onPreparePropertys asks for scheduleplanid to be loaded, so beginOperationTransaction
 * can read it from each entity and run both deletes inside the operation's transaction.
 */
package kd.bos.cbs.plugin.archive.op;

import java.util.List;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ArchiveSchemaOpPlugin extends AbstractOperationServicePlugIn implements ArchiveConstant {
    public ArchiveSchemaOpPlugin() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Without this field in the load list the operation's entities would not carry the
        // schedule id read below.
        fieldKeys.add("scheduleplanid");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any other operation key passes through with no extra work.
        if ("delete".equals(operationKey)) {
            // remove the linked schedule and its job together with the schema
            for (DynamicObject dataEntity : dataEntities) {
                Object scheduleId = dataEntity.get("scheduleplanid");
                // Entities with a blank schedule id are skipped, so schemas with no schedule
                // delete normally.
                if (StringUtils.isNotBlank(scheduleId)) {
                    // The job id is read before the schedule row is deleted, because it can no
                    // longer be queried afterwards.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("sch_schedule", "job", (new QFilter("id", "=", scheduleId)).toArray());
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"), new Object[]{scheduleId});
                    // If no schedule row matched, only the schedule delete call runs and no job is
                    // removed.
                    if (Objects.nonNull(dynamicObject)) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_job"), new Object[]{dynamicObject.get("job")});
                    }
                }
            }
        }

    }
}
