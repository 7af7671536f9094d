/*
 * Drives the toolbar actions of the dtx_tx_report report against transactions from KdtxRows and a
 * replaceable branch runner in TxEngine. Each test gets a scene id of its own, opens the report
 * filtered to it, selects rows by transaction id and clicks items. It then checks the client calls
 * the view recorded, the forms it showed, and the table state read back through KdtxRows. Tests
 * that make branches fail install a throwing runner, and the after-each hook puts back one that
 * does nothing, so later tests start with succeeding branches.
 */
package kd.bos.cbs.plugin.kdtx;

import static kd.bos.cbs.plugin.kdtx.KdtxRows.branch;
import static kd.bos.cbs.plugin.kdtx.KdtxRows.branchStatus;
import static kd.bos.cbs.plugin.kdtx.KdtxRows.locks;
import static kd.bos.cbs.plugin.kdtx.KdtxRows.logs;
import static kd.bos.cbs.plugin.kdtx.KdtxRows.txStatus;
import static kd.bos.kdtx.engine.TxEngine.BRANCH_COMMITTED;
import static kd.bos.kdtx.engine.TxEngine.BRANCH_FAILED;
import static kd.bos.kdtx.engine.TxEngine.BRANCH_PREPARED;
import static kd.bos.kdtx.engine.TxEngine.BRANCH_ROLLBACKED;
import static kd.bos.kdtx.engine.TxEngine.TX_BEGIN;
import static kd.bos.kdtx.engine.TxEngine.TX_COMMITTED;
import static kd.bos.kdtx.engine.TxEngine.TX_COMMIT_FAILED;
import static kd.bos.kdtx.engine.TxEngine.TX_ROLLBACKED;
import static kd.bos.kdtx.engine.TxEngine.TX_ROLLBACK_FAILED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.kdtx.engine.TxEngine;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

class TxFormPluginTest {
    /**
     * Transactions aged 2 * HOUR count as timed out in prepare, while ones aged 0 are refused.
     */
    private static final long HOUR = 3_600_000L;
    /** Each test's transactions are of a scene of its own; the report is narrowed to it. */
    private String scene;

    @BeforeEach
    void newScene() {
        // The generated transaction id format is used only as a unique scene id.
        scene = KdtxRows.xid();
    }

    @AfterEach
    void succeedingBranches() {
        // A runner that returns normally makes every branch call succeed.
        TxEngine.setBranchRunner((xid, branchId, commit) -> { });
    }

    private String tx(int status, long ageMillis) {
        return KdtxRows.tx(scene, status, ageMillis);
    }

    /** The report of a TCC application, with the test's scene chosen and the report refreshed. */
    private ReportView open() {
        // The property is set only while the report opens and refreshes, and the finally block
        // clears it even if opening throws.
        System.setProperty("kdtx.tcc.app", "true");
        try {
            ReportView v = (ReportView) ExampleHost.open(ExampleHost.parameter("dtx_tx_report"));
            ExampleHost.setValue(v, "search_tx_sceneid", scene, -1);
            ExampleHost.itemClick(v, "toolbarap", "refresh");
            return v;
        } finally {
            System.clearProperty("kdtx.tcc.app");
        }
    }

    private static DynamicObject row(ReportView v, String xid) {
        // Looks up the row by transaction id rather than by position; orElseThrow fails the test
        // when the report lacks it.
        return v.getReportList().getRows().stream().filter(r -> xid.equals(r.getString("xid"))).findFirst().orElseThrow();
    }

    private static List<Object> says(FormView v, String kind) {
        return v.getClientProxy().args(kind);
    }

    private static int refreshes(FormView v) {
        // Each reportlistap.setRows call counts as one refresh of the list.
        return says(v, "reportlistap.setRows").size();
    }

    /** Selects the rows of these transactions and clicks the item. */
    private static void click(ReportView v, String item, String... xids) {
        List<DynamicObject> rows = v.getReportList().getRows();
        // Turns each transaction id into its index in the current list; with no ids the selection
        // is empty.
        ExampleHost.selectRows(v, "reportlistap", Stream.of(xids).mapToInt(x -> rows.indexOf(row(v, x))).toArray());
        ExampleHost.itemClick(v, "toolbarap", item);
    }

    @Test
    void retryGoesOnWithTheSecondPhaseAndLogs() {
        // The commit failed with branch 1 already committed and branch 2 failed, so a retry has
        // only branch 2 left to commit.
        String x = tx(TX_COMMIT_FAILED, 0);
        branch(x, 1, BRANCH_COMMITTED, null);
        String failed = branch(x, 2, BRANCH_FAILED, null);
        KdtxRows.lock(x);
        // Counting before the action means log rows with the same text from earlier runs do not
        // break the check.
        int logged = logs("重试成功。");
        ReportView v = open();
        assertEquals(1, v.getReportList().getRows().size());
        // second_branch_seq shows the seq of the failed branch, here 2.
        assertEquals("2", row(v, x).get("second_branch_seq"));
        click(v, "retry", x);
        assertEquals(List.of("重试成功。"), says(v, "showSuccessNotification"));
        assertEquals(BRANCH_COMMITTED, branchStatus(failed));
        assertEquals(logged + 1, logs("重试成功。"));
        // These values come from the report after the retry refreshed it: the transaction is
        // committed and its lock is gone.
        assertEquals(TX_COMMITTED, row(v, x).getInt("status"));
        assertEquals(0, row(v, x).getInt("locks"));
        assertEquals("dtx_tx_report", v.getQueryParam().getFilter().getValue("PAGE_ID"));
    }

    @Test
    void retryReportsWrongTransactionsBeforeFailedOnes() {
        // begun is still in its begin state, which retry does not accept, while failing is a
        // commit failure that retry does accept.
        String begun = tx(TX_BEGIN, 0), failing = tx(TX_COMMIT_FAILED, 0);
        branch(begun, 1, BRANCH_PREPARED, null);
        String stuck = branch(failing, 1, BRANCH_FAILED, null);
        TxEngine.setBranchRunner((xid, branchId, commit) -> {
            throw new IllegalStateException("service down");
        });
        ReportView v = open();
        // With a wrong transaction among the selected ones, only the tip for it appears and no
        // failure message is shown. The tip text is also logged once.
        click(v, "retry", begun, failing);
        String wrong = "[" + begun + "] 不能进行此操作。";
        assertEquals(List.of(wrong), says(v, "showTipNotification"));
        assertTrue(says(v, "showMessage").isEmpty());
        assertEquals(1, logs(wrong));
        // Retried alone, the throwing runner makes it fail. The transaction keeps its
        // commit-failed status and its branch stays failed.
        click(v, "retry", failing);
        assertEquals(List.of("[" + failing + "] 重试失败。"), says(v, "showMessage"));
        assertEquals(TX_COMMIT_FAILED, txStatus(failing));
        assertEquals(BRANCH_FAILED, branchStatus(stuck));
    }

    @Test
    void prepareTimeoutRollbackReportsSuccessWrongAndFailed() {
        // old and failing are two hours old and young is new, so only old and failing qualify for
        // the prepare-timeout rollback.
        String old = tx(TX_BEGIN, 2 * HOUR), young = tx(TX_BEGIN, 0), failing = tx(TX_BEGIN, 2 * HOUR);
        branch(old, 1, BRANCH_PREPARED, null);
        KdtxRows.lock(old);
        String a = branch(failing, 1, BRANCH_PREPARED, null), b = branch(failing, 2, BRANCH_PREPARED, null);
        ReportView v = open();
        int logged = logs("回滚成功。");
        click(v, "prepare_timeout_rollback", old);
        assertEquals(List.of("回滚成功。"), says(v, "showSuccessNotification"));
        assertEquals(TX_ROLLBACKED, row(v, old).getInt("status"));
        assertEquals(0, locks(old));
        assertEquals(logged + 1, logs("回滚成功。"));

        // The new transaction is refused with a tip and keeps its begin status.
        click(v, "prepare_timeout_rollback", young);
        assertEquals(List.of("[" + young + "] 不能进行此操作。"), says(v, "showTipNotification"));
        assertEquals(TX_BEGIN, txStatus(young));

        // Only branch a fails. Branch b is still rolled back, a is marked failed, and the
        // transaction becomes rollback-failed with a message.
        TxEngine.setBranchRunner((xid, branchId, commit) -> {
            if (branchId.equals(a)) {
                throw new IllegalStateException("service down");
            }
        });
        click(v, "prepare_timeout_rollback", failing);
        assertEquals(List.of("[" + failing + "] prepare超时回滚失败。"), says(v, "showMessage"));
        assertEquals(TX_ROLLBACK_FAILED, row(v, failing).getInt("status"));
        assertEquals(BRANCH_ROLLBACKED, branchStatus(b));
        assertEquals(BRANCH_FAILED, branchStatus(a));
    }

    @Test
    void everyActionNeedsARowAndViewingOnesExactlyOne() {
        String x = tx(TX_BEGIN, 0), y = tx(TX_BEGIN, 0);
        ReportView v = open();
        List<String> actions = List.of("view_log", "retry", "prepare_timeout_rollback", "manual_compensate",
                "view_businessids", "view_branch_params", "unlock");
        // This click plus the seven below, all with nothing selected, gives the 8 tips counted
        // next.
        ExampleHost.itemClick(v, "toolbarap", "retry");
        actions.forEach(a -> click(v, a));
        assertEquals(8, says(v, "showTipNotification").stream().filter("请选择需要操作的事务。"::equals).count());
        // Five actions clicked with two rows selected. Their tips are entries 8 to 12, in click
        // order, one each.
        List.of("view_log", "view_businessids", "view_branch_params", "manual_compensate", "unlock").forEach(a -> click(v, a, x, y));
        List<Object> tips = says(v, "showTipNotification").subList(8, 13);
        assertEquals(List.of("只能选择一个事务查看。", "只能选择一个事务查看。", "只能选择一个事务查看。", "只能选择一个事务补偿。",
                "只能选择一个事务解锁业务单据。"), tips);
        // No refused action opens a form or asks for confirmation.
        assertTrue(v.getShownForms().isEmpty());
        assertTrue(says(v, "showConfirm").isEmpty());
    }

    @Test
    void viewingActionsAndHyperlinkOpenTheirFormsWithTheRowsValues() {
        // An extra transaction in the scene gives the report two rows, so the hyperlink index has
        // to be looked up through row().
        tx(TX_BEGIN, 0);
        String x = tx(TX_BEGIN, 0);
        branch(x, 1, BRANCH_PREPARED, "{}");
        KdtxRows.lock(x);
        ReportView v = open();
        click(v, "view_log", x);
        ExampleHost.hyperLink(v, "reportlistap", "xid", v.getReportList().getRows().indexOf(row(v, x)));
        click(v, "view_businessids", x);
        click(v, "view_branch_params", x);
        click(v, "manual_compensate", x);
        List<FormShowParameter> shown = v.getShownForms();
        // Forms 0 and 1 come from view_log and from the xid hyperlink. Both open the log report in
        // a new main tab, filtered by transaction and scene, and list its single branch.
        for (int i : new int[]{0, 1}) {
            ReportShowParameter log = (ReportShowParameter) shown.get(i);
            assertEquals("dtx_log_report", log.getFormId());
            assertEquals(ShowType.MainNewTabPage, log.getOpenStyle().getShowType());
            assertEquals(x, log.getQueryParam().getFilter().getValue("search_xid"));
            assertEquals(scene, log.getQueryParam().getFilter().getValue("search_tx_sceneid"));
            List<DynamicObject> records = ((ReportView) v.getChildren().get(i)).getReportList().getRows();
            assertEquals(List.of(x + "-1 " + x + " 1"), records.stream().map(r -> r.get("branchid") + " " + r.get("xid") + " " + r.get("seq")).toList());
        }
        ReportShowParameter business = (ReportShowParameter) shown.get(2);
        assertEquals("dtx_query_business", business.getFormId());
        assertEquals(x, business.getQueryParam().getFilter().getValue("search_xid"));
        assertEquals(List.of(x), ((ReportView) v.getChildren().get(2)).getReportList().getRows().stream().map(r -> r.get("xid")).toList());
        // The parameters form opened for the row lists the transaction's branch x-1.
        assertEquals("kdtx_branch_params", shown.get(3).getFormId());
        FormView params = v.getChildren().get(3);
        assertEquals(x + "-1", params.getModel().getValue("branchid", 0));
        FormShowParameter manual = shown.get(4);
        assertEquals("dtx_mcp_list", manual.getFormId());
        assertEquals(ShowType.Modal, manual.getOpenStyle().getShowType());
        assertEquals(x, manual.getCustomParam("xid"));
        assertEquals(scene, manual.getCustomParam("tx_sceneid"));
        // Closing the modal with 2 or with null leaves the list as it was; only 1 reloads it,
        // once.
        int shownRows = refreshes(v);
        ExampleHost.closeShown(v, "dtx_mcp_list", 2);
        ExampleHost.closeShown(v, "dtx_mcp_list", null);
        assertEquals(shownRows, refreshes(v));
        ExampleHost.closeShown(v, "dtx_mcp_list", 1);
        assertEquals(shownRows + 1, refreshes(v));
    }

    @Test
    void unlockAsksAndOnYesUnlocksAndLogs() {
        String x = tx(TX_BEGIN, 0);
        KdtxRows.lock(x);
        ReportView v = open();
        click(v, "unlock", x);
        // Unlocking first asks for confirmation. No keeps the lock, and Yes then removes it, shows
        // success and logs that text once.
        assertEquals(List.of("将未完成的事务进行解锁单据操作，是否确认？"), says(v, "showConfirm"));
        ExampleHost.confirm(v, MessageBoxResult.No);
        assertEquals(1, locks(x));
        ExampleHost.confirm(v, MessageBoxResult.Yes);
        String done = "解锁事务[" + x + "]相关的业务单据成功。";
        assertEquals(List.of(done), says(v, "showSuccessNotification"));
        assertEquals(1, logs(done));
        // Row values come from the last load, so the report is refreshed before the lock count is
        // read.
        ExampleHost.itemClick(v, "toolbarap", "refresh");
        assertEquals(0, row(v, x).getInt("locks"));
    }

    @Test
    void unlockRefusalIsShownAndLogged() {
        String finished = tx(TX_COMMITTED, 0);
        KdtxRows.lock(finished);
        ReportView v = open();
        click(v, "unlock", finished);
        ExampleHost.confirm(v, MessageBoxResult.Yes);
        // A committed transaction cannot be unlocked. The message, which includes the engine's
        // reason, is shown and logged, and the lock stays in place.
        String refused = " 无法解锁事务[" + finished + "]相关的业务单据,transaction " + finished + " is finished。";
        assertEquals(List.of(refused), says(v, "showMessage"));
        assertEquals(1, locks(finished));
        assertEquals(1, logs(refused));
    }
}
