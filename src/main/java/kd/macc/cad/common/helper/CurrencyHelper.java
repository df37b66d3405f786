/*
 * Reads a cost account's currency through its calculation policy and writes it into a bill model.
 * The DynamicObject overload and setCurrency both end in the id-based query, so each call costs
 * one query.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currencies of the cost accounts: the currency of the account's calculation policy.
 */
public class CurrencyHelper {

    /** The base currency of the cost account, null when none. */
    public static Long getCurrency(Long costAccountId) {
        // The currency is read through the calpolicy reference, so an account without a policy
        // yields a row whose currency reads as 0.
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account and a currency id of 0 both map to null, so callers never see 0 as a
        // currency id.
        return account == null || account.getLong("currency") == 0L ? null : account.getLong("currency");
    }

    /** The base currency of a loaded cost account; null for none. */
    public static Long getCurrency(DynamicObject costAccount) {
        return costAccount == null ? null : getCurrency(costAccount.getLong("id"));
    }

    /** Sets the bill's currency to that of its cost account (none: cleared). */
    public static void setCurrency(IDataModel model, IFormView view) {
        DynamicObject costAccount = model.getDataEntity().getDynamicObject("costaccount");
        // Passing null clears the field, for example when the bill has no cost account yet.
        model.setValue("currency", getCurrency(costAccount));
    }
}
