/*
 * Exercises the list of WIP material count bills through scripted sessions. Each test feeds one
 * newline-separated script to Runner.run and checks the returned transcript with contains, and
 * with endsWith for its last lines. Commands run in order against one shared database, so an sql
 * statement in the middle of a script changes what later commands see. An expected fragment that
 * spans several echoed commands also pins their order. List rows are compared through the ROW
 * template so every test matches the same column layout.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class TerminalWipMatCheckListTest {

    /** The list on the cost account CA0 of org 101, with the counts imported from the component lists. */
    private static final String IMPORTED = "open aca_terminalwipmatcheck list\nfilter costaccount=203\nclick importmftstock\n";
    /**
     * The placeholders are, in order: row index, bill id, entry id, bill number, cost center
     * number, bill status, quantity, cost object bill number and allocation status; the material
     * is always MAT-R.
     */
    private static final String ROW = "  [%d] id=%d entryid=%d billno=%s costcenter.number=%s billstatus=%s"
            + " entryentity.material.number=MAT-R entryentity.qty=%s entryentity.costobject.billno=%s"
            + " entryentity.allocstatus=%s";

    /**
     * With org=102 the list holds only the row kept in legal (TW-L1 on CC3, status C), and each
     * cost-center filter still leaves that row. Clearing the org filter empties the list. After
     * the deny on org 102 the org picker offers only ORG1. The list opened with
     * formBill=aca_terminalwipmatrpt shows the same row, but once every bill is set to status A a
     * refresh shows none, so that entry keeps only status C bills. With feliminprice set on
     * account 204, the plain list filtered to 204 shows the row at status A.
     */
    @Test
    void listShowsTheChosenOrgAndAccountAndFromTheReportOnlyAuditedCounts() {
        String out = Runner.run("open aca_terminalwipmatcheck list org=102\nfilter costcenter.id=901\n"
                + "filter costcenter.id=903\nfilter org=\ndeny bos_org 47150e89000000ac 102\nf7 org\n"
                + "open aca_terminalwipmatcheck list formBill=aca_terminalwipmatrpt org=102 costaccount=202\n"
                + "sql update t_aca_terminalwipmatcheck set fbillstatus = 'A'\nop refresh\n"
                + "sql update t_cal_costaccount set feliminprice = '1' where fid = 204\n"
                + "open aca_terminalwipmatcheck list\nfilter costaccount=204");
        String legal = String.format(ROW, 0, 40901, 40911, "TW-L1", "CC3", "C", "4", "CO-C", "0");
        assertTrue(out.contains("open list aca_terminalwipmatcheck\nlist aca_terminalwipmatcheck: 1 rows\n" + legal), out);
        assertTrue(out.contains("> filter costcenter.id=901\nlist aca_terminalwipmatcheck: 1 rows\n"), out);
        assertTrue(out.contains("> filter costcenter.id=903\nlist aca_terminalwipmatcheck: 1 rows\n"), out);
        assertTrue(out.contains("> filter org=\nlist aca_terminalwipmatcheck: 0 rows"), out);
        assertTrue(out.contains("f7 bos_org: 1 rows\n  id=101 number=ORG1"), out);
        // The row must be followed directly by the next echoed sql command, so the list opened
        // from the report holds exactly that one row.
        assertTrue(out.contains("costaccount=202\nopen list aca_terminalwipmatcheck\nlist aca_terminalwipmatcheck: 1 rows\n"
                + legal + "\n> sql"), out);
        assertTrue(out.contains("> op refresh\nlist aca_terminalwipmatcheck: 0 rows"), out);
        assertTrue(out.endsWith("> filter costaccount=204\nlist aca_terminalwipmatcheck: 1 rows\n"
                + String.format(ROW, 0, 40901, 40911, "TW-L1", "CC3", "A", "4", "CO-C", "0")), out);
    }

    /**
     * Each refusal is identified by the tip right after its click, in script order. First comes
     * import on the default account. Then allocation is tried on org 102, then with cost center
     * 903 disabled, then with the org filter cleared, then on account 204 in feliminprice mode,
     * and last on account 203 after row 31012 of t_cal_sysctrlentry is deleted. The check-setting
     * dialog then refuses to confirm until an org is chosen.
     */
    @Test
    void allocateAndImportRefuseWithTheirTipsAndTheCheckSettingReturnsItsTips() {
        String out = Runner.run("open aca_terminalwipmatcheck list\nclick importmftstock\nfilter org=102\nclick bar_alloc\n"
                + "sql update t_bd_costcenter set fenable = '0' where fid = 903\nclick bar_alloc\nfilter org=\n"
                + "click bar_alloc\nfilter org=101\nfilter costaccount=204\n"
                + "sql update t_cal_costaccount set feliminprice = '1' where fid = 204\nclick bar_alloc\n"
                + "filter costaccount=203\nsql delete from t_cal_sysctrlentry where fentryid = 31012\nclick bar_alloc\n"
                + "click checkSetting\nclick btnok\nset org 101\nset checktype 2\nclick btnok\n"
                + "sql select forgid, fchecktype from t_aca_checksetting");
        assertTrue(out.contains("> click importmftstock\ntip: 引入失败，成本计算方法未设置“工单法”，不能执行“引入组件清单”。\n"), out);
        assertTrue(out.contains("> click bar_alloc\ntip: 分配失败，所有成本中心不存在“期末在产品数量”及“期末在产品成本调整数量”。\n"), out);
        assertTrue(out.contains("> click bar_alloc\ntip: 当前核算组织未找到可用的成本中心，请检查。\n"), out);
        assertTrue(out.contains("> click bar_alloc\ntip: 核算组织或者成本账簿为空，请检查。\n"), out);
        assertTrue(out.contains("> click bar_alloc\ntip: 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许操作。\n"), out);
        // The setting dialog opens modal with empty params, and confirming without an org only
        // shows a tip and leaves the dialog open.
        assertTrue(out.contains("> click bar_alloc\ntip: 该核算组织下成本账簿的当前期间为空，请检查。\n> click checkSetting\n"
                + "show aca_checksetting Modal params {}\nopen form aca_checksetting\n> click btnok\ntip: 请选择核算组织。\n"), out);
        // With org 101 and check type 2 set, confirming closes the dialog, reports success and
        // refreshes the list.
        assertTrue(out.contains("closed aca_checksetting\nsuccess: 盘点设置保存成功。\nlist aca_terminalwipmatcheck: 0 rows\n"
                + "operation refresh succeeded"), out);
        // Exactly one setting row remains in the table, and it holds org 101 and type 2.
        assertTrue(out.endsWith("forgid | fchecktype\n101 | 2"), out);
        // No click in the script reaches the alloc operation itself, because every refusal happens
        // before it runs.
        assertFalse(out.contains("operation alloc"), out);
    }

    /**
     * Saved counts with fchecknum 0 for cost objects 40501 and 40502 leave nothing to import, so
     * the first import only refreshes the list and shows a message. Once they are deleted, import
     * builds one bill ACA_TERMINALWIPMATCHECK-00001 on cost center 901, period 302, status A, with
     * one row per cost object. A later import first asks whether to clear the existing data:
     * Cancel changes nothing, OK rebuilds the data, and the org still ends with exactly one bill.
     */
    @Test
    void importMakesTheCountsFromTheComponentListsAndClearsThemOnlyWhenConfirmed() {
        String out = Runner.run("open aca_terminalwipmatcheck list\nfilter costaccount=203\n"
                + "sql insert into t_aca_wipcostchecksave (fid, forgid, fcostaccountid, fperiodid, fcostcenterid,"
                + " fcostobjectid, fchecknum) values (40001, 101, 203, 302, 901, 40501, 0),"
                + " (40002, 101, 203, 302, 901, 40502, 0)\n"
                + "click importmftstock\nsql delete from t_aca_wipcostchecksave\nclick importmftstock\n"
                + "sql select fbillno, fcostcenterid, fperiodid, fbookdate, fcurrencyid, fbillstatus from t_aca_terminalwipmatcheck"
                + " where forgid = 101\nsql select fmaterialid, fqty, funitid, flotid, fsource, fallocstatus, fcostobjectid,"
                + " fcostmaterialid, fsrcbillrow from t_aca_terminalwipmatcheckentry where fid > 900000000\n"
                + "click importmftstock\nanswer Cancel\nclick importmftstock\nanswer OK\n"
                + "sql select count(*) from t_aca_terminalwipmatcheck where forgid = 101");
        assertTrue(out.contains("list aca_terminalwipmatcheck: 0 rows\noperation refresh succeeded\n"
                + "message: 没有可引入的组件清单数据。"), out);
        assertTrue(out.contains("list aca_terminalwipmatcheck: 2 rows\n"
                + String.format(ROW, 0, 900000003, 900000001, "ACA_TERMINALWIPMATCHECK-00001", "CC1", "A", "6", "CO-W1", "0")
                + "\n" + String.format(ROW, 1, 900000003, 900000002, "ACA_TERMINALWIPMATCHECK-00001", "CC1", "A", "3",
                "CO-W2", "0")), out);
        assertTrue(out.contains("ACA_TERMINALWIPMATCHECK-00001 | 901 | 302 | 2026-02-28 00:00:00.0 | 1 | A\n"), out);
        // Both rows count material 403, but their quantities (6 and 3), lots (40951 and 0) and
        // cost materials (401 and 402) follow their own cost objects, and srcbillrow numbers them
        // 1 and 2.
        assertTrue(out.contains("403 | 6 | 801 | 40951 | 1 | 0 | 40501 | 401 | 1\n"
                + "403 | 3 | 801 | 0 | 1 | 0 | 40502 | 402 | 2\n"), out);
        // Answering Cancel ends the command, so the next echoed line is the following click and no
        // list refresh appears between them.
        assertTrue(out.contains("> click importmftstock\noperation importbyhand succeeded\nconfirm [callbackkey_delete] 执行系统数据引入，"
                + "会清空已存在的数据，是否继续？ (OKCancel)\n> answer Cancel\n> click importmftstock"), out);
        // Confirming produces new ids (the bill becomes 900000008 instead of 900000003), so the
        // old rows are removed and created again rather than updated.
        assertTrue(out.contains("> answer OK\nlist aca_terminalwipmatcheck: 2 rows\n  [0] id=900000008"), out);
        assertTrue(out.endsWith("count(*)\n1"), out);
    }

    /**
     * A new bill 00002 on cost center 901 with quantity 9 and amount 100 is saved beside the
     * imported bill. While both bills are unaudited, the report is refused and allocation fails
     * once per bill. After bill 00002 is audited, allocating rows 0 and 2 writes allocation rows
     * only for its entry 900000004. The report then opens only when every selected row is
     * allocated.
     */
    @Test
    void allocationSpreadsOnlyAuditedCountsAndTheReportOpensForAllocatedOnes() {
        String out = Runner.run(IMPORTED + "click tblnew\nset costcenter 901\nop newentry\nset material 403 0\nset qty 9 0\n"
                + "set amount 100 0\nclick bar_save\nclose\nop refresh\nselect 0 2\nclick assignquery\nclick bar_alloc\n"
                + "select 2\nclick tblaudit\nselect 0 2\nclick bar_alloc\nsql select fentryid, falloccostobjectid, fwipqty,"
                + " fallocqty, fallocamt from t_aca_terminalwipmatalloc order by fentryid, fseq\nselect 1 2\nclick assignquery\n"
                + "select 2\nclick assignquery\nclose\ndeny aca_terminalwipmatcheck 2BF6P7X=5LHZ\nclick assignquery");
        // The report is refused while any selected row still has allocation status 0.
        assertTrue(out.contains("> click assignquery\ntip: 存在未分配的数据。"), out);
        assertTrue(out.contains("> click bar_alloc\noperation alloc failed: 2 errors\n"), out);
        // Each error line ends with \r\n, and bill 00002 is reported before bill 00001.
        assertTrue(out.contains("operation refresh succeeded\nmessage: ACA_TERMINALWIPMATCHECK-00002: billstatus is not C\r\n"
                + "ACA_TERMINALWIPMATCHECK-00001: billstatus is not C\r\n\n> select 2"), out);
        // After allocation, bill 00002 shows status C, allocation status 1 and no cost object,
        // while the imported rows stay at status A and allocation status 0.
        assertTrue(out.contains(String.format(ROW, 0, 900000003, 900000001, "ACA_TERMINALWIPMATCHECK-00001", "CC1", "A", "6",
                "CO-W1", "0") + "\n" + String.format(ROW, 1, 900000003, 900000002, "ACA_TERMINALWIPMATCHECK-00001", "CC1",
                "A", "3", "CO-W2", "0") + "\n" + String.format(ROW, 2, 900000005, 900000004, "ACA_TERMINALWIPMATCHECK-00002",
                "CC1", "C", "9", "", "1") + "\noperation refresh"), out);
        // The amount 100 is split in the fwipqty ratio of 20 to 8, where 8 is CO-W2's 10 less its
        // -2 adjustment. That gives 100*20/28 = 71.43 and 100*8/28 = 28.57 after rounding to two
        // places.
        assertTrue(out.contains("fentryid | falloccostobjectid | fwipqty | fallocqty | fallocamt\n"
                + "900000004 | 40501 | 20 | 6 | 71.43\n"
                + "900000004 | 40502 | 8 | 3 | 28.57\n"), out);
        // With only row 2 selected, the report opens in a new tab with org 101, account 203 and
        // that single entry id.
        assertTrue(out.contains("> click assignquery\ntip: 存在未分配的数据。\n> select 2\n> click assignquery\n"
                + "show aca_terminalwipmatrpt MainNewTabPage params {costaccount=203, entryids=[900000004], org=101}\n"
                + "open form aca_terminalwipmatrpt\n"), out);
        // After this deny the click on assignquery prints nothing, so the transcript ends with the
        // echoed command.
        assertTrue(out.endsWith("closed aca_terminalwipmatrpt\n> deny aca_terminalwipmatcheck 2BF6P7X=5LHZ\n"
                + "> click assignquery"), out);
    }

    /**
     * Reference on account 204 copies the row kept in legal into a new bill 00001 with CO-C,
     * quantity 4 and status A. A second reference leaves only bill 00002 for that account, on cost
     * center 903. A new bill takes its org, org id and account from the list filter and leaves the
     * cost center empty. Copying a bill set to C opens the copy at status A. Without an org
     * filter, new shows a tip yet still reports success, while after the last deny it is cancelled
     * with a permission tip.
     */
    @Test
    void referenceCopiesTheLegalEntityCountsAndNewBillsNeedOrgAccountAndAddPermission() {
        String out = Runner.run("open aca_terminalwipmatcheck list\nfilter costaccount=204\nclick importcropdata\n"
                + "click importcropdata\nsql select fbillno, forgid, fcostaccountid, fcostcenterid, fperiodid, fbillstatus"
                + " from t_aca_terminalwipmatcheck where fcostaccountid = 204\ndeny aca_terminalwipmatcheck 4A9BGL+QOEMK\n"
                + "click importcropdata\ndeny aca_equivalent 47156aff000000ac\nclick tblnew\nclose\nselect 0\n"
                + "sql update t_aca_terminalwipmatcheck set fbillstatus = 'C'\nclick tblcopy\nshow billstatus\nclose\n"
                + "filter org=\nclick tblnew\ndeny aca_terminalwipmatcheck 47156aff000000ac\n"
                + "click tblnew");
        assertTrue(out.contains("> click importcropdata\nlist aca_terminalwipmatcheck: 1 rows\n"
                + String.format(ROW, 0, 900000002, 900000003, "ACA_TERMINALWIPMATCHECK-00001", "CC3", "A", "4", "CO-C", "0")
                + "\noperation refresh succeeded\nsuccess: 引用法人核算数据完成。"), out);
        // Nothing follows the single bill row before the next command, so the first bill for
        // account 204 is gone, and after the following deny the reference click prints nothing.
        assertTrue(out.contains("fbillstatus\nACA_TERMINALWIPMATCHECK-00002 | 101 | 204 | 903 | 302 | A\n"
                + "> deny aca_terminalwipmatcheck 4A9BGL+QOEMK\n> click importcropdata\n> deny"), out);
        // The deny on aca_equivalent does not stop this new bill from opening.
        assertTrue(out.contains("> click tblnew\nshow aca_terminalwipmatcheck params {org=[\"101\"], orgId=101, costaccount=204,"
                + " costcenter=}\nopen bill aca_terminalwipmatcheck\nenable false org"), out);
        assertTrue(out.contains("> click tblcopy\nopen bill aca_terminalwipmatcheck (copy)"), out);
        assertTrue(out.contains("> show billstatus\nbillstatus = A\n> close"), out);
        assertTrue(out.contains("> click tblnew\ntip: 请先选择核算组织。\noperation new succeeded"), out);
        assertTrue(out.endsWith("> click tblnew\ntip: 您没有“在产材料盘点”的“新增”操作的功能权限。\noperation new cancelled"), out);
    }
}
