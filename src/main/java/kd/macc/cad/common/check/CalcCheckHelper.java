/*
 * Gives the business org ids a pre-calculation check covers, depending on whether the accounting
 * org runs several factories.
 */
package kd.macc.cad.common.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * The checks before a cost calculation.
 */
public class CalcCheckHelper {

    /** The business orgs to check for the accounting org: the production orgs the user may use for the entity
     * when the org runs several factories, else the org itself. */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long orgId, String entityNumber,
                                                  Boolean isMultiFactory, String appNum) {
        // Only an explicit TRUE counts as multi-factory, so null is handled like false.
        if (Boolean.TRUE.equals(isMultiFactory)) {
            return new HashSet<>(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityNumber, appNum));
        }
        // For a single factory, returns a mutable set holding only the accounting org.
        return new HashSet<>(Set.of(orgId));
    }
}
