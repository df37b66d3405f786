/*
 * Checks whether the detail standard that reads component lists may be chosen, returning null when
 * it is allowed and a localized reason otherwise. Both overloads first reject any sub-element type
 * other than MATERIAL. They then look for a production link: one through the
 * cost-centre-to-manufacturing-org mapping, the other through the org itself or an org that
 * accounts under it.
 */
package kd.macc.aca.business.wipallocstd;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of the WIP allocation standards: the detail standard "finished material cost by component list" needs a
 * material sub-element and production behind the org (or the cost centre) whose component lists it reads.
 */
public class WipAllocStdService {
    private static final String MATERIAL = "001";

    /** Null when the cost centre of the org may use the component list, else the reason. */
    public static String isAllowAssemblyByOrgCc(Long orgId, Long costCenterId, String costCenterName, String subElementType) {
        if (!MATERIAL.equals(subElementType)) {
            return notMaterial();
        }
        // Allowed only when a mapping row of the org with billstatus C lists the cost centre among
        // its entries; any other status, org or centre returns the reason.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.costcenter", "=", costCenterId);
        if (QueryServiceHelper.exists("cad_centermanuorg", filter.toArray())) {
            return null;
        }
        return String.format(ResManager.loadKDString("成本中心“%s”未关联生产组织，不能选择完工材料成本按组件清单计算。",
                "WipAllocStdService_0", "macc-aca-business"), costCenterName);
    }

    /** Null when the org may use the component list, else the reason. */
    public static String isAllowAssemblyByOrgCc(Long orgId, String subElementType) {
        if (!MATERIAL.equals(subElementType)) {
            return notMaterial();
        }
        // The org passes if it is itself marked production, or if any production org names it as
        // its accountorg; either match is enough.
        QFilter own = new QFilter("id", "=", orgId).and("isproduction", "=", Boolean.TRUE);
        QFilter production = new QFilter("accountorg", "=", orgId).and("isproduction", "=", Boolean.TRUE);
        if (QueryServiceHelper.exists("bos_org", own.or(production).toArray())) {
            return null;
        }
        return ResManager.loadKDString("核算组织没有生产组织，不能选择完工材料成本按组件清单计算。",
                "WipAllocStdService_1", "macc-aca-business");
    }

    private static String notMaterial() {
        return ResManager.loadKDString("成本子要素类型不为物料。", "ProAllocStdEdit_23", "macc-aca-formplugin");
    }
}
