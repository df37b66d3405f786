/*
 * Drives the material-usage allocation list, aca_matalloc, through scripted sessions. Each test
 * passes one newline-separated command script to Runner.run and asserts on the transcript it
 * returns, in which every command is echoed after "> " and followed by what the form showed, saved
 * or refused. The scripts work on fixture data for org 101, cost account 201, periods 301 and 302,
 * and bills 20101 to 20104. Order inside a script matters: a filter, select or sql line acts on
 * the state left by the lines before it. Steps in the middle of a script are checked with
 * contains, and the output of the last command with endsWith.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class MatAllocListTest {

    /**
     * Most tests start with LIST, so their clicks act on the three bills of cost account 201
     * (MA-001 to MA-003 as rows 0 to 2).
     */
    private static final String LIST = "open aca_matalloc list\nfilter costaccount.name=201\n";
    /**
     * DIRECT sets the DIRECT_MAT_ALLOC parameter row to true. Every script that uses it places it
     * ahead of its first open command, so the list is opened with the parameter already set.
     */
    private static final String DIRECT = "sql insert into t_cad_bgparam (fid, fnumber, fvalue) values (20901, "
            + "'DIRECT_MAT_ALLOC', 'true')\n";

    @Test
    void listShowsTheChosenOrgsBillsWithToolbarAndColumnsByAppAndParameter() {
        String out = Runner.run(DIRECT + "open aca_matalloc list\nf7 costaccount.name\nfilter org.id=\nclose\n"
                + "open aca_matalloc list source=GardHomePlugin org=101 costaccount=201 allocstatus=[\"0\"]\nclose\n"
                + "open aca_matalloc list app=eca");
        // In the default app, track-up, import/allocate and the report button are hidden and
        // importconfigdata is shown. The first of the three rows of account 201 is MA-001 at
        // allocation status 1 with no voucher.
        assertTrue(out.contains("visible false bar_trackup\nvisible false importcollc bar_allocate\nvisible false colreport\n"
                + "visible true importconfigdata\ncolumn fixed billno\nvisible false subentryentity\nlist aca_matalloc: 3 rows\n"
                + "  [0] id=20101 billno=MA-001 material.number=MAT-R useqty=10 allocstatus=1 creatvoucher=false vouchernum="), out);
        // After the org filter is cleared, the list has no org to show bills for, so it comes back
        // empty.
        assertTrue(out.contains("> filter org.id=\nlist aca_matalloc: 0 rows"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 4 rows\n  id=201 number=CA1"), out);
        // The parameters from the second open (org 101, account 201, allocstatus ["0"]) narrow the
        // list to the single bill 20103.
        assertTrue(out.contains("list aca_matalloc: 1 rows\n  [0] id=20103 billno=MA-003"), out);
        // endsWith holds because the app=eca open is the script's last command. Under eca the
        // three voucher buttons are hidden, colreport is shown and only the eca bill 20104 is
        // listed.
        assertTrue(out.endsWith("title \u6750\u6599\u8017\u7528\u5f52\u96c6\u5217\u8868\nvisible false bar_voucher bar_queryvoucher bar_previewvoucher\n"
                + "visible false importcollc bar_allocate\nvisible true colreport\nvisible true importconfigdata\n"
                + "column fixed billno\nvisible false subentryentity\nlist aca_matalloc: 1 rows\n"
                + "  [0] id=20104 billno=MA-E01 material.number=MAT-R useqty=10 allocstatus=1"), out);
    }

    @Test
    void importCreatesAndAllocatesBillsFromTheUsageOrIsRefused() {
        // The import is walked through its gates in order: no account, then period 301, then
        // period 302 while a close-account row for org 101, account 201 and period 302 exists,
        // then success once that row is deleted. Rows with fid above 900000000 are the ones the
        // import generated.
        String out = Runner.run("open aca_matalloc list\nclick importcollc\nfilter costaccount.name=201 period=301\n"
                + "click importcollc\nfilter period=302\nsql insert into t_cad_closeaccount (fid, forgid, fcostaccountid,"
                + " fperiodid) values (20951, 101, 201, 302)\nclick importcollc\nsql delete from t_cad_closeaccount\n"
                + "click importcollc\nsql select fmatcollect, fallocstatus, fcostobjectid, fuseamount from t_sca_matalloc"
                + " where fid > 900000000\nsql select fprice, felemententryid from t_sca_matallocentry where fid > 900000000"
                + " and famount = 48\nselect 2\nclick bar_confirm\nclick importcollc\n"
                + "deny aca_matalloc 47156aff000000ac 101\nclick importcollc");
        // The first click comes before any cost-account filter and is refused with a tip, without
        // opening the progress form.
        assertTrue(out.contains("> click importcollc\ntip: \u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002"), out);
        assertTrue(out.contains("tip: \u64cd\u4f5c\u5931\u8d25\uff0c\u4e0d\u5141\u8bb8\u5bf9\u975e\u5f53\u524d\u671f\u95f4\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002"), out);
        // This tip names Account One, the name of account 201. It comes from the inserted
        // close-account row, and it stops appearing once the row is deleted.
        assertTrue(out.contains("tip: \u6210\u672c\u8d26\u7c3fAccount One\u5f53\u524d\u671f\u95f4\u5df2\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5bfc\u5165\u3002"), out);
        // A successful run opens and closes cad_progress, reports three bills and refreshes
        // billlistap, so the generated bills appear in the list.
        assertTrue(out.contains("open form cad_progress\ncaption \u5bfc\u5165\u6570\u636e\nsuccess: \u5904\u7406\u5b8c\u6210\nclosed cad_progress\n"
                + "success: 引入并分配3张单据。\nupdate billlistap"), out);
        assertTrue(out.contains("fprice | felemententryid\n12 | 601\n"), out);
        // Each imported bill points at its usage row (20211 to 20213) and starts at allocation
        // status 1. Only 20212 received a cost object (501), and it carries the entry with amount
        // 48.
        assertTrue(out.contains("20211 | 1 | 0 | 100\n20212 | 1 | 501 | 48\n20213 | 1 | 0 | 66"), out);
        // Row 2 was confirmed just before this click, so the re-import reports ACA_MATALLOC-00001
        // as confirmed and not re-importable.
        assertTrue(out.contains("message: \u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002\n  \u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002\n"
                + "  材料耗用分配 | Error | ACA_MATALLOC-00001: 单据已确认，不能重新引入。"), out);
        // Once deny withdraws that permission item for org 101, the last import click ends in an
        // error notification instead of running.
        assertTrue(out.endsWith("> click importcollc\nerror notification: "
                + "\u65e0\u201c\u6750\u6599\u8017\u7528\u5206\u914d\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002"), out);
    }

    @Test
    void ecaImportsTheCostRecordsAndTracksUpToThem() {
        String out = Runner.run("open aca_matalloc list app=eca\nfilter costaccount.name=201\nclick importcollc\n"
                + "click bar_trackup\nselect 1\nclick bar_trackup");
        assertTrue(out.contains("success: 引入完成：生成2张单据，跳过0条数据。\noperation extensionpoint succeeded"), out);
        // The generated bill 900000004 (useqty 5) is the one later selected as row 1. Its track-up
        // target CR-002 carries the same quantity 5.
        assertTrue(out.contains("  [1] id=900000004 billno=ACA_MATALLOC-00002 material.number=MAT-R useqty=5 allocstatus=1"), out);
        assertTrue(out.contains("tip: \u8bf7\u9009\u62e9\u9700\u8981\u4e0a\u67e5\u7684\u6570\u636e\u3002"), out);
        // The cost-record list opens in a new tab with sqlQuery and isShowTitle set, and it shows
        // only the one record the selected bill came from.
        assertTrue(out.endsWith("show cal_costrecord_subentity MainNewTabPage params {sqlQuery=true, isShowTitle=true}\n"
                + "open list cal_costrecord_subentity\nlist cal_costrecord_subentity: 1 rows\n"
                + "  [0] id=20302 billno=CR-002 material.number=MAT-R qty=5 amount=60"), out);
    }

    @Test
    void directImportAsksToOpenTheCollectReportWhenBillsWereSkipped() {
        // Bill 0 is confirmed before the tblschema import, and the import then reports one skipped
        // row and asks whether to open the collect report. Answering Yes opens the report for the
        // collect run 900000007.
        String out = Runner.run(DIRECT + LIST + "select 0\nclick bar_confirm\nclick tblschema\nanswer Yes\nclose\n"
                + "filter org.id=\nclick tblschema\nfilter org.id=102\nclick tblschema");
        assertTrue(out.contains("confirm [showReport] 引入完成：生成2张单据，跳过1条数据。是否查看归集报告？ (OKCancel)\n"
                + "> answer Yes\nshow cad_colreport MainNewTabPage params {id=900000007}\nopen bill cad_colreport\n"
                + "caption \u6750\u6599\u8017\u7528\u5206\u914d\u5f52\u96c6\u62a5\u544a"), out);
        // With the org filter cleared, tblschema is refused with a tip before anything is
        // imported.
        assertTrue(out.contains("> click tblschema\ntip: \u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002"), out);
        // Org 102 passes the org check but is refused with a different tip.
        assertTrue(out.endsWith("tip: \u9009\u4e2d\u7684\u6838\u7b97\u7ec4\u7ec7\u6ca1\u6709\u7ed3\u675f\u521d\u59cb\u5316\u7684\u6210\u672c\u8d26\u7c3f\u3002"), out);
    }

    @Test
    void commonAllocationSpreadsThePeriodsCommonBillsOrSaysWhy() {
        String out = Runner.run(DIRECT + LIST + "click commonalloc\nsql select fqty, famount, fprice from t_sca_matallocentry"
                + " where fid = 20103\nsql update t_sca_matalloc set fcostdriverid = 20003 where fid = 20103\n"
                + "click commonalloc\nfilter costaccount.name=203\nclick commonalloc");
        assertTrue(out.contains("> click commonalloc\nsuccess: \u5206\u914d\u6210\u529f\u3002\nupdate billlistap"), out);
        // Each entry price is amount divided by quantity, rounded to four places: 15 / 2 = 7.5 and
        // 35 / 3 = 11.6667.
        assertTrue(out.contains("fqty | famount | fprice\n2 | 15 | 7.5\n3 | 35 | 11.6667"), out);
        // With driver 20003, MA-003 finds no matching driver values, so the allocation is reported
        // as an error against that bill number.
        assertTrue(out.contains("message: \u6750\u6599\u8017\u7528\u5206\u914d\u5bfc\u5165\u6570\u636e\u3002\n  "
                + "\u5206\u914d\u6570\u636e\n  \u5206\u914d\u6570\u636e | Error | MA-003: 没有符合的分配标准值。"), out);
        // The click on account 203 ends in a failure message rather than a success.
        assertTrue(out.contains("message: \u5206\u914d\u5931\u8d25\u3002\u5f53\u524d\u671f\u95f4\u5185\u6ca1\u6709\u53ef\u5206\u914d\u7684\u6570\u636e\u3002"), out);
    }

    @Test
    void reportsOpenWithTheirParams() {
        // Both report buttons take their org and account from the list filter, here org 101 and
        // account 201.
        String out = Runner.run(LIST + "click colreport\nclose\nclick allocreport");
        assertTrue(out.contains("show cad_colreport MainNewTabPage params {appnum=aca, org=101, colobj=matalloc}\n"
                + "open list cad_colreport\ncaption \u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u62a5\u544a"), out);
        // The allocation report is opened with task name 8 next to the filtered org and account
        // ids.
        assertTrue(out.contains("show cad_allocreport MainNewTabPage params {taskname=8, orgId=101, accountId=201}"), out);
    }

    @Test
    void deletingAllocatedBillsAsksFirst() {
        String out = Runner.run(LIST + "select 0 2\nclick tbldel\nanswer Yes\nselect 0\nclick tbldel");
        // After the Yes, both selected rows (MA-001 and MA-003) are gone and only 20102 is left.
        assertTrue(out.contains("confirm [delete] MA-001,"
                + "\u6750\u6599\u8017\u7528\u8bb0\u5f55\u5df2\u7ecf\u5206\u914d\uff0c\u5220\u9664\u540e\u9700\u8981\u91cd\u65b0\u5f15\u5165\u6570\u636e\u5e76\u5206\u914d\u3002\u786e\u8ba4\u5220\u9664\uff1f (OKCancel)\n"
                + "> answer Yes\nsuccess: \u5220\u9664\u6210\u529f\u3002\nlist aca_matalloc: 1 rows\n  [0] id=20102"), out);
        assertTrue(out.endsWith("> click tbldel\nlist aca_matalloc: 0 rows\noperation delete succeeded"), out);
    }

    @Test
    void allocateConfirmAndUnconfirmWorkOnTheSelectionAndRefresh() {
        // Account 204 is first marked with the eliminate-price flag so its allocation is refused.
        // Account 201 is then allocated, and afterwards bill 20103 is given driver 20003 and
        // allocated alone so that it fails.
        String out = Runner.run("sql update t_cal_costaccount set feliminprice = '1' where fid = 204\n"
                + "open aca_matalloc list\nfilter costaccount.name=204\nclick bar_allocate\nfilter costaccount.name=201\n"
                + "click bar_allocate\nsql select fallocstatus from t_sca_matalloc where fid = 20103\nselect 0\n"
                + "sql update t_sca_matalloc set fcostdriverid = 20003 where fid = 20103\nselect 2\nclick bar_allocate\nselect 0\n"
                + "click bar_confirm\nselect 0\nclick bar_unconfirm");
        // The eliminate-price refusal cancels op_allocate before it runs, so no refresh follows.
        assertTrue(out.contains("tip: "
                + "\u96c6\u56e2\u6210\u672c\u6838\u7b97\u201c\u5254\u9664\u52a0\u4ef7\u201d\u6a21\u5f0f\u4e0b\uff0c\u96c6\u56e2\u7ec4\u7ec7\u3001\u6cd5\u4eba\u7ec4\u7ec7\u7684\u96c6\u56e2\u6210\u672c\u8d26\u7c3f\u4e0d\u5141\u8bb8\u5206\u914d\u3002\n"
                + "operation op_allocate cancelled"), out);
        assertTrue(out.contains("operation op_allocate succeeded\nupdate billlistap"), out);
        // A failed allocation still refreshes the list, and the failure carries the bill number
        // MA-003 with the driver-value message.
        assertTrue(out.contains("operation op_allocate failed: MA-003: 没有符合的分配标准值。\nupdate billlistap"), out);
        assertTrue(out.contains("fallocstatus\n1\n"), out);
        // Confirm moves MA-001 from status 1 to 2 and unconfirm moves it back, and each is
        // followed by a list refresh showing the new status.
        assertTrue(out.contains("operation op_confirm succeeded\nupdate billlistap\nlist aca_matalloc: 3 rows\n"
                + "  [0] id=20101 billno=MA-001 material.number=MAT-R useqty=10 allocstatus=2"), out);
        assertTrue(out.contains("operation op_unconfirm succeeded\nupdate billlistap\nlist aca_matalloc: 3 rows\n"
                + "  [0] id=20101 billno=MA-001 material.number=MAT-R useqty=10 allocstatus=1"), out);
    }

    @Test
    void voucherNeedsConfirmedBillsOfWholeSourceBillsIsWrittenBackAndTellsOfAFailure() {
        // Vouchering is tried on unconfirmed bills, then on half of a source bill's batch, then on
        // both confirmed bills, then again on bills that already carry a voucher.
        String out = Runner.run(LIST + "select 0 1\nclick bar_voucher\nselect 1\nclick bar_voucher\nselect 0\n"
                + "click bar_confirm\nselect 1 2\nclick bar_confirm\nselect 2\nclick bar_unconfirm\nselect 0 1\n"
                + "click bar_voucher\n"
                + "sql select fid, fcreatvoucher, fvouchernum from t_sca_matalloc where fid in (20101, 20102)\n"
                + "select 0 1\nclick bar_voucher");
        assertTrue(out.contains("tip: \u5355\u636e\u201cMA-001\u201d\u7684\u5206\u914d\u72b6\u6001\u4e0d\u662f\u5df2\u786e\u8ba4\u72b6\u6001\uff0c\u4e0d\u80fd\u751f\u6210\u51ed\u8bc1\u3002"
                + "\noperation generatevoucher cancelled"), out);
        // MA-001 and MA-002 share source bills, so vouchering MA-002 alone is refused with a tip
        // naming both bills.
        assertTrue(out.contains("tip: \u5355\u636e\u201cMA-001\u3001MA-002\u201d"
                + "\u5bf9\u5e94\u6e90\u5355\u4e0e\u672c\u6279\u6b21\u751f\u6210\u51ed\u8bc1\u7684\u5355\u636e\u5bf9\u5e94\u6e90\u5355\u4e00\u81f4\uff0c\u5e94\u4e00\u5e76\u9009\u4e0a\u8fdb\u884c\u751f\u6210\u51ed\u8bc1\u3002"), out);
        // The successful run writes fcreatvoucher = 1 and the same voucher number GL_VOUCHER-00001
        // back to both bills.
        assertTrue(out.contains("operation generatevoucher succeeded\n> sql select fid, fcreatvoucher, fvouchernum from "
                + "t_sca_matalloc where fid in (20101, 20102)\nfid | fcreatvoucher | fvouchernum\n"
                + "20101 | 1 | GL_VOUCHER-00001\n20102 | 1 | GL_VOUCHER-00001\n"), out);
        // Even with errors, the confirm and unconfirm operations refresh the list.
        assertTrue(out.contains("> click bar_confirm\noperation op_confirm failed: 2 errors\nupdate billlistap\n"), out);
        assertTrue(out.contains("> click bar_unconfirm\noperation op_unconfirm failed: 1 errors\nupdate billlistap\n"), out);
        // The second vouchering of 20101 fails in the voucher operation itself, and a tip follows
        // that points to the voucher report.
        assertTrue(out.endsWith("operation generatevoucher failed: bill 20101 already has a voucher\n"
                + "tip: \u51ed\u8bc1\u751f\u6210\u5931\u8d25\uff0c\u9519\u8bef\u8be6\u60c5\u8bf7\u67e5\u770b\u51ed\u8bc1\u751f\u6210\u62a5\u544a\u3002"), out);
    }

    @Test
    void reworkIsSetAndCancelledOnTheBillAndItsCostRecordsInTheCurrentPeriodOnly() {
        // Rework is refused without a chosen period, then refused without a selection after the
        // period filter, then set on 20101 and cancelled. After that the bill is moved to period
        // 301, which is no longer current, and the refusal is checked again in a freshly opened
        // list.
        String out = Runner.run(LIST + "select 0\nclick bar_isreturnitem\nfilter period=302\nclick bar_isreturnitem\nselect 0\n"
                + "click bar_isreturnitem\n"
                + "sql select fisreturnitem from t_sca_matalloc where fid = 20101\n"
                + "sql select fisrework from t_cal_calcostrecordentry\nselect 0\nclick bar_noreturnitem\n"
                + "sql select fisrework from t_cal_calcostrecordentry\nsql update t_sca_matalloc set fperiodid = 301\n"
                + "filter period=301\nselect 0\nclick bar_isreturnitem\nclose\nopen aca_matalloc list\nfilter period=301\nselect 0\n"
                + "click bar_isreturnitem");
        // The operation reports success even when nothing is selected; the refusal comes as the
        // tip that follows it.
        assertTrue(out.contains("> click bar_isreturnitem\noperation op_isreturnitem succeeded\ntip: \u8bf7\u9009\u62e9\u9700\u8981\u8fd4\u5de5\u7684\u6570\u636e\u3002"), out);
        assertTrue(out.contains("> select 0\n> click bar_isreturnitem\noperation op_isreturnitem succeeded\ntip: \u8bf7\u9009\u62e9\u5177\u4f53\u7684\u6838\u7b97\u5468\u671f\u3002\n"), out);
        // Setting rework marks the bill and its cost-record entries. Only the first of the two
        // cost-record entries is flagged (1 then 0).
        assertTrue(out.contains("success: \u8bbe\u7f6e\u8fd4\u5de5\u6210\u529f\n> sql select fisreturnitem from t_sca_matalloc where fid = 20101\n"
                + "fisreturnitem\n1\n> sql select fisrework from t_cal_calcostrecordentry\nfisrework\n1\n0"), out);
        // Cancelling clears the flag on both cost-record entries again.
        assertTrue(out.contains("success: \u53d6\u6d88\u8fd4\u5de5\u6210\u529f\n> sql select fisrework from t_cal_calcostrecordentry\nfisrework\n0\n0"), out);
        assertTrue(out.contains("tip: \u6838\u7b97\u671f\u95f4\u9700\u4e3a\u5f53\u524d\u671f\u95f4\u3002\n> close\n"), out);
        // A freshly reopened list on period 301 gives the same current-period tip, so that tip
        // depends on the bill's period and not on state left in the closed list.
        assertTrue(out.endsWith("> click bar_isreturnitem\noperation op_isreturnitem succeeded\n"
                + "tip: \u6838\u7b97\u671f\u95f4\u9700\u4e3a\u5f53\u524d\u671f\u95f4\u3002"), out);
    }

    @Test
    void hyperlinkReallocatesAnUnconfirmedCommonBillBeforeItOpens() {
        String out = Runner.run(LIST + "row billlistap 2\nshow allocstatus entryentity\nclose\nrow billlistap 1\nshow allocstatus");
        assertTrue(out.contains("allocstatus = 1\nentryentity: 2 rows\n  [0] seq=1 costobejctentry=CO-A"), out);
        // The second spread row holds allocation value 7, quantity 3 and amount 35, and its price
        // is 35 / 3 rounded to 11.6667.
        assertTrue(out.contains("allocvalue=7 qty=3 amount=35 price=11.6667"), out);
        assertTrue(out.endsWith("open bill aca_matalloc pk=20102\nvisible false collconfig srcbilltype nsrcauditdate\n"
                + "enable false contentpanelflex bar_confirm\nvisible false bar_allocate\n"
                + "enable false costdriver processcostdriver entryentity\nenable false allocdim\nvisible true manuorg\n"
                + "visible true product\nvisible true productnum\nvisible false processentryid\n> show allocstatus\nallocstatus = 2"), out);
        // No step in the script may produce any output containing "error".
        assertFalse(out.contains("error"), out);
    }
}
