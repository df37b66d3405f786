/*
 * Drives the calculation report form through command scripts given to Runner.run, which returns a
 * transcript of each echoed command and its output, and checks it with substring assertions. The
 * first test covers how the opening parameter picks the record to show and the calscheme
 * visibility. It also covers reopening record 50010 after its type, the account's current period
 * and a mutex row are changed directly in the tables. The second test follows every link row of
 * one report and checks which form each opens and with what parameters.
 */
package kd.macc.aca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class CalcReportTest {

    @Test
    void reportOpensByItsParamAndOneCutOffByARestartIsMarkedAndItsLockReleased() {
        // The showCalScheme parameter row is inserted before any form opens, so every open in this
        // script runs with it set.
        String out = Runner.run("sql insert into t_cad_bgparam (fid, fnumber, fvalue) values (50901, 'showCalScheme',"
                + " '1')\n"
                + "open aca_calcreport custparam={\"checkResultId\":50020}\nclose\n"
                + "open aca_calcreport calcrecordid=50010\nshow type\n"
                + "sql select count(*) from t_aca_calcmutex\nclose\n"
                + "sql update t_aca_calcreport set ftype = '2' where fid = 50010\n"
                + "sql update t_cal_sysctrlentry set fcurrentperiodid = 303 where fentryid = 31011\n"
                + "sql insert into t_aca_calcmutex (fid, fmutextype, fcostaccountid) values (50902, 'CALC_CALCULATE',"
                + " 201)\n"
                + "open aca_calcreport calcrecordid=50010\nsql select count(*) from t_aca_calcmutex");
        // A custparam JSON's checkResultId becomes the opened pk, 50020, and that report keeps
        // calscheme hidden.
        assertTrue(out.contains("open bill aca_calcreport\npk=50020\nvisible false calscheme\n> close"), out);
        // Opening by calcrecordid loads pk 50010. The refresh and restart message come before
        // "type = 9", and the mutex count is already 0 while the form is still open.
        assertTrue(out.contains("open bill aca_calcreport\npk=50010\nvisible true calscheme\nvisible true calscheme\n"
                + "operation refresh succeeded\nmessage: 监控到容器在计算过程中发生了重启，请重新进行计算。\n> show type\n"
                + "type = 9\n> sql select count(*) from t_aca_calcmutex\ncount(*)\n0"), out);
        // With the type reset to 2, the current period moved to 303 and mutex row 50902 inserted
        // for account 201, reopening still gives the restart message, but the count ends at 1.
        assertTrue(out.endsWith("message: 监控到容器在计算过程中发生了重启，请重新进行计算。\n"
                + "> sql select count(*) from t_aca_calcmutex\ncount(*)\n1"), out);
    }

    @Test
    void eachRowLinkOpensItsReportWithItsParams() {
        // Each opened tab is closed before the next link, so every link starts again from report
        // 50010. Rows 0 to 5 are all followed, and the last one stays open.
        String out = Runner.run("open aca_calcreport calcrecordid=50010\nshow formstatus\nlink entryentity 0\nclose\n"
                + "link entryentity 1\nclose\nlink entryentity 2\nclose\nlink entryentity 3\nclose\n"
                + "link entryentity 4\nclose\nlink entryentity 5");
        assertTrue(out.contains("> show formstatus\nformstatus = VIEW\n"), out);
        // Row 0 opens the check report by passing checkResultId 50020 inside custparam, not by an
        // entryId.
        assertTrue(out.contains("> link entryentity 0\nshow aca_calcreport MainNewTabPage params {custparam="
                + "{\"checkResultId\":50020}}\nopen bill aca_calcreport\npk=50020\ncaption 期末成本计算合法性检查报告\n"
                + "visible false calscheme\n> close"), out);
        // Row 1 passes only its own entry id, 50012, to the detail report.
        assertTrue(out.contains("> link entryentity 1\nshow aca_calcreportdetail MainNewTabPage params "
                + "{entryId=50012}\n"
                + "open bill aca_calcreportdetail\ncaption 期末成本计算检查结果明细报告\n> close"), out);
        assertTrue(out.contains("open list cal_calculateoutrpt\nlist cal_calculateoutrpt: 1 rows\n"
                + "  [0] id=50031 billno=OUT-1 calstatus=B caltime=2026-02-10 10:00:00.0\n"), out);
        assertTrue(out.contains("show aca_matcalcanalrpt MainNewTabPage params {costaccount=201, period=302, "
                + "showmatdetail=true, org=101, showsubelement=true, onlyshowdiff=true}"), out);
        // Params print as a map. The collect-number check gets the account, org and start and end
        // dates plus one entry id, 7001, searched with type 1.
        assertTrue(out.contains("show cad_collectnumcheck MainNewTabPage params {multargetbill=B, costaccount=201, "
                + "entryIds=[7001], enddate=2026-02-28 00:00:00.0, org=101, entryIdSearchType=1, "
                + "startdate=2026-02-01 00:00:00.0}"), out);
        // The cost-object check takes the same range and entry id, plus two business orgs, 112 and
        // 111, instead of multargetbill.
        assertTrue(out.contains("show cad_costobjectlogarithm MainNewTabPage params {costaccount=201, entryIds=[7001], "
                + "enddate=2026-02-28 00:00:00.0, org=101, entryIdSearchType=1, startdate=2026-02-01 00:00:00.0, "
                + "mulbizorg=[112, 111]}"), out);
        // row 0 has a detail record too, but opens the check report only
        assertFalse(out.contains("params {entryId=50011}"), out);
    }
}
