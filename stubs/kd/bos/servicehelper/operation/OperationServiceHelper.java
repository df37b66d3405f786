// Stand-in of the host platform: runs an operation of an entity outside a form: on data objects (save: bill
// numbers from the code rule, then the objects are written) or on bills given by their pks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.FormView;
import standin.Orm;
import standin.Out;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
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
        return FormView.execute(opKey, entity, pks);
    }
}
