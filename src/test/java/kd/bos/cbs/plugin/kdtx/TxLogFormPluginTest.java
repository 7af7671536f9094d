package kd.bos.cbs.plugin.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.id.ID;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

class TxLogFormPluginTest {
    private static List<String> choices(FormView v) {
        return ((ComboEdit) v.getControl("search_tx_sceneid")).getComboItems().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void hyperlinkOpensTheBusinessReportOfTheRowsXid() {
        ReportView v = (ReportView) ExampleHost.open(ExampleHost.parameter("dtx_log_report"));
        ExampleHost.reportRows(v, List.of(KdtxRows.row("dtx_log_report", "x1", "s1", null), KdtxRows.row("dtx_log_report", "x2", "s1", null)));
        ExampleHost.hyperLink(v, "reportlistap", "xid", 1);
        ReportShowParameter p = (ReportShowParameter) v.getShownForms().get(0);
        assertEquals("dtx_query_business", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("{search_xid=x2}", p.getQueryParam().getFilter().toString());
    }

    @Test
    void sceneChoicesOfBothReportsComeFromTheSceneBillWhenTccIsOn() {
        String code = "sc" + ID.genStringId();
        KdtxRows.scene(code, "Order payment");
        for (String report : new String[]{"dtx_log_report", "dtx_tx_report"}) {
            FormView off = ExampleHost.open(ExampleHost.parameter(report));
            assertEquals(List.of("当前应用未启用TCC分布式事务，无事务场景可选。"), off.getClientProxy().args("showTipNotification"));
            assertTrue(choices(off).isEmpty());
            try {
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
