/*
 * Tests that generating, submitting, renumbering and deleting a voucher writes its id and number
 * back onto the source bill and its cost record entries. The scripts import and voucher a
 * completed-cost transfer bill, then read the bill and record rows with SQL. Deletion is checked
 * both outside and inside the cost account's current period. Further tests cover allocation bills
 * that share one source voucher and a cost centre allocation that receives only the number.
 */
package kd.macc.aca.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class AcaBillWriteBackVoucherTest {

    /**
     * RECORDS and BILL end in a newline so they can be spliced into scripts and matched against
     * the echoed command.
     */
    private static final String RECORDS = "sql select fentryid, fvoucherid, fvouchernum from t_cal_calcostrecordentry"
            + " where fid = 50101\n";
    private static final String BILL = "sql select fcreatvoucher, fvoucherid, fvouchernum from t_aca_finishcosttranfer"
            + " where fsourcecalid = 50101\n";

    @Test
    void voucherIsWrittenOnTheBillAndItsCostRecordsAndClearedOnDelete() {
        // Period 302 is imported and row 0's bill, 900000007, gets a voucher. It is renumbered to
        // GL-9. A delete is then tried with the current period at 303 and again after setting it
        // back to 302.
        String out = Runner.run("open aca_finishcosttranfer list\nfilter period=302\nclick tblimport\nselect 0\n"
                + "click tblvoucher\n" + BILL + RECORDS + "voucher submit aca_finishcosttranfer 900000007\n"
                + "voucher renumber aca_finishcosttranfer 900000007 GL-9\n" + BILL
                + "sql update t_cal_sysctrlentry set fcurrentperiodid = 303 where fentryid = 31011\n"
                + "voucher delete aca_finishcosttranfer 900000007\n"
                + "sql update t_cal_sysctrlentry set fcurrentperiodid = 302 where fentryid = 31011\n"
                + "voucher delete aca_finishcosttranfer 900000007\n" + BILL + RECORDS);
        assertTrue(out.contains("voucher GL_VOUCHER-00003 id=900000011 for aca_finishcosttranfer 900000007\n"
                + "operation generatevoucher succeeded\n"), out);
        // The bill gets fcreatvoucher 1, and both cost record entries, 50111 and 50112, carry the
        // same id and number.
        assertTrue(out.contains("fcreatvoucher | fvoucherid | fvouchernum\n1 | 900000011 | GL_VOUCHER-00003\n"
                + "> " + RECORDS + "fentryid | fvoucherid | fvouchernum\n50111 | 900000011 | GL_VOUCHER-00003\n"
                + "50112 | 900000011 | GL_VOUCHER-00003\n"), out);
        // Renumbering changes only the number, and the id stays 900000011.
        assertTrue(out.contains("voucher GL-9 id=900000011 for aca_finishcosttranfer 900000007\n> " + BILL
                + "fcreatvoucher | fvoucherid | fvouchernum\n1 | 900000011 | GL-9\n"), out);
        // While the current period is 303 the deletion is refused.
        assertTrue(out.contains("voucher delete refused: aca_finishcosttranfer 900000007: 单据不在成本账簿的当前期间，"
                + "不能删除凭证。"), out);
        // After the deletion in period 302, the bill and entries go back to 0 and a blank number.
        assertTrue(out.endsWith("vouchers deleted: 1\n> " + BILL + "fcreatvoucher | fvoucherid | fvouchernum\n"
                + "0 | 0 |  \n"
                + "> " + RECORDS.trim() + "\nfentryid | fvoucherid | fvouchernum\n50111 | 0 |  \n50112 | 0 |  "), out);
    }

    @Test
    void allocationBillsOfOneSourceShareOneVoucherOnBillsTrackerAndCostRecordsAndLoseItTogether() {
        // The first query joins each allocation bill to its tracker row by source bill id. The
        // second reads the cost record entries.
        String bills = "sql select m.fid, m.fvouchernum, t.fvoucherno from t_sca_matalloc m left join t_ai_daptracker t"
                + " on t.fsourcebillid = m.fid where m.fid in (20101, 20102)\n"
                + "sql select fentryid, fvouchernum from t_cal_calcostrecordentry where fid in (20301, 20302)\n";
        // Bill 20102 is first pointed at collect 20213. Row 0 is confirmed and both rows are
        // vouchered together. Deleting the voucher of 20101 alone is then checked against both
        // bills.
        String out = Runner.run("sql update t_sca_matalloc set fmatcollect = 20213 where fid = 20102\n"
                + "open aca_matalloc list\nfilter costaccount.name=201\nselect 0\nclick bar_confirm\nselect 0 1\n"
                + "click bar_voucher\n" + bills + "voucher delete aca_matalloc 20101\n" + bills);
        // bills.split("\n")[1] is the second query, matched as the echoed command.
        assertTrue(out.contains("20101 | GL_VOUCHER-00001 | GL_VOUCHER-00001\n20102 | GL_VOUCHER-00001 | GL_VOUCHER-00001\n"
                + "> " + bills.split("\n")[1] + "\nfentryid | fvouchernum\n20311 | GL_VOUCHER-00001\n20312 | GL_VOUCHER-00001"), out);
        // After one delete, both bills, their tracker rows and both record entries are blank.
        assertTrue(out.endsWith("20101 |   | \n20102 |   | \n> " + bills.split("\n")[1] + "\nfentryid | fvouchernum\n"
                + "20311 |  \n20312 |  "), out);
    }

    @Test
    void costCentreAllocationGetsItsNumberOnly() {
        // The voucher number is set to GL-7 and a refresh shows it in the list.
        String out = Runner.run("open cad_costcenteralloc list\nselect 0\nclick tblvoucher\n"
                + "voucher renumber cad_costcenteralloc 50301 GL-7\nop refresh");
        assertTrue(out.endsWith("list cad_costcenteralloc: 1 rows\n  [0] id=50301 billno=CCA-1 vouchernum=GL-7\n"
                + "operation refresh succeeded"), out);
    }
}
