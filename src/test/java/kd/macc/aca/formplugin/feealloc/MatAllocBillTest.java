/*
 * Tests the material consumption collection bill through Runner scripts that edit its tables and
 * then open and work on bills 20101, 20102 and 20103. The scripts check the controls shown or
 * enabled on open, how the pickers are filtered, and the add and delete row rules. They also cover
 * confirm checks, manual allocation by row values, driver and dimension changes with a Yes/Cancel
 * confirm, and how row edits keep amount, price, element and display fields in step. Each expected
 * result is found as a fragment in the returned transcript.
 */
package kd.macc.aca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class MatAllocBillTest {

    /** MA-001: common material R, 10 pieces for 100, allocated 3 : 7 to CO-A and CO-B by CD-QTY. */
    private static final String MA1 = "open aca_matalloc pk=20101\n";

    @Test
    void billOpensWithItsUnitDisplayFieldsStatesAndWarnings() {
        // Bill 20101's base unit is cleared before opening with app=eca. 20103 is then opened once
        // with no driver and account 205, and once with account 0.
        String out = Runner.run("sql update t_sca_matalloc set fbaseunitid = 0 where fid = 20101\n"
                + "open aca_matalloc pk=20101 app=eca\nclick bar_confirm\nshow alloctype\n"
                + "sql select fbaseunitid from t_sca_matalloc where fid = 20101\nclose\nopen aca_matalloc pk=20102\nclose\n"
                + "sql update t_sca_matalloc set fcostdriverid = 0, fcostaccountid = 205 where fid = 20103\n"
                + "open aca_matalloc pk=20103\nclose\nsql update t_sca_matalloc set fcostaccountid = 0 where fid = 20103\n"
                + "open aca_matalloc pk=20103");
        // Common bill 20101 opens editable, with the allocate button shown and the sub-entry grid
        // hidden.
        assertTrue(out.contains("open bill aca_matalloc pk=20101\ntitle 材料耗用归集\nvisible false collconfig srcbilltype "
                + "nsrcauditdate\nenable true contentpanelflex bar_confirm\nvisible true bar_allocate\n"
                + "enable true costdriver processcostdriver entryentity\nenable true allocdim\nvisible false subentryentity\n"
                + "visible true manuorg\nvisible true product\nvisible true productnum\nvisible false processentryid\n"), out);
        // Confirming fills the empty base unit with 801 and sets alloctype 1.
        assertTrue(out.contains("alloctype = 1\n> sql select fbaseunitid from t_sca_matalloc where fid = 20101\nfbaseunitid\n801"), out);
        // Bill 20102 opens read-only, with the allocate button hidden.
        assertTrue(out.contains("open bill aca_matalloc pk=20102\nvisible false collconfig srcbilltype nsrcauditdate\n"
                + "enable false contentpanelflex bar_confirm\nvisible false bar_allocate\n"
                + "enable false costdriver processcostdriver entryentity\nenable false allocdim\nvisible true manuorg\n"), out);
        // With no driver, 20103 opens with an empty-driver error after its display settings.
        assertTrue(out.contains("visible false processentryid\nvisible false processseq oprno processcostdriver\n"
                + "error notification: 分配标准为空，请先选择分配标准。\n> close\n"), out);
        // With account 0, product and productnum are hidden too.
        assertTrue(out.endsWith("visible true manuorg\nvisible false product\nvisible false productnum\n"
                + "visible false processentryid\nvisible false processseq oprno processcostdriver\n"
                + "error notification: 分配标准为空，请先选择分配标准。"), out);
    }

    @Test
    void pickersAreFiltered() {
        // reworkAllocSelf is inserted as true before opening. The cost object picker is tried with
        // isreturnitem off and then on. A process row is picked on an existing row and on a newly
        // added one.
        String out = Runner.run("sql insert into t_cad_bgparam (fid, fnumber, fvalue) values (20902, 'reworkAllocSelf',"
                + " 'true')\n" + MA1 + "f7 costobejctentry 0\nset isreturnitem true\nf7 costobejctentry 0\nf7 costdriver\n"
                + "f7 processcostdriver\nf7 elemententry 0\nf7 subelemententry 0\nf7 processentryid 1\nclick add_row\n"
                + "f7 processentryid 2");
        // The cost object picker lists 5 rows, with CO-B among them.
        assertTrue(out.contains("f7 cad_costobject: 5 rows\n  id=502 billno=CO-B"), out);
        // With isreturnitem true, the same picker lists none.
        assertTrue(out.contains("> set isreturnitem true\n> f7 costobejctentry 0\nf7 cad_costobject: 0 rows"), out);
        // The driver picker lists two drivers, and the process driver picker lists only CD-OPR.
        assertTrue(out.contains("f7 cad_costdriver: 2 rows\n  id=20001 number=CD-QTY name=By planned quantity\n"
                + "  id=20002 number=CD-HRS name=By labour hours\n> f7 processcostdriver\nf7 cad_costdriver: 1 rows\n"
                + "  id=20003 number=CD-OPR"), out);
        assertTrue(out.contains("f7 cad_costelement: 1 rows\n  id=601 number=EL-MAT"), out);
        assertTrue(out.contains("f7 cad_subelement: 1 rows\n  id=701 number=SE-MAT"), out);
        assertTrue(out.contains("f7 cad_processstructure: 2 rows\n  id=7101\n  id=7102"), out);
        // New row 2 has no cost object, so its process picker is cancelled with a tip.
        assertTrue(out.endsWith("tip: 请先录入成本核算对象。\nf7 processentryid cancelled"), out);
    }

    @Test
    void rowsChangeOnlyOnCommonBillsAndConfirmChecksTheRows() {
        // Bill 20102 refuses adding and deleting rows. On 20103 a filled row still fails both
        // confirm and unconfirm. On MA1, zero value, empty sub-element and empty process driver
        // each block confirm, and a final confirm then unconfirm is checked.
        String out = Runner.run("open aca_matalloc pk=20102\nclick add_row\nclick del_row\nclose\n"
                + "open aca_matalloc pk=20103\nclick add_row\nset costobejctentry 501 0\nset subelemententry 701 0\n"
                + "set allocvalue 2 0\nclick bar_confirm\nclick bar_unconfirm\nshow allocstatus\nclose\n" + MA1
                + "set allocvalue 0 1\nclick bar_confirm\nset allocvalue 2 1\nset subelemententry null 0\nclick bar_confirm\n"
                + "set subelemententry 701 0\nset processcostdriver null\nclick bar_confirm\nclose\n" + MA1
                + "set qty 4 0\nclick bar_confirm\nshow allocstatus alloctype\nclick bar_unconfirm\nshow allocstatus");
        // Both refusals give the reason that the material is not common.
        assertTrue(out.contains("> click add_row\ntip: 不能增行。不是共耗材料。\n> click del_row\ntip: 不能删行。不是共耗材料。"), out);
        assertTrue(out.contains("> click bar_confirm\noperation op_confirm failed: 1 errors\n> click bar_unconfirm\n"
                + "operation op_unconfirm failed: 1 errors\n> show allocstatus\nallocstatus = 0\n"), out);
        assertTrue(out.contains("error notification: 存在分配明细行的分配标准值为空或者为0。"), out);
        assertTrue(out.contains("error notification: 存在分配明细行的成本子要素为空。"), out);
        assertTrue(out.contains("error notification: 不能确认。工序分配标准为空，请先选择工序分配标准。"), out);
        // After setting qty 4, confirm gives status 2 and alloctype 2.
        assertTrue(out.contains("allocstatus = 2\nalloctype = 2\n"), out);
        // Unconfirm refreshes and leaves status 1.
        assertTrue(out.endsWith("operation refresh succeeded\n> show allocstatus\nallocstatus = 1"), out);
    }

    @Test
    void manualAllocationSplitsByTheRowsValuesAndRefusesAZeroTotal() {
        // Row values 1 and 2 split bill amount 100 as 100 × 1/3 = 33.33 and 100 × 2/3 = 66.67.
        // Values -2 and 2 sum to 0 and are refused. A zero value prompts deleting that row before
        // allocating.
        String out = Runner.run(MA1 + "set allocvalue 1 0\nset allocvalue 2 1\nclick bar_allocate\nshow alloctype entryentity\n"
                + "set allocvalue -2 0\nclick bar_allocate\nset qty 4 0\nshow entryentity\nclose\n" + MA1
                + "set allocvalue 0 0\nclick bar_allocate\nanswer Yes\nshow entryentity");
        assertTrue(out.contains("> click bar_allocate\nsuccess: 分配成功。\n"), out);
        // The framework allocate operation is cancelled once the split is done, and alloctype
        // becomes 2.
        assertTrue(out.contains("operation op_allocate cancelled\n> show alloctype entryentity\nalloctype = 2\n"), out);
        // Quantities show 3 and 7 of the 10 pieces, while price stays 10.
        assertTrue(out.contains("allocvalue=1 qty=3 amount=33.33 price=10\n"), out);
        assertTrue(out.contains("allocvalue=2 qty=7 amount=66.67 price=10\n"), out);
        assertTrue(out.contains("error notification: 分配失败，分配标准值总和不能小于或等于0，请确认数据。"), out);
        // Qty 4 on the row gives amount 4 × 10 = 40.
        assertTrue(out.contains("allocvalue=-2 qty=4 amount=40 price=10\n"), out);
        assertTrue(out.contains("confirm [manualAlloc] 存在分配明细行的分配标准值为空或者为0，不能进行分配。确认删除数据再进行分配？"), out);
        // After Yes, only CO-B remains and takes the whole 10 pieces and 100.
        assertTrue(out.endsWith("entryentity: 1 rows\n  [0] seq=1 costobejctentry=CO-B costobjectmat=MAT-B costobjectauxpty="
                + " processentryid= elemententry=EL-MAT subelemententry=SE-MAT allocvalue=2 qty=10 amount=100 price=10"), out);
    }

    @Test
    void driverChangeReallocatesOnYesAndRestoresOnCancel() {
        // Driver 20006 is inserted as a process driver first. On MA1 the driver is changed with
        // Yes, to a driver with no values, and back with Cancel. Later the dimension and process
        // driver are changed and their confirms answered.
        String out = Runner.run("sql insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fallocclass, fprocesssettings, "
                + "fappnum) values (20006, 'CD-OP2', 'By operation 2', 'C', 'PROCESS', 'OPRNO', 'aca')\n"
                + MA1 + "set costdriver 20002\nanswer Yes\nshow costdriver entryentity\n"
                + "set costdriver 20005\nanswer Yes\nset costdriver 20001\nanswer Cancel\nshow costdriver\n"
                + "set costdriver 20001\nset costdriver 20002\nclose\n" + MA1 + "set costdriver 20001\nanswer Yes\nset costdriver 20002\n"
                + "answer Yes\nset costdriver 20001\nanswer Cancel\nset allocdim 2\nanswer Yes\nshow costdriver allocdim\n"
                + "set processcostdriver 20006\nanswer Yes\nshow cache.oldProcessCostDriverId\nset allocdim 2\nanswer Cancel\nop refresh");
        assertTrue(out.contains("costdriver = CD-HRS\nentryentity: 2 rows\n"), out);
        // Under CD-HRS a row gets qty 5 and amount 50.
        assertTrue(out.contains("allocvalue=1 qty=5 amount=50 price=10\n"), out);
        assertTrue(out.contains("error notification: 所选分配标准Disabled driver没有对应的分配标准值，请维护后再进行修改分配标准。"), out);
        // Cancel keeps CD-HRS.
        assertTrue(out.contains("> answer Cancel\n> show costdriver\ncostdriver = CD-HRS"), out);
        // Setting the driver twice more without answering gives no output.
        assertTrue(out.contains("> set costdriver 20002\n> close"), out);
        // A dimension with no values is refused, and after the refresh the dimension is blank.
        assertTrue(out.contains("error notification: 所选分配标准和分配维度没有对应的分配标准值，请确认分配维度。\n"
                + "operation refresh succeeded\n> show costdriver allocdim\ncostdriver = CD-HRS\nallocdim = \n"), out);
        // After the process driver change, no old id is left in the cache.
        assertTrue(out.contains("> show cache.oldProcessCostDriverId\ncache.oldProcessCostDriverId = null\n"), out);
        assertTrue(out.endsWith("visible false processentryid\noperation refresh succeeded"), out);
    }

    @Test
    void rowEditsKeepAmountsPricesElementsAndDisplayFieldsInStep() {
        // Row 0's amount becomes 45. New row 2 gets a sub-element, cost object, element and qty,
        // and the org is changed. Then rows 3 and 4 are added and given sub-elements.
        String out = Runner.run(MA1 + "set amount 45 0\nclick add_row\nset subelemententry 701 2\nset costobejctentry 502 2\n"
                + "show entryentity\nset elemententry 602 2\nset qty 2 2\nset org 102\nshow entryentity\nclick add_row\n"
                + "click add_row\nset subelemententry 701 3\nset subelemententry 701 4\nshow entryentity");
        // Price follows amount over qty: 45 / 3 = 15.
        assertTrue(out.contains("[0] seq=1 costobejctentry=CO-A costobjectmat=MAT-A costobjectauxpty= processentryid= "
                + "elemententry=EL-MAT subelemententry=SE-MAT allocvalue=3 qty=3 amount=45 price=15\n"), out);
        // A sub-element fills its element, a cost object fills its material, and the new row takes
        // price 12.5.
        assertTrue(out.contains("[2] seq=3 costobejctentry=CO-B costobjectmat=MAT-B costobjectauxpty= processentryid= "
                + "elemententry=EL-MAT subelemententry=SE-MAT allocvalue=0 qty=0 amount=0 price=12.5\n"), out);
        assertTrue(out.contains("> set org 102\nvisible false manuorg"), out);
        // Changing the element clears the sub-element, and qty 2 gives amount 2 × 12.5 = 25.
        assertTrue(out.contains("[2] seq=3 costobejctentry=CO-B costobjectmat=MAT-B costobjectauxpty= processentryid= "
                + "elemententry=EL-LAB subelemententry= allocvalue=0 qty=2 amount=25 price=12.5\n> click add_row"), out);
        // Row 4, with no cost object, still gets its element and price.
        assertTrue(out.endsWith("[4] seq=5 costobejctentry= costobjectmat= costobjectauxpty= processentryid= "
                + "elemententry=EL-MAT subelemententry=SE-MAT allocvalue=0 qty=0 amount=0 price=12.5"), out);
        assertFalse(out.contains("error"), out);
    }
}
