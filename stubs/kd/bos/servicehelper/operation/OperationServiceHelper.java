// Stand-in of the host platform: runs an operation of an entity on objects given by pk, without a form (the
// operation as the entity's list or bill form declares it; here the "require" kind).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.FormView;
import standin.Meta;
import standin.Orm;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks) {
        String op = null;
        for (String kind : new String[]{"list", "bill"}) {
            Meta.Form form = Meta.form(entity, kind);
            if (op == null && form != null) {
                op = form.ops.get(opKey);
            }
        }
        if (op == null || !op.startsWith("require ")) {
            return new OperationResult(false, "unknown operation " + opKey);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Object pk : pks) {
            targets.add(Orm.load(entity, pk));
        }
        return FormView.require(op.substring("require ".length()), targets);
    }
}
