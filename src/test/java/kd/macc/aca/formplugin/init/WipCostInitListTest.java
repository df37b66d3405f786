/*
 * Runs scripted commands against the in-process cost initialisation list through Runner.run and
 * checks the returned transcript, in which each command is echoed after "> " and followed by the
 * tips, operations and query rows it caused. Each test is one script, so later commands see the
 * form and database state that earlier ones left, and sql lines both change that state mid-script
 * and read it back. The scenarios cover list order and pickers, the guards on a new bill, copying
 * legal-entity data, submit and the locked operations, and the component-list import with its
 * pricing.
 */
package kd.macc.aca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class WipCostInitListTest {

    /** The list of org 101 on account 205, whose initialisation has not ended. */
    private static final String LIST = "open aca_wipcostinit list\nfilter costaccount=205\n";

    /** The cost-object rules of org 101 all by order. */
    private static final String RULES_BY_ORDER = "sql delete from t_cad_costobjectrule where fbiztype <> 'RO'\n";

    @Test
    void listIsOrderedByCostCentreAndOffersTheAppsAccountsOfTheOrg() {
        // Moving bill 60500 to cost centre 902 and refreshing puts WCI-2 (CC1) before WCI-1 (CC2),
        // so the order follows the cost centre and not the id. The second picker runs after the
        // org filter is cleared and must list no accounts.
        String out = Runner.run(LIST + "sql update t_aca_wipcostinit set fcostcenterid = 902 where fid = 60500\n"
                + "op refresh\nf7 costaccount\nfilter org=\nf7 costaccount");
        assertTrue(out.contains("  [0] id=60510 billno=WCI-2 costcenter.number=CC1"), out);
        assertTrue(out.contains("  [1] id=60500 billno=WCI-1 costcenter.number=CC2"), out);
        assertTrue(out.contains("f7 cal_bd_costaccount: 4 rows\n  id=201"), out);
        assertTrue(out.endsWith("f7 cal_bd_costaccount: 0 rows"), out);
    }

    @Test
    void newBillNeedsOrgAndAnAccountStillInInitialisation() {
        // The first tblnew uses the default account and is refused because its initialisation has
        // ended. With 205 a bill opens with the account id as a parameter. After switching to org
        // 102 the account is empty, so the tip asks for it, and with no org the tip asks for the
        // accounting org.
        String out = Runner.run("open aca_wipcostinit list\nclick tblnew\nfilter costaccount=205\nclick tblnew\nclose\n"
                + "filter org=102\nclick tblnew\nfilter org=\nclick tblnew");
        assertTrue(out.contains("tip: 新增失败。当前成本账簿已经结束初始化。\noperation new cancelled"), out);
        assertTrue(out.contains("show aca_wipcostinit params {costaccountId=205}\nopen bill aca_wipcostinit"), out);
        assertTrue(out.contains("> click tblnew\ntip: 请选择成本账簿。"), out);
        assertTrue(out.endsWith("> click tblnew\ntip: 请选择核算组织。"), out);
    }

    @Test
    void referencingLegalEntityDataCopiesTheLeafAccountsBills() {
        // The first reference copies one bill for account 204 from source bill 60520 in status A,
        // and the second finds nothing left, so each source bill is copied once. Setting fisinit
        // on the standard-cost start entries of 204 then makes the third click cancel with the
        // initialisation-ended tip.
        String out = Runner.run("open aca_wipcostinit list\nfilter costaccount=204\nclick importcropdata\n"
                + "click importcropdata\nsql select fcostaccountid, fsrcbillid, fbillstatus from t_aca_wipcostinit where fid > 900000000\n"
                + "sql update t_sca_startstdcostentry set fisinit = '1' where fcostaccountid = 204\nclick importcropdata");
        assertTrue(out.contains("costobject.billno=CO-C costaccount.number=GCA billstatus=A\noperation refresh succeeded\n"
                + "success: 成功引用1条数据。"), out);
        assertTrue(out.contains("> click importcropdata\noperation importcropdata succeeded\ntip: 没有可引用的数据。"), out);
        assertTrue(out.contains("204 | 60520 | A\n"), out);
        assertTrue(out.endsWith("> click importcropdata\ntip: 引用法人核算数据失败，当前成本账簿已经结束初始化。\n"
                + "operation importcropdata cancelled"), out);
    }

    @Test
    void submitDropsZeroCostLinesAndAnInitedAccountRefusesChanges() {
        // Submitting WCI-2 moves it to status B, and afterwards only entry 60512 with amount 15 is
        // left on bill 60510, because the zero-amount lines were dropped. On account 201, delete
        // and unaudit are cancelled and the import is refused with the same error.
        String out = Runner.run(LIST + "select 1\nclick tblsubmit\n"
                + "sql select fentryid, famount from t_aca_wipcostinitentry where fid = 60510\n"
                + "filter costaccount=201\nclick tbldel\nclick tblunaudit\nclick importmftstock");
        assertTrue(out.contains("billno=WCI-2 costcenter.number=CC1 costobject.billno=CO-OM1 costaccount.number=CA5 "
                + "billstatus=B\noperation submit succeeded"), out);
        assertTrue(out.contains("fentryid | famount\n60512 | 15\n"), out);
        assertTrue(out.contains("error notification: 当前成本账簿已经结束初始化，不允许当前操作。\noperation delete cancelled"), out);
        assertTrue(out.contains("operation unaudit cancelled"), out);
        assertTrue(out.endsWith("> click importmftstock\nerror notification: 当前成本账簿已经结束初始化，不允许当前操作。"), out);
    }

    @Test
    void componentListImportBuildsBillsFromTheOpenOrdersComponentsAndPrices() {
        // The import runs inside a progress form and creates bill 900000002 with quantity 3. It
        // also adds element 601 lines whose sub-material 403 carries the line amount (30 for
        // quantity 3, 20 for quantity 2), and bill 60500 gets no such line.
        String out = Runner.run(RULES_BY_ORDER + LIST + "click importmftstock\n"
                + "sql select fcostobjectid, finitqty, fsource from t_aca_wipcostinit where fid > 900000000\n"
                + "sql select e.fid, e.felementid, e.famount, s.fsubmaterielid, s.fsubqty, s.fsubamount, s.fsubitemjson_tag"
                + " from t_aca_wipcostinitentry e join t_aca_wipcostinitsubentry s on s.fentryid = e.fentryid order by e.fid");
        assertTrue(out.contains("open form cad_progress\ncaption 导入数据\nsuccess: 在产品成本初始化导入完成\nclosed cad_progress\n"), out);
        assertTrue(out.contains("success: 导入组件清单成功"), out);
        assertTrue(out.contains("fcostobjectid | finitqty | fsource\n900000002 | 3 | importmftstock"), out);
        assertTrue(out.contains("60510 | 601 | 30 | 403 | 3 | 30 | [{\"radio\":0,\"samount\":24"), out);
        assertTrue(out.contains("| 601 | 20 | 403 | 2 | 20 | [{\"radio\":0,\"samount\":16"), out);
        assertFalse(out.contains("60500 | 601"), out);
    }

    @Test
    void componentListImportPricesAtTheWeightedPriceOverWarehousesWithAndWithoutSubItems() {
        // Balances 60030 and 60031 are rewritten, and the new storage org 114 under org 101 gets
        // rows for material 403 with elements 601 and 602 worth 40 and 20 over 4 units each.
        String twoWarehouses = RULES_BY_ORDER
                + "sql insert into t_org_org (fid, faccountorgid, fisinventory) values (114, 101, '1')\n"
                + "sql update t_cal_balance set factualcost = 84, fbaseqty = 6 where fid = 60030\n"
                + "sql update t_cal_balance set factualcost = 36, fbaseqty = 6 where fid = 60031\n"
                + "sql insert into t_cal_balance (fid, fperiodid, fstorageorgid, fmaterialid, fcostelementid,"
                + " fcostsubelementid, factualcost, fbaseqty) values (60032, 302, 114, 403, 601, 701, 40, 4),"
                + " (60033, 302, 114, 403, 602, 702, 20, 4)\n";
        String importAndShow = LIST + "click importmftstock\nsql select fsubqty, fsubamount, fsubitemjson_tag"
                + " from t_aca_wipcostinitsubentry order by fsubqty";
        String out = Runner.run(twoWarehouses + importAndShow);
        // For quantity 3 the price is 54, with sub-items 37.2 = 3 × (84 + 40) / (6 + 4) and 16.8 =
        // 3 × (36 + 20) / (6 + 4), so cost and quantity are pooled across both storage orgs.
        assertTrue(out.contains("3 | 54 | [{\"radio\":0,\"samount\":37.2"), out);
        assertTrue(out.contains("\"samount\":16.8"), out);
        // With fissubitem cleared on account 205 the amounts stay 36 for quantity 2 and 54 for
        // quantity 3, but the sub-item JSON column is left empty.
        out = Runner.run(twoWarehouses + "sql update t_cal_costaccount set fissubitem = '0' where fid = 205\n" + importAndShow);
        assertTrue(out.endsWith("fsubqty | fsubamount | fsubitemjson_tag\n2 | 36 | \n3 | 54 | "), out);
    }

    @Test
    void componentListImportTipsForEliminatedGroupAccountsAndRulesWithoutOrderMethod() {
        // Setting feliminprice on account 204 blocks the import with the elimination-mode tip. On
        // 205, setting every rule to 'SO' leaves no order-method rule, which gives the last tip.
        String out = Runner.run("open aca_wipcostinit list\nfilter costaccount=204\n"
                + "sql update t_cal_costaccount set feliminprice = '1' where fid = 204\nclick importmftstock\n"
                + "filter costaccount=205\nsql update t_cad_costobjectrule set fbiztype = 'SO'\nclick importmftstock");
        assertTrue(out.contains("tip: 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许操作。"), out);
        assertTrue(out.endsWith("tip: 存在全部成本中心未设置成本计算方法=工单法，不支持按组件清单引入子物料数据。"), out);
    }
}
