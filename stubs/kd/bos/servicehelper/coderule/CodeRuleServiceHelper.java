// Stand-in of the host platform: bill numbers from the entity's code rule (a sequence).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        // data and orgId are ignored here, while the platform's code rule may draw on them.
        return Orm.newNumber(entity);
    }
}
