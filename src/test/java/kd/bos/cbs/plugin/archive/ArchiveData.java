package kd.bos.cbs.plugin.archive;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Rows and views the archive tests make. */
final class ArchiveData {
    private ArchiveData() {
    }

    static String uid(String prefix) {
        return prefix + Long.toString(ID.genLongId(), 36);
    }

    /** Saves a new row of the entity with these property/value pairs. */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject row = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        ORM.create().save(new DynamicObject[]{row});
        return row;
    }

    static DynamicObject config(String number, DynamicObject database) {
        return save("bos_cbs_archi_config", "number", number, "movingtype", "archive", "group", database);
    }

    static DynamicObject load(String entity, DynamicObject row) {
        return ORM.create().queryOne(entity, new QFilter("id", "=", row.getPkValue()).toArray());
    }

    static boolean exists(String entity, Object id) {
        return ORM.create().exists(entity, id);
    }

    static DynamicObject[] logs(String formId) {
        return ORM.create().load("bos_cbs_archi_log", new QFilter("formid", "=", formId).toArray(), "id");
    }

    static List<Object> rows(FormView view) {
        return List.of(((ListView) view).getBillList().getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    /** The texts of one kind the view was told to show. */
    static List<String> said(FormView view, String kind) {
        return view.getClientProxy().args(kind).stream().map(String::valueOf).collect(Collectors.toList());
    }

    static FormView list(String id) {
        return ExampleHost.openBehindGate(ExampleHost.parameter(id));
    }

    /** Switches archiving on or off; null restores the default (off). */
    static void archiving(Boolean on) {
        if (on == null) {
            System.clearProperty("archive.enable");
        } else {
            System.setProperty("archive.enable", on.toString());
        }
    }
}
