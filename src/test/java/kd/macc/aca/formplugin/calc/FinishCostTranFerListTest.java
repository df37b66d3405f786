/*
 * Tests the completed-cost transfer list through Runner scripts that start from the list form. The
 * scripts cover the org picker and list filter, the search-up button that opens source cost
 * records, the upgrade that fills voucher fields, and the by-hand import with its replace confirm
 * and voucher guards. Permission denials are set up in the script with deny lines before the
 * clicks they should affect.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class FinishCostTranFerListTest {

    /**
     * Every script begins by opening the list, so commands that follow act on it.
     */
    private static final String LIST = "open aca_finishcosttranfer list\n";

    @Test
    void listIsEmptyWithoutAnOrgAndSearchUpOpensTheSourceCostRecords() {
        // Denying org 102 leaves only 101 in the org picker. Search-up then needs a selection,
        // opens the single source bill for one row and the cost record list for two. It is refused
        // once cost record viewing is denied.
        String out = Runner.run(LIST + "deny bos_org 47150e89000000ac 102\nf7 org\nclick searchup\nselect 0\n"
                + "click searchup\nclose\nselect 0 1\nclick searchup\nclose\n"
                + "deny cal_costrecord_subentity 47150e89000000ac\nclick searchup\nfilter org=");
        assertTrue(out.contains("f7 bos_org: 1 rows\n  id=101 number=ORG1 name=Org One\n"), out);
        assertTrue(out.contains("> click searchup\ntip: 请选择需要上查的完工成本结转单。"), out);
        // With one row selected, search-up opens that row's source cost record bill, pk 50104,
        // directly and with empty params.
        assertTrue(out.contains("show cal_costrecord_subentity MainNewTabPage params {}\n"
                + "open bill cal_costrecord_subentity pk=50104"), out);
        // Two selected rows open the cost record list instead, filtered by calorg 101 and
        // costaccount 201.
        assertTrue(out.contains("show cal_costrecord_subentity MainNewTabPage params {useorgIdFilter=[], "
                + "source=CalHandleExpCostPlugin, calorg=101, costaccount=201}\nopen list cal_costrecord_subentity\n"
                + "list cal_costrecord_subentity: 2 rows\n  [0] id=50104 billno=CR-IN-3"), out);
        assertTrue(out.contains("> click searchup\ntip: 您没有“核算成本记录”的“查看”操作的功能权限。"), out);
        // Clearing the org filter leaves the list with 0 rows.
        assertTrue(out.endsWith("> filter org=\nlist aca_finishcosttranfer: 0 rows"), out);
    }

    @Test
    void upgradeFillsTheVoucherIdsFromTheTracker() {
        // Upgrade fills each old bill's voucher id and number from the tracker and then refreshes
        // the list.
        String out = Runner.run(LIST + "click tblupdate");
        // Both old bills get a voucher whether creatvoucher or sourcevoucher is the flag that is
        // set.
        assertTrue(out.contains("success: 数据升级成功\nlist aca_finishcosttranfer: 2 rows\n"
                + "  [0] id=50201 billno=FCT-OLD-1 period.number=2026-01 sourcebillno=CR-IN-3 sourcevoucher=false "
                + "creatvoucher=true voucherid=50802 vouchernum=GL-OLD-2\n"
                + "  [1] id=50202 billno=FCT-OLD-2 period.number=2026-01 sourcebillno=CR-IN-4 sourcevoucher=true "
                + "creatvoucher=false voucherid=50803 vouchernum=GL-OLD-3\noperation refresh succeeded"), out);
    }

    @Test
    void importMakesThePeriodsBillsAndReplacesThemOnlyAfterTheConfirm() {
        // Import first tips without a period. With period 302 it makes two bills, and later clicks
        // need a Yes to replace them. After row 0 gets a voucher the import is refused. Without
        // cost record viewing the import still runs but tips.
        String out = Runner.run(LIST + "click tblimport\nfilter period=302\nclick tblimport\nclick tblimport\n"
                + "answer Cancel\nclick tblimport\nanswer Yes\nselect 0\nclick tblvoucher\nclick tblimport\n"
                + "answer Yes\n"
                + "deny cal_costrecord_subentity 47150e89000000ac\nclick tblimport\nclick tblvoucher\n"
                + "sql select fmaterialid, fqty, famount from t_aca_finishcosttranferentry");
        assertTrue(out.contains("tip: 成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。"), out);
        // The log and message count two new bills and zero replaced. The second bill copies its
        // source record's voucher, 50801 GL-OLD-1.
        assertTrue(out.contains("operation log aca/aca_finishcosttranfer user 10: 引入数据: 引入完成：生成完工成本结转单2张，"
                + "替换上次引入的0张。\nlist aca_finishcosttranfer: 2 rows\n"
                + "  [0] id=900000007 billno=ACA_FINISHCOSTTRANFER-00001 period.number=2026-02 sourcebillno=CR-IN-1 "
                + "sourcevoucher=false creatvoucher=false voucherid=0 vouchernum=\n"
                + "  [1] id=900000008 billno=ACA_FINISHCOSTTRANFER-00002 period.number=2026-02 sourcebillno=CR-IN-2 "
                + "sourcevoucher=true creatvoucher=false voucherid=50801 vouchernum=GL-OLD-1\n"
                + "operation refresh succeeded\nmessage: 引入完成：生成完工成本结转单2张，替换上次引入的0张。"), out);
        // Cancel writes nothing, so the next echoed command follows at once.
        assertTrue(out.contains("confirm [callbackkey_delete] 重新引入会覆盖当前期间上次引入数据，请确定是否执行引入？ (OKCancel)\n"
                + "> answer Cancel\n> click tblimport"), out);
        // Yes replaces the two bills of the previous import.
        assertTrue(out.contains("> answer Yes\noperation log aca/aca_finishcosttranfer user 10: 引入数据: "
                + "引入完成：生成完工成本结转单2张，替换上次引入的2张。"), out);
        assertTrue(out.contains("error notification: 引入失败。上次引入的完工成本结转单已生成凭证，请先删除凭证。"), out);
        assertTrue(out.contains("> click tblimport\noperation importdatabyhand succeeded\n"
                + "tip: 您没有“核算成本记录”的“查看”操作的功能权限。"), out);
        // The voucher click acts on bill 900000018, which already has a voucher.
        assertTrue(out.contains("operation generatevoucher failed: bill 900000018 already has a voucher\n"
                + "tip: 凭证生成失败，错误详情请查看凭证生成报告。"), out);
        // The last three entry rows are materials 401 and 402 with their quantities and amounts.
        assertTrue(out.endsWith("fmaterialid | fqty | famount\n401 | 10 | 1000\n402 | 5 | 400\n401 | 2 | 200"), out);
    }
}
