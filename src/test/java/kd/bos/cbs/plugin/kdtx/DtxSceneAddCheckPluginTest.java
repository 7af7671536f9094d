/*
 * Checks how saving in the dtx_tx_scenes form deals with scene codes. A new scene whose code is
 * already stored is refused with an error notification and adds no row. A scene saved once, or
 * opened by its key in edit status, saves again with the same code and updates its fields. save
 * fills code and name with row index -1 and clicks the save item; count reads back the stored rows
 * with the code.
 */
package kd.bos.cbs.plugin.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class DtxSceneAddCheckPluginTest {
    /**
     * Number of stored scenes with this code; staying at 1 shows that no duplicate was written.
     */
    private static int count(String code) {
        return ORM.create().load("dtx_tx_scenes", new QFilter("code", "=", code).toArray(), null).length;
    }

    private static FormView save(FormView v, String code) {
        ExampleHost.setValue(v, "code", code, -1);
        ExampleHost.setValue(v, "name", "Scene " + code, -1);
        ExampleHost.itemClick(v, "toolbarap", "bar_save");
        return v;
    }

    @Test
    void newSceneWithNewCodeSavesAndSavesAgainOnceChanged() {
        // A freshly generated id keeps the code unique for this run, so any clash comes only from
        // a row the test stores itself.
        String code = "sc" + ID.genStringId();
        FormView v = save(ExampleHost.open(ExampleHost.parameter("dtx_tx_scenes")), code);
        assertEquals(1, count(code));
        // The second save runs on the same view after its first save. The code check must not
        // count that stored row against itself, and the new name must reach the database.
        ExampleHost.setValue(v, "name", "Renamed", -1);
        ExampleHost.itemClick(v, "toolbarap", "bar_save");
        assertTrue(v.getClientProxy().args("showErrorNotification").isEmpty());
        assertEquals("Renamed", ORM.create().load("dtx_tx_scenes", new QFilter("code", "=", code).toArray(), null)[0].get("name"));
    }

    @Test
    void newSceneWithExistingCodeIsRefusedEditKeepsItsCode() {
        String code = "sc" + ID.genStringId();
        DynamicObject existing = KdtxRows.scene(code, "first");
        FormView added = save(ExampleHost.open(ExampleHost.parameter("dtx_tx_scenes")), code);
        // The refused save shows exactly one error notification, and the count proves that nothing
        // was stored.
        assertEquals(List.of("场景编码已存在，请勿重复添加。"), added.getClientProxy().args("showErrorNotification"));
        assertEquals(1, count(code));

        BillShowParameter p = new BillShowParameter();
        p.setFormId("dtx_tx_scenes");
        p.setPkId(existing.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // The form opens the existing row by its key and saves it with its own code. There is no
        // error, and the name is overwritten with "Scene " plus the code.
        FormView edited = save(ExampleHost.open(p), code);
        assertTrue(edited.getClientProxy().args("showErrorNotification").isEmpty());
        assertEquals("Scene " + code, ORM.create().load("dtx_tx_scenes", new QFilter("code", "=", code).toArray(), null)[0].get("name"));
    }
}
