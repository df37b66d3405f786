// Stand-in of the host platform: runs an operation of an entity outside a form: on data objects (save: bill
// numbers from the code rule, then the objects are written) or on objects given by pk (delete, or the operation as
// the entity's list or bill form declares it; here the "require" kind).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.FormView;
import standin.Meta;
import standin.Orm;
import standin.Out;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        // Only save is carried out here and option is ignored; other keys fail, where the platform
        // runs the entity's declared operation.
        if (!"save".equals(opKey)) {
            return new OperationResult(false, "unknown operation " + opKey);
        }
        for (DynamicObject obj : data) {
            if (obj.getDynamicObjectType().getFields().containsKey("billno") && Out.text(obj.get("billno")).isEmpty()) {
                obj.set("billno", Orm.newNumber(entity));
            }
            Orm.save(obj);
        }
        return new OperationResult(true, null);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(opKey, entity, pks);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks) {
        String op = null;
        for (String kind : new String[]{"list", "bill"}) {
            Meta.Form form = Meta.form(entity, kind);
            if (op == null && form != null) {
                op = form.ops.get(opKey);
            }
        }
        if (op == null || !op.startsWith("require ")) {
            return FormView.execute(opKey, entity, pks);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Object pk : pks) {
            targets.add(Orm.load(entity, pk));
        }
        return FormView.require(op.substring("require ".length()), targets);
    }
}
