/*
 * Opens the kdtx_branch_params form through ExampleHost for a transaction id, with branch rows
 * inserted by KdtxRows, and checks what the form sent to the client. The form's branch entry lists
 * that transaction's branches. Clicking a row either puts the row's parameter JSON,
 * pretty-printed, into the code editor, or, once the parameter size reaches the limit in the
 * system property, shows a notice instead and sends a download URL for a file that holds the raw
 * JSON.
 */
package kd.bos.cbs.plugin.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;

class DtxBranchParamFormPluginTest {
    private static final String LIMIT = "kdtx.branchRegister.download.paramsize";

    private static FormView open(String xid) {
        FormShowParameter p = ExampleHost.parameter("kdtx_branch_params");
        p.setCustomParam("xid", xid);
        return ExampleHost.open(p);
    }

    /**
     * Every codeeditap.setText call the view has made so far, in order, so later calls show up at
     * higher indexes.
     */
    private static List<Object> texts(FormView v) {
        return v.getClientProxy().args("codeeditap.setText");
    }

    @Test
    void listsBranchesAndShowsParamsAsPrettyJson() {
        String xid = KdtxRows.xid();
        KdtxRows.branch(xid, 1, 1, "{\"bill\":\"A-1\",\"qty\":2}");
        String second = KdtxRows.branch(xid, 2, 3, "[1,2]");
        FormView v = open(xid);
        DynamicObjectCollection rows = v.getModel().getEntryEntity("branchentity");
        assertEquals(2, rows.size());
        assertEquals(second, rows.get(1).get("branchid"));
        assertEquals(2, rows.get(1).get("branchseq"));
        assertEquals(3, rows.get(1).get("branchstatus"));
        // Branch seq 2 gets a create time of 1700000000000 + 2 * 1000 = 1700000002000 from
        // KdtxRows.branch.
        assertEquals(1700000002000L, ((java.util.Date) rows.get(1).get("starttime")).getTime());
        assertEquals("2", v.getPageCache().get("entry_count"));
        ExampleHost.rowClick(v, "branchentity", 0);
        // Row 0 is seq 1. Pretty printing puts each field on its own line, indented by two spaces,
        // with " : " between name and value and the platform line separator between lines.
        assertEquals(List.of("{" + System.lineSeparator() + "  \"bill\" : \"A-1\"," + System.lineSeparator() + "  \"qty\" : 2"
                + System.lineSeparator() + "}"), texts(v));
        assertTrue(v.getClientProxy().args("download").isEmpty());
    }

    @Test
    void paramsAtTheLimitAreDownloadedOnceAndReused() throws Exception {
        String json = "{\"a\":\"0123456789\"}";
        String xid = KdtxRows.xid();
        KdtxRows.branch(xid, 1, 0, json);
        // A transaction id with no branches gives an empty entry.
        assertEquals(0, open(KdtxRows.xid()).getModel().getEntryRowCount("branchentity"));
        try {
            // With a limit that is not a number, a click still shows the JSON inline.
            System.setProperty(LIMIT, "x1");
            FormView v = open(xid);
            ExampleHost.rowClick(v, "branchentity", 0);
            assertEquals("{" + System.lineSeparator() + "  \"a\" : \"0123456789\"" + System.lineSeparator() + "}", texts(v).get(0));
            // The JSON is 18 ASCII characters, so its byte size equals the limit. A size equal to
            // the limit is already enough to switch to the download.
            System.setProperty(LIMIT, String.valueOf(json.length()));
            ExampleHost.rowClick(v, "branchentity", 0);
            // Two clicks give two download calls with the same URL, so the file written on the
            // first click is used again.
            ExampleHost.rowClick(v, "branchentity", 0);
            assertEquals("Parameter is too large.Please view in local json file of paramter.", texts(v).get(1));
            List<Object> urls = v.getClientProxy().args("download");
            assertEquals(2, urls.size());
            assertEquals(urls.get(0), urls.get(1));
            // The URL is a file URI whose content is the stored JSON exactly, not the
            // pretty-printed form.
            assertEquals(json, Files.readString(Path.of(URI.create((String) urls.get(0)))));
            assertTrue(v.getClientProxy().args("showErrorNotification").isEmpty());
        } finally {
            // Clearing the property in finally keeps the limit out of later tests in the same JVM.
            System.clearProperty(LIMIT);
        }
    }
}
