/*
 * Tests the distributed-transaction log report and the scene picker shared by two reports, seeding
 * rows with KdtxRows and driving forms through ExampleHost. The first test builds two transactions
 * in one scene, each with branches, and adds a lock to the second. It filters the log by the
 * second xid, checks the listed branches, then follows the xid hyperlink to the business report.
 * The second test checks that each report's scene combo stays empty and shows a tip unless the
 * system property kdtx.tcc.app is "true".
 */
package kd.bos.cbs.plugin.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.id.ID;
import kd.bos.kdtx.engine.TxEngine;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

class TxLogFormPluginTest {
    /**
     * Reads the combo items of search_tx_sceneid as strings; the test below expects them in the
     * form "name=code".
     */
    private static List<String> choices(FormView v) {
        return ((ComboEdit) v.getControl("search_tx_sceneid")).getComboItems().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void logListsTheTransactionsRecordsAndItsHyperlinkOpensTheBusinessReportOfTheRowsXid() {
        // Both transactions share one scene, so only the xid filter set below separates them; x1's
        // prepared branch must stay out of the result.
        String scene = KdtxRows.xid(), x1 = KdtxRows.tx(scene, TxEngine.TX_BEGIN, 0), x2 = KdtxRows.tx(scene, TxEngine.TX_BEGIN, 0);
        KdtxRows.branch(x1, 1, TxEngine.BRANCH_PREPARED, null);
        KdtxRows.branch(x2, 1, TxEngine.BRANCH_COMMITTED, null);
        KdtxRows.branch(x2, 2, TxEngine.BRANCH_FAILED, null);
        KdtxRows.lock(x2);
        ReportShowParameter log = (ReportShowParameter) ExampleHost.parameter("dtx_log_report");
        log.setQueryParam(new ReportQueryParam());
        log.getQueryParam().getFilter().addFilterItem("search_xid", x2);
        ReportView v = (ReportView) ExampleHost.open(log);
        // Rows are flattened to "<branchid> <status>". Only x2's two branches appear, so the lock
        // adds no row.
        assertEquals(List.of(x2 + "-1 1", x2 + "-2 3"), v.getReportList().getRows().stream().map(r -> r.get("branchid") + " " + r.get("status")).toList());
        // Clicks the xid cell of row index 1, the second branch row; both rows carry x2, so the
        // opened report is filtered by x2 either way.
        ExampleHost.hyperLink(v, "reportlistap", "xid", 1);
        ReportShowParameter p = (ReportShowParameter) v.getShownForms().get(0);
        assertEquals("dtx_query_business", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("{search_xid=" + x2 + "}", p.getQueryParam().getFilter().toString());
        // The child view opened by the hyperlink is the first child and lists exactly one row, x2.
        assertEquals(List.of(x2), ((ReportView) v.getChildren().get(0)).getReportList().getRows().stream().map(r -> r.get("xid")).toList());
    }

    @Test
    void sceneChoicesOfBothReportsComeFromTheSceneBillWhenTccIsOn() {
        String code = "sc" + ID.genStringId();
        KdtxRows.scene(code, "Order payment");
        for (String report : new String[]{"dtx_log_report", "dtx_tx_report"}) {
            FormView off = ExampleHost.open(ExampleHost.parameter(report));
            // With TCC off, each report records one tip notification and leaves the combo empty.
            assertEquals(List.of("当前应用未启用TCC分布式事务，无事务场景可选。"), off.getClientProxy().args("showTipNotification"));
            assertTrue(choices(off).isEmpty());
            try {
                // The property is set inside try so that finally clears it even when an assertion
                // fails; left set, the next loop pass's "off" checks would see TCC on.
                System.setProperty("kdtx.tcc.app", "true");
                FormView on = ExampleHost.open(ExampleHost.parameter(report));
                assertTrue(choices(on).contains("Order payment=" + code));
                assertTrue(on.getClientProxy().args("showTipNotification").isEmpty());
            } finally {
                System.clearProperty("kdtx.tcc.app");
            }
        }
    }
}
