/*
 * Drives one scripted session through Runner.run and checks its transcript by substrings. The list
 * filtered to account 203 and cost center 901 imports counts and then opens a bill from its rows.
 * A new bill is then created, and its header defaults, pickers and row fields are checked as the
 * script edits them. All commands share one database, so each sql line changes what the later
 * steps see.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class TerminalWipMatCheckEditTest {

    @Test
    void countBillIsPrefilledFromTheListItsPickersFilteredAndItsRowsFollowTheirFields() {
        String out = Runner.run("sql insert into t_aca_checksetting (fid, forgid, fchecktype) values (40010, 101, '2')\n"
                + "open aca_terminalwipmatcheck list\nfilter costaccount=203 costcenter.id=901\nclick importmftstock\n"
                + "row billlistap 1\nset lot 40951 1\nshow entryentity\nclose\nclick tblnew\n"
                + "show org costcenter costaccount currency period bookdate billstatus\nf7 costaccount\nf7 costobject\n"
                + "f7 material\nop newentry\nf7 lot 0\nset material 403 0\nf7 lot 0\nf7 matversion 0\n"
                + "set costobject 40502 0\nshow entryentity\nset costobject null 0\nshow entryentity\n"
                + "sql update t_cal_sysctrlentry set fcurrentperiodid = 303 where fentryid = 31011\nset costaccount 201\n"
                + "show currency period bookdate\nset org 102\nshow costcenter costaccount\nf7 costobject\nclose\n"
                + "deny cal_bd_costaccount 47150e89000000ac 101\nrow billlistap 0");
        assertTrue(out.contains("open bill aca_terminalwipmatcheck pk=900000003\nmust-input true amount\n"
                + "enable true row 0 matversion\nenable true row 0 lot\nenable false row 0 auxpty\n"), out);
        // Row 0 was imported with lot 40951, while row 1 shows LOT-R1 only because of the set on
        // row 1 before the bill was closed.
        assertTrue(out.contains("[0] seq=1 material=MAT-R matversion= lot=LOT-R1 auxpty= unit=PCS qty=6 amount=0 source=1"), out);
        assertTrue(out.contains("[1] seq=2 material=MAT-R matversion= lot=LOT-R1 auxpty= unit=PCS qty=3 amount=0 source=2"
                + " allocstatus=0 costobject=CO-W2 costmaterial=MAT-B costauxpty=0 srcbillrow=2"), out);
        assertTrue(out.contains("open bill aca_terminalwipmatcheck\nenable false org\nmust-input true amount\n"), out);
        // The header defaults follow the list filter: account 203 prints as CA0, and the book date
        // is the last day of the period.
        assertTrue(out.contains("org = ORG1\ncostcenter = CC1\ncostaccount = CA0\ncurrency = CNY\nperiod = 2026-02\n"
                + "bookdate = 2026-02-28 00:00:00.0\nbillstatus = A\n"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 2 rows\n  id=201 number=CA1 name=Account One\n  id=203"), out);
        assertTrue(out.contains("f7 cad_costobject: 2 rows\n  id=40501 billno=CO-W1 name=\n  id=40502 billno=CO-W2"), out);
        assertTrue(out.contains("f7 bd_material: 3 rows\n"), out);
        // Before a material is set, the lot picker is refused with a tip. Setting material 403
        // recomputes the row's enable states, after which the lot picker offers one lot.
        assertTrue(out.contains("> f7 lot 0\ntip: 请先选择材料编号。\nf7 lot cancelled\n> set material 403 0\n"
                + "enable true row 0 matversion\nenable true row 0 lot\nenable false row 0 auxpty\n> f7 lot 0\n"
                + "f7 bd_lot: 1 rows\n  id=40951 number=LOT-R1 name=Lot R1\n> f7 matversion 0\nf7 bd_bomversion: 2 rows"), out);
        // Choosing cost object 40502 fills in its cost material MAT-B and source row 2.
        assertTrue(out.contains("[0] seq=1 material=MAT-R matversion= lot= auxpty= unit=PCS qty=0 amount=0 source=2"
                + " allocstatus=0 costobject=CO-W2 costmaterial=MAT-B costauxpty= srcbillrow=2\n"), out);
        // Clearing the cost object empties the cost object, cost material, cost auxpty and source
        // row together.
        assertTrue(out.contains("source=2 allocstatus=0 costobject= costmaterial= costauxpty= srcbillrow=\n"), out);
        // Row 31011's current period is moved to 303, and switching to account 201 then gives
        // period 2026-03 with the 31st as book date.
        assertTrue(out.contains("currency = CNY\nperiod = 2026-03\nbookdate = 2026-03-31 00:00:00.0\n"), out);
        // Changing the org to 102 clears the cost center and account, so the cost object picker
        // asks for a cost center and opens nothing.
        assertTrue(out.contains("costcenter = \ncostaccount = \n> f7 costobject\ntip: 请选择成本中心。\nf7 costobject cancelled"), out);
        // After the deny on org 101, the bill opened from list row 0 disables costaccount on
        // tbmain.
        assertTrue(out.endsWith("enable false row 1 auxpty\nenable false tbmain costaccount"), out);
        assertFalse(out.contains("error:"), out);
    }
}
