/*
 * Scripts the manufacturing planned fee rate form through Runner.run and checks the echoed
 * transcript for pickers, defaults, field states, entry edits and toolbar actions. The form keeps
 * its state between commands until close, and each open by pk reloads a stored rate. The enable,
 * visible and must-input lines printed on open therefore show how effect status and calculation
 * type drive the form.
 */
package kd.macc.aca.formplugin.realtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class RealTimeMfgFeeRateTest {

    @Test
    void pickersNeedAnOrgAndFilterAccountsLeafItemsMaterialsAndSubElements() {
        // With the org set to null, the cost account, cost centre and material pickers are each
        // cancelled with a tip. On rate 30022 they open filtered, and material never offers MAT-X.
        // Once attribute row 1 gets element 601 and its sub-element is cleared, the sub-element
        // picker offers only 701.
        String out = Runner.run("open aca_mfgplanfeerate\nset org null\nf7 costaccount\nf7 costcenter\nf7 material 0\nclose\n"
                + "open aca_mfgplanfeerate pk=30022\nf7 costaccount\nf7 costcenter\nf7 expenseitem 0\nf7 material 0\n"
                + "f7 subelement 0\nop attnewentry\nset attelement 602 0\nop attnewentry\nset attelement 601 1\n"
                + "set attsubelement null 1\nf7 attsubelement 1");
        assertTrue(out.contains("> f7 costaccount\ntip: 请选择核算组织。\nf7 costaccount cancelled\n> f7 costcenter\n"
                + "tip: 请选择核算组织。\nf7 costcenter cancelled\n> f7 material 0\ntip: 请先选择核算组织。\n"
                + "f7 material cancelled"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 4 rows\n  id=201 number=CA1"), out);
        assertTrue(out.contains("f7 bos_costcenter: 1 rows\n  id=901"), out);
        assertTrue(out.contains("f7 bd_expenseitem: 1 rows\n  id=30301 number=EXP1"), out);
        assertTrue(out.contains("f7 bd_material: 3 rows\n  id=401"), out);
        assertTrue(out.contains("> f7 subelement 0\nf7 cad_subelement: 1 rows\n  id=703"), out);
        assertTrue(out.endsWith("> f7 attsubelement 1\nf7 cad_subelement: 1 rows\n  id=701 number=SE-MAT name=Raw material"), out);
        assertFalse(out.contains("MAT-X"), out);
    }

    @Test
    void newRateTakesItsDefaultsAndTheStatesFollowEffectStatusAndCalcType() {
        // Rates 30021, 30023, 30024 and 30022 are opened in turn so each prints its own state
        // lines, and the last command switches the calculation type of 30022 to M.
        String out = Runner.run("open aca_mfgplanfeerate orgId=101 costaccount=201 costcenter=902\n"
                + "show org costaccount currency costcenter effectdate effectstatus calctype\nclose\n"
                + "open aca_mfgplanfeerate orgId=101 costaccount=201 costcenter=901\nshow effectdate\nclose\n"
                + "open aca_mfgplanfeerate pk=30021\nclose\nopen aca_mfgplanfeerate pk=30023\nclose\n"
                + "open aca_mfgplanfeerate pk=30024\nclose\nopen aca_mfgplanfeerate pk=30022\nset calctype M");
        assertTrue(out.contains("enable true effectdate\nenable true remark calctype costcenter entryentity bar_newentry "
                + "bar_deleteentry attentryentity att_bar_newentry att_bar_deleteentry\nvisible true bar_save\n"
                + "visible false resource resourcename unit\nvisible true material materialname expenseitem expenseitemname\n"
                + "enable true costcenter\nmust-input false resource\nmust-input true material\nvisible false bar_effect\n"), out);
        // A new rate for cost centre 902 defaults to ORG1, CA1, CNY and a 1 January effect date,
        // while the rate for 901 gets a different date, as the assertFalse below checks.
        assertTrue(out.contains("org = ORG1\ncostaccount = CA1\ncurrency = CNY\ncostcenter = CC2\n"
                + "effectdate = Mon Jan 01 00:00:00 "), out);
        assertTrue(out.contains("effectstatus = A\ncalctype = M\n"), out);
        assertFalse(out.contains("> show effectdate\neffectdate = Mon Jan 01 00:00:00 "), out);
        // Rate 30021 is fully locked with only copy shown. Rate 30023 keeps its entries editable
        // and save shown but its header locked. In the next check every toolbar button is hidden.
        assertTrue(out.contains("pk=30021\nenable false effectdate\nenable false billno remark entryentity bar_newentry "
                + "bar_deleteentry bar_configure attentryentity att_bar_newentry att_bar_deleteentry\nvisible true bar_copy\n"
                + "enable false billno remark calctype costcenter\nvisible false bar_save\nvisible false bar_effect bar_delete\n"), out);
        assertTrue(out.contains("pk=30023\nenable false effectdate\nenable true entryentity bar_newentry bar_deleteentry "
                + "attentryentity att_bar_newentry att_bar_deleteentry\nvisible false bar_copy\n"
                + "enable false billno remark calctype costcenter\nvisible true bar_save\n"), out);
        assertTrue(out.contains("enable false remark calctype costcenter\n"
                + "visible false bar_effect bar_delete bar_save bar_copy\n"), out);
        // Rate 30022, with its stored calculation type, is editable, shows and requires resource,
        // and hides material and expense item. Setting M reverses this and hides effect.
        assertTrue(out.contains("pk=30022\nenable true effectdate\nenable true remark calctype costcenter entryentity "
                + "bar_newentry bar_deleteentry attentryentity att_bar_newentry att_bar_deleteentry\n"
                + "visible true bar_save bar_effect bar_delete\nvisible false bar_copy\nvisible true resource resourcename unit\n"
                + "visible false material materialname expenseitem expenseitemname\nenable true costcenter\n"
                + "must-input true resource\n"), out);
        assertTrue(out.endsWith("> set calctype M\nvisible false resource resourcename unit\n"
                + "visible true material materialname expenseitem expenseitemname\nenable true costcenter\n"
                + "must-input false resource\nmust-input true material\nvisible false bar_effect"), out);
    }

    @Test
    void expenseItemsAndElementsFillTheirSubElementsAndSaveAndEffectSetTheStatus() {
        // Row 1 takes its element and sub-element from expense item 30301, and row 2 takes SE-MAT
        // from element 601. Row 3 loses sub-element 703 when element 602 is set after it, and
        // attribute row 0 gets SE-LAB from element 602.
        String out = Runner.run("open aca_mfgplanfeerate pk=30022\nop newentry\nset expenseitem 30301 1\nop newentry\n"
                + "set element 601 2\nop attnewentry\nset attelement 602 0\nop newentry\nset subelement 703 3\n"
                + "set element 602 3\nshow entryentity attentryentity\nop effect\nshow effectstatus\nclose\n"
                + "open aca_mfgplanfeerate pk=30023\nset remark changed\nclick bar_save\nshow effectstatus remark");
        assertTrue(out.contains("  [1] seq=2 element=EL-MFG subelement=SE-MFG expenseitem=EXP1"), out);
        assertTrue(out.contains("  [2] seq=3 element=EL-MAT subelement=SE-MAT expenseitem= "), out);
        assertTrue(out.contains("  [3] seq=4 element=EL-LAB subelement= expenseitem= "), out);
        assertTrue(out.contains("  [0] seq=1 attelement=EL-LAB attsubelement=SE-LAB\n> op effect\n"
                + "operation effect succeeded\nenable false effectdate\n"), out);
        // Effect refreshes the form, locks the effect date and sets status E. Saving an edited
        // 30023 updates the expiry date, shows effect again and leaves status A.
        assertTrue(out.contains("operation refresh succeeded\nsuccess: 生效成功。\n> show effectstatus\neffectstatus = E"), out);
        assertTrue(out.contains("> click bar_save\noperation save succeeded\nupdate expdate\n"), out);
        assertTrue(out.endsWith("visible true bar_effect\n> show effectstatus remark\neffectstatus = A\nremark = changed"), out);
    }

    @Test
    void toolbarDeletesEntryRowsCopiesAndDeletesTheRate() {
        // Rows are deleted from the attribute entry and then the main entry, and copy opens a copy
        // of the bill. After that copy is closed, delete removes 30022, so the count query returns
        // 0.
        String out = Runner.run("open aca_mfgplanfeerate pk=30022\nop attnewentry\nclick att_bar_deleteentry\n"
                + "click bar_deleteentry\nclick bar_copy\nclose\nclick bar_delete\n"
                + "sql select count(*) from t_aca_mfgplanfeerate where fid = 30022");
        assertTrue(out.contains("row deleted attentryentity 0\noperation attdeleteentry succeeded\n> click bar_deleteentry\n"
                + "row deleted entryentity 0\noperation deleteentry succeeded"), out);
        assertTrue(out.contains("> click bar_copy\nopen bill aca_mfgplanfeerate (copy)"), out);
        assertTrue(out.endsWith("operation delete succeeded\n> sql select count(*) from t_aca_mfgplanfeerate where fid = 30022\n"
                + "count(*)\n0"), out);
    }
}
