/*
 * Disables editing of a bill form when the current user lacks the view permission item on cost
 * accounts. The check is made in the accounting org that owns the bill's cost account. The cost
 * account is read by id to get its calorg, and that org is passed to the platform permission check
 * with the form's app id.
 */
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permissions of bill forms.
 */
public class PermissionHelper {
    /** The permission item "view" (查询). */
    public static final String PERM_VIEW = "47150e89000000ac";

    /**
     * Locks the bill (its main toolbar and cost-account field) when the user may not view cost accounts in the org
     * of the bill's cost account; nothing without a cost account.
     */
    public static void setBillPermission(IFormView view, String costAccountFieldKey, String costAccountId) {
        // Null, empty and "0" all mean no cost account is chosen, so the form is left as it is and
        // Long.valueOf is only reached with a non-empty id.
        if (costAccountId == null || costAccountId.isEmpty() || "0".equals(costAccountId)) {
            return;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter("id", "=", Long.valueOf(costAccountId)).toArray());
        long orgId = account == null ? 0L : account.getLong("calorg");
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId,
                view.getFormShowParameter().getAppId(), "cal_bd_costaccount", PERM_VIEW) != 1) {
            // Only a result of exactly 1 counts as allowed; any other value disables both the main
            // toolbar and the cost-account field.
            view.setEnable(Boolean.FALSE, "tbmain", costAccountFieldKey);
        }
    }
}
