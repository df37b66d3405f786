// Stand-in of the host platform: runs an operation of an entity on bills given by their pks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import standin.FormView;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return FormView.execute(opKey, entity, pks);
    }
}
