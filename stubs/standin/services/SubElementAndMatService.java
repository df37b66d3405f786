// Stand-in of a service of another app of the larger program (cad), found by name by the stand-in's dispatcher:
// the cost element and sub-element that the org uses for materials (its default of element type 001).
package standin.services;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialIds, Date date, Boolean flag) {
        Map<Long, Long[]> pairs = new HashMap<>();
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("element.type", "=", "001");
        DynamicObject def = QueryServiceHelper.queryOne("cad_subelementdefault", "element,subelement", filter.toArray());
        if (def != null) {
            for (Long material : materialIds) {
                pairs.put(material, new Long[]{def.getLong("element"), def.getLong("subelement")});
            }
        }
        return pairs;
    }
}
