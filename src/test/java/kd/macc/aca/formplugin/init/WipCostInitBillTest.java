/*
 * Drives the WIP cost initialisation bill, aca_wipcostinit, and the WIP entry bill, aca_wipenter,
 * through scripted sessions and checks their transcripts. The tests cover a new bill's prefill
 * from the list filter, pickers that refuse to open until their prerequisite fields are filled,
 * field changes that fill dependent fields, sub-item amounts that add up to their sub-material row
 * and are spread back when that row changes, and operation checks from which close is left out.
 * Most scripts start from fixture org 101, account 205, cost centre 901 (CC1) and cost object
 * 60400 (CO-MO1).
 */
package kd.macc.aca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class WipCostInitBillTest {

    /** A new bill from the list of org 101 on account 205, with cost centre CC1 and cost object CO-MO1. */
    private static final String NEW_BILL = "open aca_wipcostinit list\nfilter costaccount=205\nclick tblnew\n"
            + "set costcenter 901\nset costobject 60400\n";

    @Test
    void newBillGetsTheListsAccountCurrencyAndDefaultCostLines() {
        String out = Runner.run(NEW_BILL + "show org costaccount currency baseunit assignedproduct entryentity");
        assertTrue(out.contains("show aca_wipcostinit params {costaccountId=205}"), out);
        assertTrue(out.contains("must-input true manuorg"), out);
        assertTrue(out.endsWith("org = ORG1\ncostaccount = CA5\ncurrency = CNY\nbaseunit = PCS\nassignedproduct = MAT-A\n"
                + "entryentity: 2 rows\n  [0] seq=1 element=EL-LAB subelement=SE-LAB amount=0 yearinputamt=0 yearfinishamt=0\n"
                + "  [1] seq=2 element=EL-MAT subelement=SE-MAT amount=0 yearinputamt=0 yearfinishamt=0"), out);
    }

    @Test
    void pickersAreFilteredAndRefuseWithoutTheirPrerequisites() {
        // the process cost centre of CO-MO1's structure is CC2, enabled here
        String out = Runner.run("sql update t_bd_costcenter set fenable = '1' where fid = 902\n"
                + "open aca_wipcostinit list\nfilter costaccount=205\nclick tblnew\nf7 costobject\n"
                + "f7 processcostcenter\nf7 manuorg\nf7 costcenter\nset costcenter 901\nf7 costobject\nset costobject 60400\n"
                + "f7 processcostcenter\nf7 subelement 0\nrow entryentity 1\nop newsubentry\nset submateriel 403 0\n"
                + "f7 submatversion 0\nset org null\nf7 costaccount\nclose\nopen aca_wipenter\nset org null\nf7 costaccount\n"
                + "f7 costobject\nf7 period");
        // A cost object cannot be picked before the cost centre is filled.
        assertTrue(out.contains("> f7 costobject\ntip: 请先填写成本中心。\nf7 costobject cancelled"), out);
        assertTrue(out.contains("tip: 请选择成本核算对象。\nf7 processcostcenter cancelled"), out);
        assertTrue(out.contains("f7 bos_org: 2 rows\n  id=111 number=MFG1"), out);
        assertTrue(out.contains("f7 bos_costcenter: 2 rows\n  id=901"), out);
        assertTrue(out.contains("f7 cad_costobject: 2 rows\n  id=60400 billno=CO-MO1"), out);
        assertTrue(out.contains("f7 bos_costcenter: 1 rows\n  id=902"), out);
        // Row 0 is the labour line, so its sub-element picker offers only SE-LAB.
        assertTrue(out.contains("f7 cad_subelement: 1 rows\n  id=702 number=SE-LAB"), out);
        // For sub-material 403, the BOM-version picker offers two versions, V-R1 and V1.
        assertTrue(out.contains("f7 bd_bomversion: 2 rows\n  id=40971 number=V-R1 name=Version R1\n  id=60700 number=V1"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 0 rows\n> close"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 0 rows\n> f7 costobject"), out);
        assertTrue(out.contains("tip: 请先录入成本中心。\nf7 costobject cancelled"), out);
        // The period picker on aca_wipenter is refused until a cost account is chosen.
        assertTrue(out.endsWith("tip: 请先选择成本账簿。\nf7 period cancelled"), out);
    }

    @Test
    void fieldChangesFillTheirDependants() {
        String out = Runner.run("sql update t_cal_costaccount set fprocesscostmode = 'process' where fid = 205\n"
                + NEW_BILL + "set oprno 10\nset processseq 2\nset processseq 1\nshow processentryid processcostcenter\n"
                + "set oprno 20\nset element 603 0\nset element 601 0\nset subelement 702 1\nshow entryentity\n"
                + "set amount 7 1\nshow initamt\nop newsubentry\nset submatversion 60700 0\nset wbs 9601 0\nshow subentryentity\n"
                + "set costaccount null\nclick bar_save");
        assertTrue(out.contains("tip: 不存在对应的工序信息。"), out);
        // Sequence 1 of operation 10 resolves to entry 60600 and fills its process cost centre
        // CC2.
        assertTrue(out.contains("processentryid = 60600\nprocesscostcenter = CC2"), out);
        assertTrue(out.contains("tip: 当前工序为返工工序，不允许录入。"), out);
        // Changing the element of row 0 clears that row's sub-element.
        assertTrue(out.contains("[0] seq=1 element=EL-MAT subelement= amount=0 yearinputamt=0 yearfinishamt=0\n"
                + "  [1] seq=2 element=EL-LAB subelement=SE-LAB"), out);
        // initamt is the sum of the line amounts: 0 on row 0 plus 7 on row 1.
        assertTrue(out.contains("initamt = 7"), out);
        // Choosing WBS 9601 also fills project PRJ1, and version 60700 shows as V1.
        assertTrue(out.contains("submateriel=MAT-R subbaseunit=PCS subauxpty= subqty=0 subamount=0 matyearinputamt=0 "
                + "matyearfinishamt=0 submatversion=V1 subitemjson_tag= project=PRJ1 wbs=WBS1\n> set costaccount null"), out);
        assertTrue(out.endsWith("> click bar_save\noperation save succeeded"), out);
    }

    @Test
    void subItemsFollowTheirRowAndTheRowSpreadsOverThem() {
        // a second component of the outsourced order, in lot LOT-R1: a second sub-material row with its items
        String out = Runner.run("sql delete from t_cad_costobjectrule where fbiztype <> 'RO'\n"
                + "sql insert into t_om_mftstockentry (fentryid, fid, fseq, fmaterielmasterid, fwipqty, fmaterialunitid,"
                + " flot) values (60212, 60210, 2, 403, 1, 801, 40951)\n"
                + "open aca_wipcostinit list\nfilter costaccount=205\nclick importmftstock\nrow billlistap 2\n"
                + "row entryentity 1\nrow subentryentity 0\nshow subitemdetail\nset samount 30 0\nshow subentryentity\n"
                + "set subamount 60 0\nshow subitemdetail\nrow subentryentity 1\nrow entryentity 1\n"
                + "set ssubelement 703 1\nshow subitemdetail cache.subIndex");
        // The imported items split the sub-material into 24 and 6.
        assertTrue(out.contains("[0] seq=0 selement=EL-MAT ssubelement=SE-MAT samount=24 syearinamt=0 syearcomamt=0\n"
                + "  [1] seq=1 selement=EL-LAB ssubelement=SE-LAB samount=6"), out);
        // After item 0 is set to 30, the sub-material amount is the item total, 30 + 6 = 36.
        assertTrue(out.contains("subqty=3 subamount=36"), out);
        assertTrue(out.contains("\"samount\":30,"), out);
        // Setting the sub-material to 60 spreads it over the items at their 30 : 6 ratio, giving
        // 50 and 10.
        assertTrue(out.contains("[0] seq=0 selement=EL-MAT ssubelement=SE-MAT samount=50 syearinamt=0 syearcomamt=0\n"
                + "  [1] seq=1 selement=EL-LAB ssubelement=SE-LAB samount=10 syearinamt=0 syearcomamt=0\n> row"), out);
        // the panel shows sub-material row 0 while the grid's focus stays on row 1: the edit stays on row 0
        assertTrue(out.endsWith("[0] seq=0 selement=EL-MAT ssubelement=SE-MAT samount=50 syearinamt=0 syearcomamt=0\n"
                + "  [1] seq=1 selement=EL-MFG ssubelement=SE-MFG samount=10 syearinamt=0 syearcomamt=0\n"
                + "cache.subIndex = 0"), out);
    }

    @Test
    void operationsAreCheckedAndCloseIsExempt() {
        String out = Runner.run("sql insert into t_aca_wipcostinitentry (fentryid, fid, fseq, fsubelementid) values "
                + "(60513, 60510, 3, 702), (60514, 60510, 4, 702)\nopen aca_wipcostinit pk=60510\nclick bar_save\n"
                + "sql select felementid, fsubelementid from t_aca_wipcostinitentry where fentryid > 60512\nclick bar_audit\n"
                + "row entryentity 2\nset element 603 2\nop newsubentry\nclose\nopen aca_wipcostinit\nop newentry\nclick bar_save\n"
                + "set costaccount 201\nclick bar_save\nclick bar_close");
        // On save, the two added lines get element 602 to match their sub-element 702.
        assertTrue(out.contains("felementid | fsubelementid\n602 | 702\n602 | 702\n"), out);
        assertTrue(out.contains("operation audit succeeded\n") && out.contains("operation refresh succeeded\n"), out);
        // Row 2 is given element 603, and adding a sub-material row to it is refused with an error
        // notification.
        assertTrue(out.contains("error notification: 当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。"), out);
        assertTrue(out.contains("> op newentry\nrow added entryentity 2\noperation newentry succeeded\n> click bar_save\n"
                + "tip: 请先填写成本核算对象。\noperation save cancelled"), out);
        // Choosing account 201 raises an error notification, and the save after it is still
        // refused for the missing cost object.
        assertTrue(out.contains("error notification: 当前成本账簿已经结束初始化，不允许当前操作。\ntip: 请先填写成本核算对象。"), out);
        // Close succeeds even though the bill has failed to save.
        assertTrue(out.endsWith("closed aca_wipcostinit\noperation close succeeded"), out);
    }

    @Test
    void wipEntryBillIsPresetAndAddsUpItsSubMaterials() {
        String out = Runner.run("sql insert into t_aca_wipenter (fid, forgid, fcostaccountid, fperiodid, fcostcenterid, "
                + "fcostobjectid, fcurrencyid) values (70001, 101, 205, 302, 901, 60400, 1)\nsql insert into t_aca_wipenterentry "
                + "(fentryid, fid, fseq, felementid, fsubelementid) values (70002, 70001, 1, 0, 702), (70003, 70001, 2, 601, 701)\n"
                + "sql insert into t_aca_wipentersubentry (fdetailid, fentryid, fseq, fsubmaterielid) values (70004, 70003, 1, 403)\n"
                + "sql insert into t_aca_wipentersubitem (fentryid, fid, fseq, fselementid, fssubelementid, fsamount) values "
                + "(70005, 70001, 1, 601, 701, 24), (70006, 70001, 2, 602, 702, 6)\nopen aca_wipenter pk=70001\n"
                + "set samount 2 1\nrow entryentity 1\nset samount 1 1\nclick bar_save\n"
                + "sql select felementid, fsubelementid from t_aca_wipenterentry where fid = 70001\nsql select fsubamount from t_aca_wipentersubentry where fdetailid = 70004\nclose\n"
                + "open aca_wipenter costaccountId=205 period=302\nset costcenter 901\nset costobject 60400\n"
                + "op newentry\nset subelement 701 0\nop newsubentry\nset submateriel 403 0\nset subamount 12 0\n"
                + "show org costaccount period currency assignedproduct entryentity subentryentity");
        // The item edit made before any cost line is focused prints nothing. The saved sum of 25
        // is 24 plus the 1 set later on item row 1.
        assertTrue(out.contains("> set samount 2 1\n> row entryentity 1\n"), out);
        // Saving fills element 602 into the line whose element was 0.
        assertTrue(out.contains("felementid | fsubelementid\n602 | 702\n601 | 701\n"), out);
        assertTrue(out.contains("fsubamount\n25\n"), out);
        // The line amount of the new bill equals its single sub-material amount of 12.
        assertTrue(out.endsWith("org = ORG1\ncostaccount = CA5\nperiod = 2026-02\ncurrency = CNY\nassignedproduct = MAT-A\n"
                + "entryentity: 1 rows\n  [0] seq=1 element=EL-MAT subelement=SE-MAT amount=12\nsubentryentity: 1 rows\n"
                + "  [0] seq=1 submateriel=MAT-R submatversion= subauxpty= subbaseunit=PCS subamount=12 project= wbs="), out);
    }
}
