/*
 * Imports material usage for several cost accounts of one org. AcaMatAllocHelper.importAndAlloc
 * receives the account list and a query per account, and fills the shared bills list. Its reason
 * map and those bills then go to reportImport.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.business.matalloc.MatAllocBiz;

/**
 * Material usage collection of the app eca: the material usage of the cost records (cal_costrecord_subentity,
 * one usage per record) is imported into bills, which are allocated.
 */
public class MatUseServiceHelper {

    /** Imports each cost account's current-period cost records of the org into bills of the entity and allocates
     * the common ones; the response as {@link MatAllocBiz#reportImport}, with the bills not allocated reported. */
    public static Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccountList,
                                                   String progressId, String appNum, String entityNumber) {
        List<DynamicObject> bills = new ArrayList<>();
        AllocResult alloc = AcaMatAllocHelper.importAndAlloc(costAccountList, costAccount -> {
            // For each account, reads the cost record sub-entries of the org, that account and its
            // current period, skipping datatype "A" and ordering by bill number. The record id is
            // aliased as matcollect.
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costAccount.get("costaccountId"));
            filter.and("period", "=", costAccount.get("currentperiodId"));
            filter.and("datatype", "!=", "A");
            return QueryServiceHelper.query("cal_costrecord_subentity",
                    "id matcollect, manuorg, costcenter, material, qty, amount, costobject", filter.toArray(), "billno");
        }, bills);
        // The first account's map stands for the whole import in the report, so costAccountList
        // must not be empty, or get(0) throws IndexOutOfBoundsException.
        return MatAllocBiz.reportImport(costAccountList.get(0), bills, alloc.getReasonMap());
    }
}
