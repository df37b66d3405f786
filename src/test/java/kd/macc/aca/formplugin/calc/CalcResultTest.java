/*
 * Tests the calculation result bill and list through Runner scripts. The bill test clicks process
 * rows and checks that the sub-detail grid is filled from a sub-row's data, or hidden and emptied
 * without it. The list tests cover the year-to-date recalculation button and the button that,
 * after a Yes, deletes third-tab data for one selected row.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class CalcResultTest {

    /**
     * Ordering by fentryid fixes the row order, so the endsWith check in the year test can pin
     * 1002's three rows as the transcript's last lines.
     */
    private static final String YEAR_COLUMNS = "sql select fentryid, fyearpdsumqty, fyearpdsumamount, fyearsumcomqty,"
            + " fyearsumcomuse, fyearsumcomunitcost, fyearsumcomamount from t_aca_calcresultentry"
            + " where fid in (1001, 1002) order by fentryid";

    @Test
    void rowClickShowsTheSubItemsOfItsJsonAndHidesThemWithout() {
        String out = Runner.run("open aca_calcresult pk=1002\nrow processentry 0\nrow processsubentry 0\n"
                + "show processsubdetailentry\nrow processsubentry 1\nshow processsubdetailentry");
        // The sub-detail grid starts hidden when the bill opens and shows only after a sub-row
        // click.
        assertTrue(out.contains("open bill aca_calcresult pk=1002\nvisible false processsubdetailentry"), out);
        assertTrue(out.contains("> row processsubentry 0\nvisible true processsubdetailentry\nupdate"), out);
        // Sub-row 0 yields two detail rows. The first carries every amount column, e.g. start 10
        // plus adjustment 1 plus current 100 gives a sum of 111.
        assertTrue(out.contains("[0] seq=1 pcsselement=EL-MAT pcsssubelement=SE-MAT pcssstartamt=10 pcssstartadjamt=1"
                + " pcsscurramt=100 pcsssumamt=111 pcsscarryamt=5 pcsscomamt=80 pcssfactamt=90 pcssendamt=16"
                + " pcssendadjamt=2"), out);
        assertTrue(out.contains("[1] seq=2 pcsselement=EL-LAB pcsssubelement=SE-LAB"), out);
        // Sub-row 1 has no sub-items, so the grid is hidden again and updated down to 0 rows.
        assertTrue(out.endsWith("visible false processsubdetailentry\nupdate processsubdetailentry\n"
                + "> show processsubdetailentry\nprocesssubdetailentry: 0 rows"), out);
    }

    @Test
    void recalcYearTotalWritesYearToDateSumsAndSkipsTheFirstPeriod() {
        // The first click has nothing selected and only tips. Rows 1 and 2 are selected before the
        // second click.
        String out = Runner.run("open aca_calcresult list\nclick btn_recalcyeartotal\nselect 1 2\n"
                + "click btn_recalcyeartotal\n" + YEAR_COLUMNS);
        assertTrue(out.contains("> click btn_recalcyeartotal\ntip: please select rows"), out);
        // Result 1001's entries stay all zero, the first period being skipped.
        assertTrue(out.contains("10011 | 0 | 0 | 0 | 0 | 0 | 0\n10012 | 0 | 0 | 0 | 0 | 0 | 0\n"
                + "10013 | 0 | 0 | 0 | 0 | 0 | 0\n"), out);
        // In 1002's expected rows, entry 10023's amount columns equal 10021's plus 10022's: 400 +
        // 200 = 600, 5 + 2.5 = 7.5 and 600 + 300 = 900.
        assertTrue(out.endsWith("10021 | 40 | 400 | 30 | 0.25 | 5 | 600\n10022 | 0 | 200 | 0 | 0 | 2.5 | 300\n"
                + "10023 | 40 | 600 | 120 | 0 | 7.5 | 900"), out);
    }

    @Test
    void deleteThirdTabClearsTheSelectedRowsOrgAccountAndPeriod() {
        // Only row 2 is selected and the confirm is answered Yes, so the deletion runs once.
        String out = Runner.run("open aca_calcresult list\nselect 2\nclick btn_delthirddata\nanswer Yes\n"
                + "sql select fid from t_aca_calcresultconventry");
        assertTrue(out.contains("confirm [deleteThirdData]"), out);
        // Of the conversion entries only 1004 is left.
        assertTrue(out.endsWith("> answer Yes\nsuccess: 操作成功。\n"
                + "> sql select fid from t_aca_calcresultconventry\nfid\n1004"), out);
    }

    @Test
    void deleteThirdTabTipsForNoneOrSeveralRowsAndForNothingToDelete() {
        // Two rows give a one-row tip, row 1 alone has nothing to delete, and row 2 answered No
        // deletes nothing.
        String out = Runner.run("open aca_calcresult list\nselect 1 2\nclick btn_delthirddata\nanswer Yes\n"
                + "select 1\nclick btn_delthirddata\nanswer Yes\nselect 2\nclick btn_delthirddata\nanswer No\n"
                + "sql select count(*) from t_aca_calcresultconventry");
        assertTrue(out.contains("> answer Yes\ntip: 请选择一条需要删除第3页签的行数据。"), out);
        assertTrue(out.contains("> answer Yes\ntip: 无数据可以删除。"), out);
        assertFalse(out.contains("success"), out);
        // The transcript's last line is the count value, which stays at 4.
        assertEquals("4", out.substring(out.lastIndexOf('\n') + 1), out);
    }
}
