// Stand-in of the host platform: runs an operation on data objects outside a form (save: bill numbers from the
// code rule, then the objects are written).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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
}
