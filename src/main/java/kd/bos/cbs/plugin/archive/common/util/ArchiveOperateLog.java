package kd.bos.cbs.plugin.archive.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.ORM;

/**
 * Writes the operation log of the archive forms: one bos_cbs_archi_log row per operation, which
 * the archive log list shows.
 */
public class ArchiveOperateLog {

    /**
     * Logs an operation that ran on a form or list.
     *
     * @param formId   the bill the operation ran on
     * @param formName its display name; null for the bill's own
     * @param desc     what the operation did, e.g. the ids and numbers of its rows
     * @param isList   true on a list, where desc names the rows; on a form the row shown is recorded
     */
    public static void insertOperateLog(AfterDoOperationEventArgs args, String formId, String formName, String desc,
                                        IFormView view, boolean isList) {
        OperationResult result = args.getOperationResult();
        ORM orm = ORM.create();
        DynamicObject log = orm.newDynamicObject("bos_cbs_archi_log");
        log.set("formid", formId);
        log.set("formname", formName != null ? formName
                : EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue());
        log.set("opkey", args.getOperateKey());
        log.set("billid", isList ? null : view.getModel().getDataEntity().getPkValue());
        log.set("opdesc", desc);
        log.set("success", result != null && result.isSuccess());
        log.set("user", RequestContext.get().getUserName());
        log.set("optime", new Date());
        orm.save(new DynamicObject[]{log});
    }
}
