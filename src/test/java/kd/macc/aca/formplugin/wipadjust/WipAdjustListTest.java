/*
 * Drives the in-process cost adjustment list through Runner.run scripts and checks the transcript
 * for list filter and order, new-bill guards, referencing legal-entity data, the scheme list and
 * scheme import dialog, and tracking down pushed adjustments. The adjustType given when the list
 * opens decides which bills are listed and is passed to each bill and dialog the list opens. deny
 * commands remove a permission so that later clicks show the refused path.
 */
package kd.macc.aca.formplugin.wipadjust;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class WipAdjustListTest {

    private static final String END_LIST = "open aca_wipadjustbill list adjustType=END\n";

    @Test
    void listShowsTheAdjustTypeOfTheChosenOrgNewestFirstAndPassesItToANewBill() {
        // The END list for org 101 shows bill 1103 before 1101, and tblnew passes the org, account
        // and type to the bill. Clearing the org empties the list, and the START list hides the
        // tracking and push columns and shows only 1102.
        String out = Runner.run(END_LIST + "click tblnew\nclose\nfilter org=\n"
                + "open aca_wipadjustbill list adjustType=START");
        assertTrue(out.contains("list aca_wipadjustbill: 2 rows\n  [0] id=1103 billno=WA-003 adjusttype=END"), out);
        assertTrue(out.contains("  [1] id=1101 billno=WA-001"), out);
        assertTrue(out.contains("show aca_wipadjustbill params {orgId=101, costaccount=201, costcenter=null, "
                + "manuorg=null, adjustType=END}\nopen bill aca_wipadjustbill"), out);
        assertTrue(out.contains("> filter org=\nlist aca_wipadjustbill: 0 rows"), out);
        assertTrue(out.endsWith("visible false tbl_trackdown tbl_push subadjustbillno subadjustid\n"
                + "list aca_wipadjustbill: 1 rows\n  [0] id=1102 billno=WA-002 adjusttype=START"
                + " org.number=ORG1 costaccount.number=CA1 costobject.billno=CO-A billstatus=A"), out);
    }

    @Test
    void newBillNeedsOrgCostAccountAndAddPermission() {
        // Each guard is reached by removing one condition in turn, first add permission, then the
        // cost account, then the org, and each gives its own tip.
        String out = Runner.run(END_LIST + "deny aca_wipadjustbill 47156aff000000ac 101\nclick tblnew\n"
                + "filter costaccount=\nclick tblnew\nfilter org=\nclick tblnew");
        assertTrue(out.contains("> click tblnew\ntip: 你没有该核算组织下新增权限，请联系管理员。"), out);
        assertTrue(out.contains("> click tblnew\ntip: 请选择成本账簿。"), out);
        assertTrue(out.endsWith("> click tblnew\ntip: 请输入核算组织。"), out);
    }

    @Test
    void referencingLegalEntityDataCopiesTheLeafAccountsBillsOnce() {
        // With no calculation result for account 204 in period 302 the reference is refused. After
        // one is inserted, one bill is copied, the next click finds nothing, and with the
        // permission denied the click prints nothing. The copied bill has account 204, cost centre
        // 903 and source 1104. Tracking down list row 0 shows no pushed adjustment, even though
        // entry 1104 was linked to 1201.
        String out = Runner.run(END_LIST + "filter costaccount=204\nclick importcropdata\n"
                + "sql insert into t_aca_calcresult (fid, forgid, fcostaccountid, fperiodid) values (1005, 101, 204, 302)\n"
                + "sql insert into t_aca_wipadjustbill (fid, fadjusttype, fcostaccountid, fperiodid) values (1105, 'START', 202, 302)\n"
                + "sql update t_aca_wipadjustentry set fsubadjustid = 1201, fsubadjustbillno = 'CA-ADJ-1' where fid = 1104\n"
                + "sql insert into t_aca_wipadjustsubitementry (fentryid, fid, fsitemadjustid) values (11042, 1104, 1201)\n"
                + "click importcropdata\nclick importcropdata\ndeny aca_wipadjustbill 4A9BGL+QOEMK\nclick importcropdata\n"
                + "sql select fcostaccountid, fcostcenterid, fsrcbillid from t_aca_wipadjustbill where fid > 900000000\n"
                + "select 0\nclick tbl_trackdown");
        assertTrue(out.contains("tip: 集团组织未进行期末成本计算，不能引用法人核算数据。"), out);
        assertTrue(out.contains("costobject.billno=CO-C billstatus=A\noperation refresh succeeded\nsuccess: 成功引用1条数据。"), out);
        assertTrue(out.contains("> click importcropdata\ntip: 没有可引用的数据。\n> deny"), out);
        assertTrue(out.endsWith("> click importcropdata\n> sql select fcostaccountid, fcostcenterid, fsrcbillid from"
                + " t_aca_wipadjustbill where fid > 900000000\nfcostaccountid | fcostcenterid | fsrcbillid\n204 | 903 | 1104\n"
                + "> select 0\n> click tbl_trackdown\ntip: 所选单据未存在下推的成本调整单。"), out);
    }

    @Test
    void schemeOpensFromTheListPrefilledAndKeepsItsCostObjectFilter() {
        // The scheme list opens in a new tab with org 101 and account 201, and a new scheme is
        // prefilled with ORG1 and CA1. The org picker still lists org 101 when add is denied for
        // 102. A material filter saved on scheme 1301 is shown again when the scheme is reopened.
        String out = Runner.run(END_LIST + "click schemelist\nclick tblnew\nshow org costaccount\n"
                + "deny aca_wipadjustbill 47150e89000000ac 102\nf7 org\nclose\nclose\n"
                + "open aca_wipadjustschemeset pk=1301\nfilter material.number=MAT-B\nclick bar_save\nclose\n"
                + "open aca_wipadjustschemeset pk=1301");
        assertTrue(out.contains("show aca_wipadjustschemeset MainNewTabPage params {org=101, costaccount=201, "
                + "source=HyperLink}\nopen list aca_wipadjustschemeset\nlist aca_wipadjustschemeset: 1 rows"), out);
        assertTrue(out.contains("org = ORG1\ncostaccount = CA1\n"), out);
        assertTrue(out.contains("f7 bos_org: 1 rows\n  id=101 number=ORG1 name=Org One\n"), out);
        assertTrue(out.endsWith("filter grid filtertb = [{\"compareType\":\"=\",\"fieldName\":\"material.number\","
                + "\"value\":\"MAT-B\"}]"), out);
    }

    @Test
    void schemeImportCreatesBillsForTheTickedCostObjectsInTheScopeFilter() {
        // The START dialog receives org, account, currency and type, and confirming with nothing
        // ticked is refused. A MAT-B scope filter empties the rows and MAT-A brings CO-A back, and
        // cancelling the scope dialog keeps that filter. Ticking row 0 imports one bill for object
        // 501 with quantity 8 and a sub-material of 8 and 80.
        String out = Runner.run("open aca_wipadjustbill list adjustType=START\nclick schemeimport\nshow entryentity\n"
                + "click btnok\nclick scopfilter\nfilter material.number=MAT-B\nclick btnok\nshow entryentity\n"
                + "click scopfilter\nfilter material.number=MAT-A\nclick btnok\nclick scopfilter\nclick btncancel\n"
                + "select entryentity 0\nclick btnok\n"
                + "sql select fadjusttype, fcostobjectid, fwipqty, fcurrencyid from t_aca_wipadjustbill where fid > 900000000\n"
                + "sql select fsubmaterialid, fsubmatqty, fsubmatamt from t_aca_wipadjustsubentry");
        assertTrue(out.contains("show aca_wipadjustbillbatadd Modal params {org=101, costaccount=201, currency=1, "
                + "adjustType=START}"), out);
        assertTrue(out.contains("entryentity: 1 rows\n  [0] seq=1 costobject=CO-A wipqty=8 wipamt=80 material=MAT-A"), out);
        assertTrue(out.contains("> click btnok\ntip: 请至少勾选一条分录。"), out);
        assertTrue(out.contains("update entryentity\n> show entryentity\nentryentity: 0 rows"), out);
        assertTrue(out.contains("filter grid filtergridap = [{\"compareType\":\"=\",\"fieldName\":\"material.number\","
                + "\"value\":\"MAT-A\"}]"), out);
        assertTrue(out.contains("success: 成功导入1条数据。"), out);
        assertTrue(out.endsWith("START | 501 | 8 | 1\n> sql select fsubmaterialid, fsubmatqty, fsubmatamt from "
                + "t_aca_wipadjustsubentry\nfsubmaterialid | fsubmatqty | fsubmatamt\n403 | 8 | 80"), out);
    }

    @Test
    void schemeImportTipsWithoutPermissionOrMatchingSchemeAndMakesBillsAsTheFormDoes() {
        // With no scheme matching the ticked object, the import only shows a message. After scheme
        // 1302 and process structure 7103 with its result rows are added, ticking rows 0 and 1
        // gives one bill for 501 and one bill per process row of 502, with quantities 5 and 2 in
        // cost centres 901 and 902. Denying import permission then refuses the dialog.
        String out = Runner.run(END_LIST + "click schemeimport\nselect entryentity 1\nclick btnok\n"
                + "sql insert into t_aca_wipadjustscheme (fid, forgid, fcostaccountid) values (1302, 101, 201)\n"
                + "sql insert into t_cad_processstructure (fid, fmftorderentryid, fcostcenterid, fprocessseq) values (7103, 7001, 902, '2')\n"
                + "sql insert into t_aca_calcresultentry (fentryid, fid, ftype, frelaproducttype, felementid, fpdendqty,"
                + " fpdendamount, fprocessentryid) values (10034, 1003, 'detail', 'C', 601, 0, 20, 7103),"
                + " (10035, 1003, 'total', 'C', 0, 2, 0, 7103)\nclick schemeimport\nselect entryentity 0 1\nclick btnok\n"
                + "sql select fcostobjectid, fwipqty, fprocessentryid, fpccostcenterid from t_aca_wipadjustbill where fid > 900000000\n"
                + "sql select fprojectid, fsubitemjson_tag from t_aca_wipadjustsubentry where fdetailid > 900000000\n"
                + "deny aca_wipadjustbill 4730fc9f000003ae\nclick schemeimport");
        assertTrue(out.contains("operation refresh succeeded\nmessage: 所选成本对象不满足在产品调整单方案的过滤条件。"), out);
        assertTrue(out.contains("\n501 | 20 | 0 | 0\n502 | 5 | 7101 | 901\n502 | 2 | 7103 | 902\n"), out);
        assertTrue(out.contains("\n9501 | [{\"datatype\":\"sysImport\",\"sadjustamt\":0,\"safteradjustamt\":150,"), out);
        assertTrue(out.endsWith("tip: 你没有该核算组织下导入权限，请联系管理员。"), out);
    }

    @Test
    void trackDownOpensThePushedAdjustmentsOrTips() {
        // Row 1 alone has no pushed adjustment and tips, while rows 0 and 1 together open the
        // sub-entity list with adjustment 1201.
        String out = Runner.run(END_LIST + "select 1\nclick tbl_trackdown\nselect 0 1\nclick tbl_trackdown");
        assertTrue(out.contains("> click tbl_trackdown\ntip: 所选单据未存在下推的成本调整单。"), out);
        assertTrue(out.endsWith("show cal_costadjust_subentity MainNewTabPage params {}\nopen list cal_costadjust_subentity\n"
                + "list cal_costadjust_subentity: 1 rows\n  [0] id=1201 billno=CA-ADJ-1 costaccount.number=CA1"), out);
    }

    @Test
    void costCentrePickerListsTheOrgsEnabledCostCentres() {
        // Org 101 offers only CC1, org 102 with account 202 offers only CC3, and CC2 is never
        // listed.
        String out = Runner.run(END_LIST + "f7 costcenter\nfilter org=102 costaccount=202\nf7 costcenter");
        assertTrue(out.contains("> f7 costcenter\nf7 bos_costcenter: 1 rows\n  id=901 number=CC1"), out);
        assertTrue(out.endsWith("f7 bos_costcenter: 1 rows\n  id=903 number=CC3 name=Cost centre Three"), out);
        assertFalse(out.contains("CC2"), out);
    }
}
