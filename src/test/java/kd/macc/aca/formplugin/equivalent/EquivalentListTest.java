/*
 * Tests the equivalent-coefficient list through Runner scripts. The first test checks the choices
 * the list offers in its manufacturing-org and cost-account filter columns, and how they are
 * rebuilt after a search with permissions denied. The second checks the copy flag in the page
 * cache and referencing legal-entity data under a group account. It also checks the permission and
 * org checks on New.
 */
package kd.macc.aca.formplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class EquivalentListTest {

    @Test
    void filterColumnsOfferThePermittedProductionOrgsAndEnabledAccountsAndASearchRebuildsThem() {
        // Start cost entry 97013 is disabled first. Denials on manuorg 112 and org 102 are set up
        // before the picker and the search.
        String out = Runner.run("sql update t_sca_startstdcostentry set fisenabled = '0' where fentryid = 97013\n"
                + "open aca_equivalent list\nshow manuorg.id costaccount.id\n"
                + "deny aca_equivalent 47150e89000000ac 112\ndeny bos_org 47150e89000000ac 102\nf7 org.id\n"
                + "filter costaccount.id=203 manuorg.id=111\n"
                + "show manuorg.id cache.filterFlag cache.manuorgMine cache.costaccountMine");
        // Before the search, both factories are offered, as are accounts 201, 203 and 205, with
        // 201 as default.
        assertTrue(out.contains("list aca_equivalent: 1 rows\n  [0] id=50401 billno=EQ-1 org.number=ORG1 "
                + "manuorg.number=MFG1 costaccount.number=CA1 srcbillid=0\n> show manuorg.id costaccount.id\n"
                + "manuorg.id items [111 Factory One, 112 Factory Two] default []\n"
                + "costaccount.id items [201 Account One, 203 Account Zero, 205 Account Five] default [201]\n"), out);
        assertTrue(out.contains("f7 bos_org: 1 rows\n  id=101 number=ORG1 name=Org One\n"), out);
        // After filtering account 203 and manuorg 111, only factory 111 remains. The cache records
        // that choice with filterFlag set to no.
        assertTrue(out.endsWith("manuorg.id items [111 Factory One] default []\ncache.filterFlag = no\n"
                + "cache.manuorgMine = 111\ncache.costaccountMine = 203"), out);
    }

    @Test
    void groupAccountReferencesTheLegalEntityBillsOnceAndNewNeedsAnOrgAndCopyIsFlagged() {
        // The copy flag is read after closing the copy and again after a refresh. Referencing is
        // clicked twice, then once more after a denial, before the rows are counted.
        String out = Runner.run("open aca_equivalent list\nselect 0\nclick tblcopy\nclose\nshow cache.copy\n"
                + "op refresh\nshow cache.copy\nfilter costaccount.id=204\nclick importcropdata\nclick importcropdata\n"
                + "deny aca_equivalent 4A9BGL+QOEMK\nclick importcropdata\n"
                + "sql select forgid, fcostaccountid, fperiodid, fsrcbillid, fcoefficient from t_aca_equivalent e"
                + " join t_aca_equivalententry r on r.fid = e.fid where e.fid > 900000000\n"
                + "deny aca_equivalent 47156aff000000ac\nclick tblnew\nfilter org.id=\nclick tblnew");
        // Copying opens the bill in copy mode and leaves "copy" in the cache after it closes.
        assertTrue(out.contains("open bill aca_equivalent (copy)\noperation copy succeeded\n> close\n"
                + "closed aca_equivalent\n"
                + "> show cache.copy\ncache.copy = copy\n"), out);
        assertTrue(out.contains("operation refresh succeeded\n> show cache.copy\ncache.copy = null\n"), out);
        // The first reference creates bill 900000004 pointing at source 50402.
        assertTrue(out.contains("> click importcropdata\nlist aca_equivalent: 1 rows\n  [0] id=900000004 "
                + "billno=ACA_EQUIVALENT-00001 org.number=ORG1 manuorg.number= costaccount.number=GCA srcbillid=50402\n"
                + "operation refresh succeeded\nsuccess: 引用法人核算数据完成。\n"), out);
        // The denied third click prints nothing before the query.
        assertTrue(out.contains("> click importcropdata\n> sql select"), out);
        // The output closes the table with "\n>", so exactly one entry row exists, with
        // coefficient 0.8.
        assertTrue(out.contains("forgid | fcostaccountid | fperiodid | fsrcbillid | fcoefficient\n"
                + "101 | 204 | 302 | 50402 | 0.8\n>"), out);
        assertTrue(out.contains("> click tblnew\ntip: 您没有“约当系数处理”的“新增”操作的功能权限。\noperation new cancelled"), out);
        // With the org filter cleared, New stops with an error.
        assertTrue(out.endsWith("> click tblnew\nerror notification: 核算组织为空不能执行新增操作。"), out);
    }
}
