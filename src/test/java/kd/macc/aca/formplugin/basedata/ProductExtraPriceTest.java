/*
 * Drives the aca_productextraprice form through text scripts run by Runner.run and checks the
 * recorded output for expected fragments. Each script line is a command: open with parameters,
 * set, show, f7, row, op, click or close. The output echoes each command after "> ", followed by
 * the view changes, field values, picker rows, notifications and messages it caused. The three
 * tests cover a new bill's defaults and pickers, changing a bill of an earlier period, and the
 * entry and item buttons.
 */
package kd.macc.aca.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class ProductExtraPriceTest {

    @Test
    void newPriceTakesItsDefaultsAndPickersFollowOrgMaterialAndProject() {
        // Opens a new bill with org 101, cost account 201, cost centre 901 and manufacturing org
        // 111, then walks the pickers and sets material 403 and project 9501. It ends by opening a
        // blank bill and picking a manufacturing org with no org set.
        String out = Runner.run("open aca_productextraprice add=true orgId=101 costaccountId=201 costcenterId=901 "
                + "manuorgId=111\nshow org costaccount currency costcenter manuorg\nf7 manuorg\nf7 costcenter\n"
                + "set material 403\nf7 matversion\nf7 project\nset project 9501\nf7 wbs\nset wbs 9602\nshow project wbs\n"
                + "set project 9501\nshow project wbs\nset wbs 9601\nset project null\nshow project wbs\nset org 102\nclose\n"
                + "open aca_productextraprice add=true\nset org null\nf7 manuorg");
        assertTrue(out.contains("visible false matversion auxpty bar_change\nvisible true manuorg\n"
                + "enable false costaccount\nvisible false matversion\n"), out);
        assertTrue(out.contains("visible true advconap1\nenable false btn_itemadd btn_itemdel btn_iteminsert\n"), out);
        assertTrue(out.contains("org = ORG1\ncostaccount = CA1\ncurrency = CNY\ncostcenter = CC1\nmanuorg = MFG1\n"), out);
        assertTrue(out.contains("> f7 manuorg\nf7 bos_org: 1 rows\n  id=112 number=MFG2"), out);
        assertTrue(out.contains("f7 bos_costcenter: 1 rows\n  id=901"), out);
        assertTrue(out.contains("> set material 403\nvisible true matversion\nenable true matversion\n"
                + "must-input true matversion\nvisible false auxpty\n"), out);
        assertTrue(out.contains("f7 bd_bomversion: 2 rows\n  id=40971 number=V-R1 name=Version R1\n  id=60700 number=V1"), out);
        assertTrue(out.contains("f7 bd_project: 1 rows\n  id=9501"), out);
        assertTrue(out.contains("f7 bd_wbs: 1 rows\n  id=9601"), out);
        // Setting wbs 9602 moves the project to PRJ2; setting project 9501 again gives PRJ1 and
        // clears wbs.
        assertTrue(out.contains("project = PRJ2\nwbs = WBS2\n> set project 9501\n> show project wbs\nproject = PRJ1\nwbs = \n"), out);
        // Clearing the project clears wbs too, and changing the org to 102 hides manuorg.
        assertTrue(out.contains("> show project wbs\nproject = \nwbs = \n> set org 102\nvisible false manuorg\n"), out);
        // With no org, the manufacturing org picker first shows a message and then lists five
        // orgs.
        assertTrue(out.contains("> f7 manuorg\nmessage: 请先选择“核算组织”。\nf7 bos_org: 5 rows\n"
                + "  id=101 number=ORG1 name=Org One\n"), out);
    }

    @Test
    void pricesOfAnEarlierPeriodOpenForChangeOnlyUpToTheCurrentPeriod() {
        // Bill 30031 is opened with cost account 201 and changed. 30032 is opened with an empty
        // cost account, 30033 has bar_change refused, and 30031 is reopened without a cost
        // account.
        String out = Runner.run("open aca_productextraprice pk=30031 add=false costaccountId=201\nf7 subelement 0\n"
                + "row entryentity 0\nop newsubentry\nset itemsubelement 703 0\nshow subentryentity\nset price 20 0\n"
                + "show amount\nrow entryentity 1\nset subelement 703 1\nshow entryentity\nop deleteentry\nshow amount\n"
                + "click bar_change\nshow startperiod\nclose\nopen aca_productextraprice pk=30032 add=false costaccountId=\n"
                + "close\nopen aca_productextraprice pk=30033 add=false costaccountId=201\nclick bar_change\nclose\n"
                + "open aca_productextraprice pk=30031 add=false");
        assertTrue(out.contains("enable false material\nvisible true bar_change\nvisible false bar_save\n"
                + "enable false btn_entry_del btn_entry_insert btn_entry_add\nenable false remark\n"
                + "enable false matversion auxpty\nenable false row 0 subelement\nenable false row 0 price\n"), out);
        assertTrue(out.contains("f7 cad_subelement: 1 rows\n  id=703"), out);
        assertTrue(out.contains("> row entryentity 0\nenable true btn_itemadd btn_itemdel btn_iteminsert\n"), out);
        assertTrue(out.contains("  [0] seq=1 itemsubelement=SE-MFG itemelement=EL-MFG\n"), out);
        // The amount follows the rows: 25 with item price 20 plus row 1's price 5, and 20 once row
        // 1 is deleted.
        assertTrue(out.contains("> show amount\namount = 25\n> row entryentity 1\nenable false btn_itemadd"), out);
        assertTrue(out.contains("  [1] seq=2 subelement=SE-MFG element=EL-MFG price=5\n"), out);
        assertTrue(out.contains("row deleted entryentity 1\noperation deleteentry succeeded\n> show amount\namount = 20\n"), out);
        assertTrue(out.contains("> click bar_change\nvisible false bar_change\nvisible true bar_save\n"
                + "enable true btn_entry_add btn_entry_insert btn_entry_del\nenable true row 0 subelement price\n"
                + "> show startperiod\nstartperiod = 2026-02\n"), out);
        assertTrue(out.contains("enable true price subelement matversion auxpty btn_entry_del btn_entry_insert btn_entry_add\n"
                + "visible false bar_change\n"), out);
        assertTrue(out.contains("pk=30033\nvisible true manuorg"), out);
        assertTrue(out.contains("> click bar_change\nerror notification: 账簿启用期间小于当前单的期间，不允许变更。\n> close\n"), out);
        // Reopening 30031 without costaccountId still ends locked, with both entry rows disabled
        // and the item buttons enabled.
        assertTrue(out.endsWith("enable false material\nvisible true bar_change\nvisible false bar_save\n"
                + "enable false btn_entry_del btn_entry_insert btn_entry_add\nenable false remark\n"
                + "enable false matversion auxpty\nenable false row 0 subelement\nenable false row 0 price\n"
                + "enable false row 1 subelement\nenable false row 1 price\nvisible true advconap1\n"
                + "enable true btn_itemadd btn_itemdel btn_iteminsert"), out);
    }

    @Test
    void entryButtonInsertsARowAndItemButtonsInsertAndDeleteItemRows() {
        String out = Runner.run("open aca_productextraprice pk=30031 add=false costaccountId=201\nrow entryentity 1\n"
                + "click btn_entry_insert\nshow entryentity\nrow entryentity 0\nclick btn_iteminsert\nclick btn_itemdel");
        // Inserting at entry row 1 adds a blank row with price 0 there and moves SE-LAB to row 2.
        assertTrue(out.contains("entryentity: 3 rows\n  [0] seq=1 subelement=SE-MAT element=EL-MAT price=10\n"
                + "  [1] seq=2 subelement= element= price=0\n  [2] seq=3 subelement=SE-LAB"), out);
        // Item insert and delete each act on item row 0 and report their operation as succeeded.
        assertTrue(out.endsWith("row added subentryentity 0\noperation insertsubentry succeeded\n> click btn_itemdel\n"
                + "row deleted subentryentity 0\noperation deletesubentry succeeded"), out);
    }
}
