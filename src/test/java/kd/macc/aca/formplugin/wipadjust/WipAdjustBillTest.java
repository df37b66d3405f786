/*
 * Exercises the in-process cost adjustment bill form through Runner.run scripts, checking the
 * transcript for presets, picker filters, loading from a cost object, process fields, amount
 * spreading, row locks, adjust-to-zero, batch fill and the add permission. NEW_BILL opens the END
 * list, creates a bill and picks cost centre 901 before cost object 501, because the cost object
 * picker needs a cost centre first; most tests extend it. Row-level commands take the row index as
 * their last argument.
 */
package kd.macc.aca.formplugin.wipadjust;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class WipAdjustBillTest {

    /** A new END bill from the list, with cost centre CC1 and cost object CO-A (no process structure). */
    private static final String NEW_BILL = "open aca_wipadjustbill list adjustType=END\nclick tblnew\n"
            + "set costcenter 901\nset costobject 501\n";

    @Test
    void billOpenedFromTheListIsPresetAndLocked() {
        // A bill created from the START list is preset with type, org, account, period, book date
        // and currency, and its org is locked. bar_new keeps the type and account, and opening
        // bill 1101 as END shows the end caption and adjusted quantity 20.
        String out = Runner.run("open aca_wipadjustbill list adjustType=START\nclick tblnew\n"
                + "show adjusttype org costaccount period bookdate currency\nclick bar_new\nshow adjusttype costaccount\nclose\n"
                + "open aca_wipadjustbill pk=1101 orgId=101 adjustType=END\nshow afteradjustqty");
        assertTrue(out.contains("caption 期初在产品成本调整单"), out);
        assertTrue(out.contains("enable false org"), out);
        assertTrue(out.contains("adjusttype = START\norg = ORG1\ncostaccount = CA1\nperiod = 2026-02\n"
                + "bookdate = 2026-02-28 00:00:00.0\ncurrency = CNY"), out);
        assertTrue(out.contains("operation new succeeded\n> show adjusttype costaccount\nadjusttype = START\ncostaccount = CA1"), out);
        assertTrue(out.contains("caption 期末在产品成本调整单"), out);
        assertFalse(out.contains("visible false manuorg"), out);
        assertTrue(out.endsWith("afteradjustqty = 20"), out);
    }

    @Test
    void pickersAreFilteredAndNeedTheirPrerequisites() {
        // The cost object and process cost centre pickers are refused until a cost centre, and
        // then a cost object, are chosen. The account picker lists 201 and 203, and after cost
        // centre 901 the cost object picker lists two objects.
        String out = Runner.run("open aca_wipadjustbill list adjustType=END\nclick tblnew\nf7 costobject\n"
                + "f7 pccostcenter\nf7 costcenter\nf7 costaccount\nset costcenter 901\nf7 costobject\n"
                + "set costobject 501\nop newentry\nf7 subelement 2\nf7 project 0");
        assertTrue(out.contains("> f7 costobject\nerror notification: 请选择成本中心。\nf7 costobject cancelled"), out);
        assertTrue(out.contains("tip: 请选择成本核算对象。\nf7 pccostcenter cancelled"), out);
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 1 rows\n  id=901"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 2 rows\n  id=201 number=CA1 name=Account One\n"
                + "  id=203 number=CA0"), out);
        assertTrue(out.contains("f7 cad_costobject: 2 rows\n  id=501 billno=CO-A"), out);
        assertTrue(out.contains("> f7 subelement 2\nf7 cad_subelement: 1 rows\n  id=703 number=SE-MFG"), out);
        assertTrue(out.endsWith("f7 bd_project: 1 rows\n  id=9501 number=PRJ1 name=Project One"), out);
    }

    @Test
    void costObjectLoadsCostRowsAndSubMaterialsAndHeaderChangesFollow() {
        // Cost object 501 loads wip quantity 20, two sysImport cost rows and a sub-material row
        // whose after values equal its wip values. Changing the cost centre to 902 clears the
        // object and its rows, and account 203 brings period 2026-02 and CNY.
        String out = Runner.run(NEW_BILL + "show wipqty material unit entryentity subentryentity\n"
                + "set costcenter 902\nshow costobject entryentity\nset costaccount 203\nshow period currency");
        assertTrue(out.contains("wipqty = 20\nmaterial = MAT-A\nunit = PCS\nentryentity: 2 rows\n"), out);
        assertTrue(out.contains("element=EL-MAT subelement=SE-MAT wipamt=200 adjustamt=0 afteradjustamt=200 "
                + "datatype=sysImport"), out);
        assertTrue(out.contains("submaterial=MAT-R version= auxpty= calckeycol= submatqty=20 submatadjqty=0 "
                + "aftersubmatadjqty=20 submatamt=200"), out);
        assertTrue(out.contains("project=PRJ1"), out);
        assertTrue(out.contains("costobject = \nentryentity: 0 rows"), out);
        assertTrue(out.endsWith("period = 2026-02\ncurrency = CNY"), out);
    }

    @Test
    void processFieldsPickTheStructureRowAndRefuseUnknownOrRework() {
        // Cost object 502 makes sequence and operation number required and loads no rows, so save
        // is cancelled. Sequence 2 with operation 10 is refused. Sequence 1 finds structure row
        // 7101 in CC1 with one row of 50, and operation 20 is refused as rework and cleared.
        String out = Runner.run("open aca_wipadjustbill list adjustType=END\nclick tblnew\nset costcenter 901\n"
                + "set costobject 502\nshow entryentity\nclick bar_save\nset oprno 10\nset processseq 2\n"
                + "set processseq 1\nshow processentryid pccostcenter entryentity\nset oprno 20\nshow oprno");
        assertTrue(out.contains("must-input true processseq\nmust-input true oprno"), out);
        assertTrue(out.contains("entryentity: 0 rows\n> click bar_save\noperation save cancelled"), out);
        assertTrue(out.contains("tip: CO-B序列号：2、工序号：10不存在。"), out);
        assertTrue(out.contains("processentryid = 7101\npccostcenter = CC1\nentryentity: 1 rows\n"), out);
        assertTrue(out.contains("wipamt=50"), out);
        assertTrue(out.endsWith("tip: 当前工序为返工工序，不允许录入。\n> show oprno\noprno = "), out);
    }

    @Test
    void amountsGiveAfterValuesAndSpreadOverSubMaterialsAndSubItems() {
        // Quantity -5 on a wip of 20 gives 15, and -21 on row 0 goes wholly to its single
        // sub-material. Setting sub-item 0 to -10 on its 150 gives 140, and the sub-material and
        // row 0 are then recomputed from 200 to -10 and 190, replacing the -21.
        String out = Runner.run(NEW_BILL + "set adjustqty -5\nshow afteradjustqty\nset adjustamt -21 0\n"
                + "show subentryentity\nrow subentryentity 0\nset sadjustamt -10 0\n"
                + "show subitemdetail subentryentity entryentity");
        assertTrue(out.contains("afteradjustqty = 15"), out);
        assertTrue(out.contains("submatamt=200 submatadjamt=-21"), out);
        assertTrue(out.contains("[0] seq=0 selement=EL-MAT ssubelement=SE-MAT swipamt=150 sadjustamt=-10 "
                + "safteradjustamt=140"), out);
        assertTrue(out.contains("submatadjamt=-10 aftersubmatadjamt=190"), out);
        assertTrue(out.contains("\"sadjustamt\":-10,\"safteradjustamt\":140"), out);
        assertTrue(out.contains("wipamt=200 adjustamt=-10 afteradjustamt=190"), out);
    }

    @Test
    void subMaterialAndElementEditsFillTheirRows() {
        // Sub-element 703 on new row 2 fills element EL-MFG and refuses sub-material rows. After
        // switching to 701 a sub row can be added with SE-MAT. Picking material 403 and WBS 9601
        // then fills PCS, PRJ1 and WBS1, while the quantities stay 0.
        String out = Runner.run(NEW_BILL + "op newentry\nset subelement 703 2\nshow entryentity\nrow entryentity 2\n"
                + "op subnewentry\nset subelement 701 2\nop subnewentry\nshow subentryentity\nset submaterial 403 0\n"
                + "set wbs 9601 0\nshow subentryentity");
        assertTrue(out.contains("[2] seq=3 element=EL-MFG subelement=SE-MFG"), out);
        assertTrue(out.contains("error notification: 当前成本信息·成本子要素不是物料或者物料费用属性，不能编辑子物料信息。"), out);
        assertTrue(out.contains("subsubelement=SE-MAT baseunit= "), out);
        assertTrue(out.contains("enable true row 0 version\nenable false row 0 auxpty"), out);
        assertTrue(out.endsWith("submaterial=MAT-R version= auxpty= calckeycol= submatqty=0 submatadjqty=0 "
                + "aftersubmatadjqty=0 submatamt=0 submatadjamt=0 aftersubmatadjamt=0 subsubelement=SE-MAT "
                + "baseunit=PCS subdatatype= subitemjson_tag= project=PRJ1 wbs=WBS1"), out);
    }

    @Test
    void importedRowsAreLockedAndCannotBeDeleted() {
        // After save, imported row 0 has its sub-element, sub-material, quantity, version,
        // auxiliary property and project locked. None of the three deletes removes a row, and the
        // last one is cancelled with the system-row error.
        String out = Runner.run(NEW_BILL + "click bar_save\nrow entryentity 0\nop deleteentry\nop subdeleteentry\n"
                + "row subentryentity 0\nop subitemdeleteentry");
        assertTrue(out.contains("visible false processentryid\nenable false row 0 subelement"), out);
        assertFalse(out.contains("visible true subitemadvconap"), out);
        assertTrue(out.contains("> row entryentity 0\nenable false row 0 submaterial\nenable false row 0 submatqty\n"
                + "enable false row 0 version\nenable false row 0 auxpty\nenable false row 0 project"), out);
        assertFalse(out.contains("row deleted"), out);
        assertTrue(out.endsWith("error notification: 不能删除系统携带的数据行。\noperation subitemdeleteentry cancelled"), out);
    }

    @Test
    void adjustToZeroNegatesTheWipOfADraftOnly() {
        // Adjust to zero negates wip 20 and amount 200 to -20 and -200, and sub-item 150 to -150,
        // leaving 0 after each. Once the bill is submitted it tips that only drafts can be zeroed,
        // and on a new bill with no cost object it is cancelled.
        String out = Runner.run(NEW_BILL + "click bar_adjustzero\nshow adjustqty afteradjustqty entryentity subentryentity\n"
                + "click bar_save\nclick bar_submit\nclick bar_adjustzero\nclose\nclick tblnew\nclick bar_adjustzero");
        assertTrue(out.contains("success: 操作成功。"), out);
        assertTrue(out.contains("adjustqty = -20\nafteradjustqty = 0\n"), out);
        assertTrue(out.contains("wipamt=200 adjustamt=-200 afteradjustamt=0"), out);
        assertTrue(out.contains("submatadjqty=-20 aftersubmatadjqty=0 submatamt=200 submatadjamt=-200 aftersubmatadjamt=0"), out);
        assertTrue(out.contains("\"sadjustamt\":-150,\"safteradjustamt\":0"), out);
        assertTrue(out.contains("tip: 只有暂存的数据才允许调零。"), out);
        assertTrue(out.endsWith("tip: 请先录入成本对象。\noperation adjust_zero cancelled"), out);
    }

    @Test
    void batchFillCopiesAdjustmentsDownAndNewBillNeedsPermission() {
        // Batch fill copies the -7 on row 0 to the row below, whose wip of 50 becomes 43, and both
        // saved rows hold -7. Once add is denied for org 101, bar_new is refused with a tip.
        String out = Runner.run(NEW_BILL + "set adjustamt -7 0\nop batchfillentry\nshow entryentity\nclick bar_save\n"
                + "sql select fadjustamt from t_aca_wipadjustentry where fid > 900000000 order by fseq\n"
                + "deny aca_wipadjustbill 47156aff000000ac 101\nclick bar_new");
        assertTrue(out.contains("wipamt=50 adjustamt=-7 afteradjustamt=43"), out);
        assertTrue(out.contains("operation save succeeded\n") && out.contains("operation refresh succeeded\n"), out);
        assertTrue(out.contains("fadjustamt\n-7\n-7"), out);
        assertTrue(out.endsWith("tip: 你没有该核算组织下新增权限，请联系管理员。"), out);
    }
}
