/*
 * Finds the effective bills of a given entity on a cost account, other than the bill being edited.
 * Their numbers are joined into one text, ordered by bill number; an empty result means there are
 * none.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation standards: one effective standard per cost account.
 */
public class ProAllocStdHelper {

    /** The numbers ("A，B") of the other effective bills of the entity on the cost account; "" when none. */
    public static String checkExistProAllocStd(Object costAccountPk, Object billPk, String entityNumber) {
        QFilter filter = new QFilter("costaccount", "=", costAccountPk);
        // A null billPk, as for an unsaved bill, becomes 0, so no existing row is excluded by id.
        filter.and("id", "!=", billPk == null ? 0L : billPk);
        filter.and("effectstatus", "=", "1");
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "billno", filter.toArray(), "billno")) {
            billNos.add(bill.getString("billno"));
        }
        return String.join("，", billNos);
    }
}
