/*
 * Exercises the WIP count form aca_wipcostcheck through scripted Runner.run sessions, checking the
 * transcripts by substring. In every row shown (startnum and startchangenum fixed at the values
 * printed), fincheckqty = currentfinish + finadjustqty, the book balance endproducting = startnum
 * + currentinput - fincheckqty, and the default checknum is endproducting + endproductchange.
 * profitnum is checknum minus that default. Saved counts in t_aca_wipcostchecksave come back
 * through refreshsavehand but not through op refresh.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class WipCostCheckTest {

    /** The count form on the second cost account CA0: CO-W1 (book WIP 20), CO-W2 (10, ending adjustment -2). */
    private static final String CA0 = "open aca_wipcostcheck\nset costaccount 203\nclick refreshsavehand\n";
    /**
     * Each value tuple appended to this prefix becomes one saved count, with the modifier as its
     * last column.
     */
    private static final String SAVED = "sql insert into t_aca_wipcostchecksave (fid, forgid, fcostaccountid, fperiodid,"
            + " fmanuorgid, fcostcenterid, fcostobjectid, ffinadjustqty, fchecknum, fmodifier) values ";

    /**
     * The form opens on ORG1, account CA1 and period 2026-02. On account 203, CO-W1 gets balance
     * 10 + 50 - 40 = 20 and count 20. CO-W2 gets balance 5 + 20 - 15 = 10, and its -2 adjustment
     * makes its count 8. After their denies, the cost center picker lists only 901 and the org
     * picker only ORG1. Switching to org 102 hides manuorgf and clears the three filter fields,
     * and after the user command the reopened form shows no org.
     */
    @Test
    void formOpensOnTheUsersOrgAndLoadsTheWipWithItsPickersFiltered() {
        String out = Runner.run("open aca_wipcostcheck\nshow org costaccount periodf\nset costaccount 203\n"
                + "click refreshsavehand\nshow entryentity\nf7 manuorgf\nset manuorgf 111\nf7 manuorgf\nf7 costaccount\n"
                + "deny aca_wipcostchecksave 47150e89000000ac 902\nf7 costcenterf\ndeny bos_org 47150e89000000ac 102\n"
                + "f7 org\nset org 102\nshow manuorgf costaccount periodf\nuser 10 111\nopen aca_wipcostcheck\nshow org");
        assertTrue(out.contains("org = ORG1\ncostaccount = CA1\nperiodf = 2026-02"), out);
        assertTrue(out.contains("costobject=CO-W1 material=MAT-A auxpty=0 startnum=10 startchangenum=0 currentinput=50"
                + " currentfinish=40 finadjustqty=0 fincheckqty=40 endproductchange=0 endproducting=20 checknum=20"
                + " profitnum=0 user= "), out);
        assertTrue(out.contains("costobject=CO-W2 material=MAT-B auxpty=0 startnum=5 startchangenum=0 currentinput=20"
                + " currentfinish=15 finadjustqty=0 fincheckqty=15 endproductchange=-2 endproducting=10 checknum=8"
                + " profitnum=0 user= "), out);
        assertTrue(out.contains("> set manuorgf 111\n> f7 manuorgf\nf7 bos_org: 1 rows\n  id=112 number=MFG2"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 2 rows\n  id=201 number=CA1 name=Account One\n  id=203"), out);
        assertTrue(out.contains("f7 bos_costcenter: 1 rows\n  id=901 number=CC1"), out);
        assertTrue(out.contains("f7 bos_org: 1 rows\n  id=101 number=ORG1"), out);
        assertTrue(out.contains("visible false manuorgf\n> show manuorgf costaccount periodf\nmanuorgf = \ncostaccount = \n"
                + "periodf = \n"), out);
        assertTrue(out.endsWith("> show org\norg = "), out);
    }

    /**
     * A negative count is refused with a tip. 9.4 becomes 9, giving profitnum 9 - 8 = 1, and user
     * 10 is recorded. finadjustqty 3 makes fincheckqty 15 + 3 = 18, the balance 7 and the count 7
     * - 2 = 5. Setting it back to 0 also puts the count back to the default 8. A value of 30 would
     * push the balance below zero and -20 the finished quantity (15 - 20), so both are refused and
     * the row keeps its finadjustqty 0 values.
     */
    @Test
    void countEditsAreCheckedAndRoundedAndTheFinishedAdjustmentRecomputesTheRow() {
        String out = Runner.run(CA0 + "row entryentity 1\nset checknum -1 1\nset checknum 9.4 1\nshow entryentity\n"
                + "set finadjustqty 3 1\nshow entryentity\nset finadjustqty 0 1\nshow entryentity\n"
                + "set finadjustqty 30 1\nset finadjustqty -20 1\nshow entryentity");
        assertTrue(out.contains("> set checknum -1 1\ntip: 实盘数量必须大于或者等于零，请检查。\n> set checknum 9.4 1\n"
                + "update profitnum row 1"), out);
        assertTrue(out.contains("endproducting=10 checknum=9 profitnum=1 user=10"), out);
        assertTrue(out.contains("finadjustqty=3 fincheckqty=18 endproductchange=-2 endproducting=7 checknum=5 profitnum=0"), out);
        assertTrue(out.contains("> set finadjustqty 0 1\nupdate profitnum row 1\n"), out);
        assertTrue(out.contains("> set finadjustqty 30 1\ntip: 不能将期末在产品账存数调整为小于零,请检查。\n"
                + "> set finadjustqty -20 1\ntip: 不能将完工数量调整为小于零，请检查。\n"), out);
        // The user part is taken from the transcript itself, so only the numbers up to profitnum
        // are pinned here.
        assertTrue(out.endsWith("finadjustqty=0 fincheckqty=15 endproductchange=-2 endproducting=10 checknum=8"
                + " profitnum=0" + out.substring(out.lastIndexOf(" user="))), out);
    }

    /**
     * A saved CO-W2 row with finadjustqty 1 and count 6 shows on refreshsavehand as fincheckqty
     * 16, balance 9 and profitnum 6 - 7 = -1. Then op refresh reloads from the book without saved
     * counts and makes the manuorg columns visible. Clicking refreshchecknum sets CO-W1's count to
     * 0 (profitnum -20) and stores 0 for 40501, while 40502 keeps its saved 6. On account 201 it
     * only reports that there is nothing to refresh.
     */
    @Test
    void refreshShowsSavedCountsOrNotAndZeroesTheCountsOfOrdersClosedInThePeriod() {
        String out = Runner.run(CA0 + SAVED + "(40001, 101, 203, 302, 111, 901, 40502, 1, 6, 11)\nclick refreshsavehand\n"
                + "show entryentity\nop refresh\nshow entryentity\nclick refreshchecknum\nshow entryentity\n"
                + "sql select fcostobjectid, fchecknum from t_aca_wipcostchecksave order by fcostobjectid\n"
                + "set costaccount 201\nclick refreshchecknum");
        assertTrue(out.contains("finadjustqty=1 fincheckqty=16 endproductchange=-2 endproducting=9 checknum=6"
                + " profitnum=-1 user=11"), out);
        assertTrue(out.contains("success: 刷新数据成功。\nvisible true manuorgf manuorg manuorgname\n"
                + "operation refresh succeeded"), out);
        // After op refresh, CO-W2 is back to its book values with an empty user and optime.
        assertTrue(out.contains("endproducting=10 checknum=8 profitnum=0 user= optime=\n> click refreshchecknum"), out);
        assertTrue(out.contains("costobject=CO-W1 material=MAT-A auxpty=0 startnum=10 startchangenum=0 currentinput=50"
                + " currentfinish=40 finadjustqty=0 fincheckqty=40 endproductchange=0 endproducting=20 checknum=0"
                + " profitnum=-20"), out);
        assertTrue(out.contains("fcostobjectid | fchecknum\n40501 | 0\n40502 | 6\n"), out);
        assertTrue(out.endsWith("success: 无本期关闭工单的期末在产品数据，不需要刷新。"), out);
    }

    /**
     * Import opens bos_importstart with the saved-count form and its import plugin. An imported
     * count of 18 for CO-W1 shows as profitnum 18 - 20 = -2 by user 11. The import log lists only
     * the entry created by user 10, who records the edits in these sessions. handsave stores the
     * edited 9 for CO-W2 under user 10, and refreshsavehand brings it back. Account 204 in
     * feliminprice mode refuses to save, and the three denies then block export, import, save and
     * refresh, each with its own notification.
     */
    @Test
    void importLogExportAndSaveAreGatedAndTheSavedCountsComeBack() {
        String out = Runner.run(CA0 + "click showImportstart\nimport aca_wipcostchecksave org=101 costaccount=203 period=302"
                + " manuorg=111 costcenter=901 costobject=40501 checknum=18 modifier=11\nclose\nshow entryentity\nsql insert into t_bos_importlog (fid, fsourceobj, fcreator, fcreatetime,"
                + " fmodifytime) values (40002, 'aca_wipcostchecksave', 10, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),"
                + " (40003, 'aca_wipcostchecksave', 11, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)\nclick importdetails\nclose\n"
                + "click exportentry\nrow entryentity 1\nset checknum 9.4 1\nop handsave\nsql select fcostobjectid, fchecknum,"
                + " fmodifier from t_aca_wipcostchecksave order by fcostobjectid\nclick refreshsavehand\nshow entryentity\n"
                + "sql update t_cal_costaccount set feliminprice = '1' where fid = 204\nset costaccount 204\nop handsave\n"
                + "deny aca_wipcostcheck 47150e89000000ac\ndeny aca_wipcostcheck 0=KX5+QVF5+R\n"
                + "deny aca_wipcostcheck 1MA5KNE0EUUA\nclick exportentry\nclick showImportstart\nop handsave\nop refresh");
        assertTrue(out.contains("show bos_importstart Modal params {BillFormId=aca_wipcostchecksave, ImportPlugin="
                + "kd.macc.aca.opplugin.wipcostcheck.WipCostCheckImportPlugin, ListName=在产品盘点录入列表, ServiceAppId=aca}\n"
                + "open form bos_importstart"), out);
        assertTrue(out.contains("endproducting=20 checknum=18 profitnum=-2 user=11"), out);
        assertTrue(out.contains("show bos_importlog MainNewTabPage params {}\nopen list bos_importlog\n"
                + "caption 在产品盘点录入导入结果表\nlist bos_importlog: 1 rows\n  [0] id=40002"), out);
        assertTrue(out.contains("> click exportentry\noperation exportentry succeeded"), out);
        assertTrue(out.contains("operation handsave succeeded\nsuccess: 保存成功。"), out);
        // 40501 keeps the imported 18 and modifier 11, because only row 1 was edited before the
        // save.
        assertTrue(out.contains("fcostobjectid | fchecknum | fmodifier\n40501 | 18 | 11\n40502 | 9 | 10\n"), out);
        assertTrue(out.contains("endproducting=10 checknum=9 profitnum=1 user=10"), out);
        assertTrue(out.contains("error notification: 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许保存。\n"
                + "operation handsave cancelled"), out);
        assertTrue(out.contains("> click exportentry\nerror notification: 无“在产品盘点录入”的“查询”权限，请联系管理员。\n"
                + "> click showImportstart\nerror notification: 无“在产品盘点录入”的“保存”权限，请联系管理员。\n> op handsave"), out);
        assertTrue(out.endsWith("error notification: 无“在产品盘点录入”的“刷新”权限，请联系管理员。\n"
                + "operation refresh cancelled"), out);
        assertFalse(out.contains("error:"), out);
    }
}
