/*
 * Exercises the process allocation standard, aca_proallocstd, and its joint counterpart,
 * aca_projoinallocstd, through scripted list and bill sessions whose transcripts are asserted on.
 * The tests cover list sorting, filters, the account combo and force delete; enable states
 * recomputed per row; picker filters; and refusal of a save or import when another effective
 * standard already uses the account. Confirmations that clear rows when the account, calc method
 * or cost driver changes are checked too, as are the rules for each detail driver code against
 * sub-element, org and cost centre. Fixture standards PAS-001 (30001), PAS-002 (30002) and PJA-001
 * (30011) hold the accounts that the checks find in use.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class ProAllocStdTest {

    /** Cost centre CC2 enabled, so that the pickers' own filters have it to offer. */
    private static final String ENABLED_CC2 = "sql update t_bd_costcenter set fenable = '1' where fid = 902\n";

    @Test
    void listSortsFiltersByEffectFillsTheAccountComboAndForceDeletes() {
        String out = Runner.run("open aca_proallocstd list\nshow\nfilter effectstatus=1\nfilter effectstatus= org=102\n"
                + "show\nfilter org=101\nselect 0\nclick forcedel\nanswer Cancel\nselect 0\nclick forcedel\nanswer OK\n"
                + "click tblnew\nclose\nfilter org=\nclick tblnew");
        // Unfiltered, the list shows two rows with PAS-002 (30002) ahead of PAS-001 (30001).
        assertTrue(out.contains("list aca_proallocstd: 2 rows\n  [0] id=30002 billno=PAS-002"), out);
        // For org 101 the account combo offers accounts 201, 203 and 204, and the effect-status
        // filter offers statuses 0 and 1.
        assertTrue(out.contains(" | 201 Account One | 203 Account Zero | 204 Group account\n"
                + "filter effectstatus = [] | 0 未生效 | 1 已生效\n> filter effectstatus=1\nlist aca_proallocstd: 1 rows\n"
                + "  [0] id=30001 billno=PAS-001"), out);
        // With org 102 chosen, the account combo has no options at all.
        assertTrue(out.contains("filter org = [102] | 101 Org One | 102 Org Two\nfilter costaccount = []\n"), out);
        assertTrue(out.contains("confirm [forcedel] 强制删除可能会导致有效期间不连续，是否继续？ (OKCancel)\n> answer Cancel\n"
                + "> select 0"), out);
        // Cancel leaves both rows; OK force-deletes row 0, leaving only 30001.
        assertTrue(out.contains("> answer OK\nlist aca_proallocstd: 1 rows\n  [0] id=30001"), out);
        // tblnew passes the filtered org as orgId, and passes null for account, cost centre and
        // manufacturing org when none is filtered.
        assertTrue(out.contains("show aca_proallocstd params {orgId=101, costaccount=null, costcenter=null, manuorg=null}\n"
                + "open bill aca_proallocstd"), out);
        // Once the org filter is cleared, tblnew is refused with an error notification and no bill
        // opens.
        assertTrue(out.endsWith("> click tblnew\nerror notification: 核算组织为空不能执行新增操作。"), out);
    }

    @Test
    void billOpensPrefilledAndSetsCellStatesByRow() {
        String out = Runner.run("open aca_proallocstd pk=30001\nrow allocentry 0\nop newentry\nclose\n"
                + "open aca_proallocstd pk=30002\nop newsubentry\nclose\n"
                + "open aca_proallocstd orgId=101 costaccount=203\nshow org costaccount appnum\nset processsettings WORKSTATION");
        // In bill 30001 only row 0 has an editable cost type. advconbaritemap2 is disabled while
        // every row is set up.
        assertTrue(out.contains("open bill aca_proallocstd pk=30001\nvisible true processsettings\n"
                + "visible false oproperation workstation oprdescription\nenable true row 0 costtype\n"
                + "enable false row 1 costtype\nenable true row 0 costagent\nenable true row 0 calmethod\n"
                + "enable false advconbaritemap2\nenable true row 0 costtype\n"), out);
        assertTrue(out.contains("> row allocentry 0\nenable true row 0 costtype\nenable false row 1 costtype\n"
                + "enable true row 0 costagent\nenable true row 0 calmethod\nenable false advconbaritemap2\n"), out);
        // A new allocation row starts with all of its detail cells locked, and advconbaritemap2
        // becomes enabled.
        assertTrue(out.contains("row added allocentry 1\nenable false row 1 costtype\nenable false row 1 costagentdetail\n"
                + "enable false row 1 calmethoddetail\nenable false row 1 costagent\nenable false row 1 calmethod\n"
                + "enable true advconbaritemap2\n"), out);
        assertTrue(out.contains("enable false row 0 calmethoddetail\nenable true productsubentry\n"), out);
        // Choosing WORKSTATION shows the workstation column and hides the operation and
        // description columns.
        assertTrue(out.endsWith("org = ORG1\ncostaccount = CA0\nappnum = aca\n> set processsettings WORKSTATION\n"
                + "visible false oproperation\nvisible true workstation\nvisible false oprdescription"), out);
    }

    @Test
    void pickersOfferFreeAccountsCostCentresSubElementsCostTypesAndActivities() {
        String out = Runner.run(ENABLED_CC2
                + "open aca_proallocstd orgId=101\nf7 costaccount\nf7 costtype\nf7 costagent\nclose\n"
                + "open aca_proallocstd pk=30002\nf7 costaccount\nf7 costcenter\nset processsettings OPROPERATION\n"
                + "f7 costcenter\nop newsubentry\nset subelement 701 0\nf7 subelement 0\nclose\n"
                + "open aca_proallocstd\nset org null\nf7 costtype");
        // A new bill for org 101 is offered only 204 and 205.
        assertTrue(out.contains("> f7 costaccount\nf7 cal_bd_costaccount: 2 rows\n  id=204 number=GCA name=Group account\n"
                + "  id=205 number=CA5"), out);
        assertTrue(out.contains("f7 cad_costtype: 1 rows\n  id=30101 number=CT1"), out);
        assertTrue(out.contains("f7 cad_activity: 1 rows\n  id=30201 number=ACT1"), out);
        // Bill 30002 is also offered its own account 203.
        assertTrue(out.contains("f7 cal_bd_costaccount: 3 rows\n  id=203 number=CA0 name=Account Zero\n  id=204"), out);
        // The two cost-centre picks, one before and one after the switch to OPROPERATION, list one
        // and two centres.
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 1 rows\n  id=902"), out);
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 2 rows\n  id=901"), out);
        // With 701 set on row 0, the sub-element picker on that row offers 702 and 703 but not
        // 701.
        assertTrue(out.contains("> f7 subelement 0\nf7 cad_subelement: 2 rows\n  id=702 number=SE-LAB name=Wages\n"
                + "  id=703"), out);
        // Without an org, the cost-type picker is refused with a tip and cancelled.
        assertTrue(out.endsWith("tip: 请选择“核算组织”。\nf7 costtype cancelled"), out);
    }

    @Test
    void saveAndImportAreRefusedWhileAnotherEffectiveStandardUsesTheAccount() {
        String out = Runner.run("open aca_proallocstd orgId=101 costaccount=201\nclick bar_save\nop submit\nclose\n"
                + "open aca_proallocstd pk=30002\nclick bar_save\nimport aca_proallocstd org=101 costaccount=201\n"
                + "import aca_proallocstd org=101 costaccount=204\nsql select count(*) from t_aca_proallocstd");
        String refused = "tip: 保存失败：该成本账簿已经被单据“PAS-001”使用，无法新增。\n";
        // Save and submit are both refused with the same tip naming PAS-001, and both operations
        // are cancelled.
        assertTrue(out.contains(refused + "operation save cancelled\n> op submit\n" + refused + "operation submit cancelled"), out);
        assertTrue(out.contains("operation save succeeded\nvisible true processsettings\n"), out);
        // After the save, the refresh re-applies the row states, ending with calc method locked on
        // row 0.
        assertTrue(out.contains("enable false row 0 calmethod\noperation refresh succeeded\n"), out);
        assertTrue(out.contains("import aca_proallocstd cancelled: 保存失败：该成本账簿已经被单据“PAS-001”使用，无法新增。\n"), out);
        // The import onto 204 is numbered ACA_PROALLOCSTD-00001. The count of 3 is the two fixture
        // standards plus that one import.
        assertTrue(out.endsWith(" ACA_PROALLOCSTD-00001\n"
                + "> sql select count(*) from t_aca_proallocstd\ncount(*)\n3"), out);
    }

    @Test
    void accountSwitchCalcMethodAndCostDriverAskAndResetTheRows() {
        String out = Runner.run("open aca_proallocstd pk=30002\nf7 costaccount\nset costaccount 204\nanswer No\n"
                + "show costaccount\nf7 costaccount\nset costaccount 204\nanswer Yes\nshow allocentry\nclose\n"
                + "open aca_proallocstd pk=30001\nset calmethod 0 0\nset calmethod 1 0\nanswer No\nshow allocentry\nset calmethod 1 0\n"
                + "answer Yes\nshow productsubentry\nset costdriver 1 0\nset costdriver 6 0\nshow allocentry\nclose\n"
                + "open aca_proallocstd pk=30002\nset costaccount 204\nshow costaccount");
        String confirm = "confirm [costaccount] 切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？ (YesNo)\n";
        assertTrue(out.contains(confirm + "> answer No\n> show costaccount\ncostaccount = CA0\n"), out);
        // Yes switches to 204, hides processsettings and empties allocentry.
        assertTrue(out.contains(confirm + "> answer Yes\nvisible false processsettings\n"), out);
        assertTrue(out.contains("allocentry: 0 rows\n"), out);
        // After No, the calc method on row 0 stays 0 and the row is unchanged.
        assertTrue(out.contains("> answer No\nenable true advconbaritemap2\nenable true advconbaritemap2\n> show allocentry\n"
                + "allocentry: 1 rows\n  [0] seq=1 costcenter=CC1 costdriver=6 costagent=ACT1 calmethod=0"), out);
        // Yes on the calc-method change empties productsubentry and disables advconbaritemap2.
        assertTrue(out.contains("> answer Yes\nenable false advconbaritemap2\n> show productsubentry\nproductsubentry: 0 rows"), out);
        // Going from driver 1 to 6 re-enables agent and calc method on row 0 and clears the
        // activity, which leaves costagent empty.
        assertTrue(out.contains("enable true row 0 costagent\nenable true row 0 calmethod\nenable true advconbaritemap2\n"
                + "enable true advconbaritemap2\nupdate costagent row 0\nupdate calmethod row 0\n> show allocentry\n"
                + "allocentry: 1 rows\n  [0] seq=1 costcenter=CC1 costdriver=6 costagent= calmethod=0 oproperation="
                + " workstation= oprdescription=\n"), out);
        // No confirmation appears between the set and the show, and the account is now GCA.
        assertTrue(out.endsWith("> set costaccount 204\n> show costaccount\ncostaccount = GCA"), out);
    }

    @Test
    void detailDriverRulesCheckDriverSubElementTypeAndComponentLists() {
        String out = Runner.run("open aca_proallocstd pk=30001\nrow productsubentry 1\nset costdriverdetail 3 1\n"
                + "set costdriverdetail 4 1\nrow productsubentry 0\nset costdriverdetail 3 0\nset costdriverdetail 5 0\n"
                + "show productsubentry\nset costdriverdetail 6 0\nset costdriverdetail 1 0\nset costcenter null 0\n"
                + "row productsubentry 1\nset costdriverdetail 3 1\nset org 102\nrow productsubentry 0\n"
                + "set costdriverdetail 3 0\nset costcenter 903 0\nset costdriverdetail 3 0\nop newsubentry\n"
                + "set costdriverdetail 4 2\nset subelement 703 2\nset costdriver null 0\nset costdriverdetail 4 0\n"
                + "show productsubentry");
        // Row is the three lock lines a row gets when a detail driver is set, with %1$s standing
        // for the row index.
        String row = "enable false row %1$s costtype\nenable false row %1$s costagentdetail\n"
                + "enable false row %1$s calmethoddetail\n";
        // On row 1 (SE-LAB), code 3 locks the row and is then refused with an error notification.
        assertTrue(out.contains(String.format(row, 1) + "error notification: 成本子要素类型不为物料。\n"), out);
        assertTrue(out.contains("error notification: 成本子要素明细第2行成本子要素属性不为物料，不能选择在产成本按材料盘点计算。"), out);
        // Code 3 on row 0 locks sub-element and cost centre on top of the three usual cells.
        assertTrue(out.contains("> set costdriverdetail 3 0\n" + String.format(row, 0)
                + "enable false row 0 subelement\nenable false row 0 costcenter\n"), out);
        // Code 5 re-enables cost type and fills CT1 into row 0.
        assertTrue(out.contains("enable true row 0 costtype\nupdate costtype row 0\n> show productsubentry\n"
                + "productsubentry: 2 rows\n  [0] seq=1 subelement=SE-MAT element=EL-MAT costdriverdetail=5 costtype=CT1"), out);
        assertTrue(out.contains("enable true row 0 costagentdetail\nenable true row 0 calmethoddetail\n"
                + "update costagentdetail row 0\nupdate calmethoddetail row 0\n"), out);
        assertTrue(out.contains("enable true row 0 subelement\nenable true row 0 costcenter\n"), out);
        assertTrue(out.contains("error notification: 成本子要素明细第2行成本子要素属性不为物料，不能选择完工材料成本按组件清单计算。"), out);
        // After the org is switched to 102, code 3 is refused because that org has no production
        // org.
        assertTrue(out.contains("error notification: 核算组织没有生产组织，不能选择完工材料成本按组件清单计算。"), out);
        // With cost centre 903 set on row 0, code 3 is refused and the error names that centre.
        assertTrue(out.contains("error notification: 成本中心“Cost centre Three”未关联生产组织，不能选择完工材料成本按组件清单计算。"), out);
        assertTrue(out.contains("error notification: 请先选择成本子要素明细第3行成本子要素。"), out);
        // Once the allocation driver of row 0 is cleared, code 4 asks for it to be filled first.
        assertTrue(out.contains("error notification: 请先选择分配标准第1行综合分配标准。"), out);
        // At the end, rows 0 and 1 hold driver 1 with empty detail cells, and the new row 2
        // (SE-MFG) holds no driver.
        assertTrue(out.endsWith("costdriverdetail=1 costtype= costagentdetail= calmethoddetail=\n"
                + "  [1] seq=2 subelement=SE-LAB element=EL-LAB costdriverdetail=1 costtype= costagentdetail= calmethoddetail=\n"
                + "  [2] seq=3 subelement=SE-MFG element=EL-MFG costdriverdetail= costtype= costagentdetail= calmethoddetail="), out);
    }

    @Test
    void jointStandardPrefillsFiltersRefusesAUsedAccountOnceQuotedAndSwitches() {
        String out = Runner.run(ENABLED_CC2
                + "open aca_projoinallocstd orgId=101 costaccount=201\nshow org costaccount appnum\n"
                + "f7 costaccount\nf7 costagent\nclick bar_save\nclose\nimport aca_projoinallocstd org=101 costaccount=201\n"
                + "import aca_projoinallocstd org=101 costaccount=203\nopen aca_projoinallocstd\nset org null\nf7 costcenter\nclose\n"
                + "open aca_projoinallocstd pk=30011\nf7 costcenter\nop newsubentry\nset subelement 702 0\nf7 subelement 0\n"
                + "show productsubentry\nf7 costaccount\nset costaccount 204\nanswer Yes\nshow allocentry\nclick bar_save\nclose\n"
                + "open aca_projoinallocstd pk=30011\nset costaccount 203\nshow costaccount");
        assertTrue(out.contains("org = ORG1\ncostaccount = CA1\nappnum = aca\n> f7 costaccount\n"
                + "f7 cal_bd_costaccount: 2 rows\n  id=204"), out);
        assertTrue(out.contains("f7 cad_activity: 1 rows\n  id=30202 number=ACT2"), out);
        // A save on account 201 names PJA-001 and is cancelled.
        assertTrue(out.contains("> click bar_save\ntip: 保存失败，该成本账簿已经被单据“PJA-001”使用，无法新增。\n"
                + "operation save cancelled"), out);
        // With the org cleared, the cost-centre picker opens with no rows instead of giving a tip.
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 0 rows\n"), out);
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 1 rows\n  id=902"), out);
        // With 702 set on row 0, the sub-element picker offers 701 and 703.
        assertTrue(out.contains("f7 cad_subelement: 2 rows\n  id=701 number=SE-MAT name=Raw material\n  id=703"), out);
        assertTrue(out.contains("  [0] seq=1 subelement=SE-LAB element=EL-LAB"), out);
        // After the switch to 204, the emptied bill saves and then refreshes.
        assertTrue(out.contains("> answer Yes\n> show allocentry\nallocentry: 0 rows\n> click bar_save\n"
                + "operation save succeeded\noperation refresh succeeded\n"), out);
        assertTrue(out.endsWith("> set costaccount 203\n> show costaccount\ncostaccount = CA0"), out);
        assertTrue(out.contains("import aca_projoinallocstd cancelled: 保存失败，该成本账簿已经被单据“PJA-001”使用，无法新增。\n"), out);
        // The import onto 203 is numbered ACA_PROJOINALLOCSTD-00001.
        assertTrue(out.contains(" ACA_PROJOINALLOCSTD-00001\n> open aca_projoinallocstd\n"), out);
        // No output may contain two opening quotation marks in a row, so the refused bill number
        // is quoted once.
        assertFalse(out.contains("““"), out);
    }
}
