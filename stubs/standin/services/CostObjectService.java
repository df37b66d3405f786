// Stand-in of a service of another app of the larger program (cad), found by name by the stand-in's dispatcher:
// creates the missing cost objects of the org's open production orders (production, outsourced and process
// orders), one per order entry of the given cost centres.
package standin.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Orm;

public class CostObjectService {
    public Map<String, String> importCostObject(Object a, Object b, Object orgId, List<Long> costCenterIds,
                                                List<Long> manuOrgIds, String appNum, String progressId) {
        int created = 0;
        for (String order : new String[]{"pom_mftorder", "om_mftorder", "prop_mftorder"}) {
            QFilter filter = new QFilter("org", "=", Long.valueOf(orgId.toString()));
            filter.and("treeentryentity.costcenter", "in", costCenterIds);
            filter.and("treeentryentity.bizstatus", "!=", "C");
            for (DynamicObject entry : QueryServiceHelper.query(order, "billno,treeentryentity.id AS entryid,"
                    + "treeentryentity.material AS material,treeentryentity.costcenter AS costcenter", filter.toArray())) {
                if (QueryServiceHelper.exists("cad_costobject", new QFilter("probill", "=", entry.getLong("entryid")).toArray())) {
                    continue;
                }
                DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
                costObject.set("billno", Orm.newNumber("cad_costobject"));
                costObject.set("name", entry.getString("billno"));
                costObject.set("org", orgId);
                costObject.set("costcenter", entry.getLong("costcenter"));
                costObject.set("material", entry.getLong("material"));
                costObject.set("producttype", "C");
                costObject.set("biztype", "RO");
                costObject.set("billstatus", "C");
                costObject.set("bizstatus", "A");
                costObject.set("probill", entry.getLong("entryid"));
                costObject.set("isoutsource", order.startsWith("om_"));
                costObject.set("sotype", order.startsWith("prop_") ? "PPB" : "");
                SaveServiceHelper.save(new DynamicObject[]{costObject});
                created++;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("success", String.valueOf(created));
        return result;
    }
}
