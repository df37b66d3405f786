/*
 * Writes one aca_wipcostchecksave record per counted row. It looks up an existing record by six
 * key values: org, cost account and period from the operation's variables, plus production org,
 * cost centre and cost object from the row. When no record exists it creates one. Quantities and
 * the counting user and time are copied onto the record, and all records are saved in a single
 * call at the end.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation "handsave" of the WIP count form (aca_wipcostcheck): the rows someone counted (rows with a user) are
 * saved into aca_wipcostchecksave, one record per production org, cost centre and cost object, for the org, cost
 * account and period of the form's last load (the option's variables).
 */
public class WipCostCheckSaveOp extends AbstractOperationServicePlugIn {
    /**
     * These row fields are read as name + "_id", e.g. "costcenter_id", and stored on the record
     * under the bare name.
     */
    private static final String[] KEYS = {"manuorg", "costcenter", "costobject"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject form : e.getDataEntities()) {
            for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
                // A row with no user was not counted and is left out, so its saved record, if any,
                // stays unchanged.
                if (row.getLong("user") == 0L) {
                    continue;
                }
                // The variables are parsed with Long.valueOf, so a missing or non-numeric one
                // throws and the whole operation fails.
                QFilter key = new QFilter("org", "=", Long.valueOf(getOption().getVariableValue("org")));
                key.and("costaccount", "=", Long.valueOf(getOption().getVariableValue("costaccount")));
                key.and("period", "=", Long.valueOf(getOption().getVariableValue("period")));
                for (String field : KEYS) {
                    key.and(field, "=", row.getLong(field + "_id"));
                }
                // Only the id is loaded, and the fields set below overwrite those of an existing
                // record.
                DynamicObject save = BusinessDataServiceHelper.loadSingle("aca_wipcostchecksave", "id", key.toArray());
                if (save == null) {
                    // A new record gets all six keys, so the next save finds it with the same
                    // filter.
                    save = BusinessDataServiceHelper.newDynamicObject("aca_wipcostchecksave");
                    for (String field : new String[]{"org", "costaccount", "period"}) {
                        save.set(field, Long.valueOf(getOption().getVariableValue(field)));
                    }
                    for (String field : KEYS) {
                        save.set(field, row.getLong(field + "_id"));
                    }
                }
                save.set("finadjustqty", row.getBigDecimal("finadjustqty"));
                save.set("checknum", row.getBigDecimal("checknum"));
                // The row's user and time become the record's modifier and modify time.
                save.set("modifier", row.getLong("user"));
                save.set("modifytime", row.getDate("optime"));
                saves.add(save);
            }
        }
        // All forms and rows are saved in one call, and with no counted rows the array is empty.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }
}
