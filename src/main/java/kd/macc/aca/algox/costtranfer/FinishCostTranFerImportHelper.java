/*
 * Rebuilds the completed-cost transfer bills of one org, cost account and period from the cost
 * records of product inbound bills. The single method first refuses when any bill of the period
 * has a voucher, then deletes all the period's bills. It then loads the cost records and makes one
 * bill per record, with one entry per record entry. The bills are saved together and the counts
 * are appended to the caller's message.
 */
package kd.macc.aca.algox.costtranfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The completed-cost transfer bills (aca_finishcosttranfer): one bill per cost record of completed goods (a
 * cal_costrecord_subentity of a product inbound bill) of the org, cost account and period.
 */
public class FinishCostTranFerImportHelper {
    /** The source bill type of the cost records of completed goods. */
    private static final String PRODUCT_INBOUND = "im_productinbill";

    /** Imports the period's bills from its cost records of completed goods, replacing the bills of that period's
     * earlier import (refused when one of them has a voucher), and appends the summary to infoMsg. */
    public static void finishCostTranFerImport(Long orgId, Long costAccountId, Long periodId, StringBuilder infoMsg) {
        QFilter periodFilter = new QFilter("costaccount", "=", costAccountId).and("period", "=", periodId);
        QFilter withVoucher = new QFilter("creatvoucher", "=", Boolean.TRUE);
        // Checked before the delete so bills with vouchers are never removed; the exception leaves
        // everything as it was.
        if (QueryServiceHelper.exists("aca_finishcosttranfer", new QFilter[]{periodFilter, withVoucher})) {
            throw new IllegalStateException(ResManager.loadKDString("上次引入的完工成本结转单已生成凭证，请先删除凭证。",
                    "FinishCostTranFerImportHelper_0", "macc-aca-algox"));
        }
        // All of the period's bills are deleted, even when no cost records exist now, so such a
        // period ends with no bills; this count is reported as replaced.
        int replaced = DeleteServiceHelper.delete("aca_finishcosttranfer", periodFilter.toArray());
        QFilter recordFilter = new QFilter("calorg", "=", orgId).and("costaccount", "=", costAccountId);
        // Only records whose source entity is a product inbound bill count as completed goods.
        recordFilter.and("period", "=", periodId).and("bizentityobject", "=", PRODUCT_INBOUND);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_costrecord_subentity",
                "billno,entry.material,entry.baseqty,entry.actualcost,entry.voucherid,entry.vouchernum",
                recordFilter.toArray())) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("period", periodId);
            // The record's primary key links the new bill back to its source.
            bill.set("sourcecalid", record.getPkValue());
            bill.set("sourcebillno", record.getString("billno"));
            for (DynamicObject recordEntry : record.getDynamicObjectCollection("entry")) {
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("material", recordEntry.get("material"));
                entry.set("qty", recordEntry.get("baseqty"));
                entry.set("amount", recordEntry.get("actualcost"));
                // a voucher made on the cost record itself comes along
                if (recordEntry.getLong("voucherid") != 0L) {
                    bill.set("sourcevoucher", Boolean.TRUE);
                    bill.set("voucherid", recordEntry.getLong("voucherid"));
                    bill.set("vouchernum", recordEntry.getString("vouchernum"));
                }
            }
            // The number is drawn after the fields are set, so the code rule sees the filled bill,
            // with the org id as its org.
            bill.set("billno", CodeRuleServiceHelper.getNumber("aca_finishcosttranfer", bill, String.valueOf(orgId)));
            bills.add(bill);
        }
        // One save covers all the bills, and the array is empty when there were no records.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        infoMsg.append(String.format(ResManager.loadKDString("引入完成：生成完工成本结转单%1$s张，替换上次引入的%2$s张。",
                "FinishCostTranFerImportHelper_1", "macc-aca-algox"), bills.size(), replaced));
    }
}
