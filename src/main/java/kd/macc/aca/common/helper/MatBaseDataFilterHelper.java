/*
 * Builds one material filter by OR-ing together the base-data filter of each org.
 */
package kd.macc.aca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Materials under base-data control.
 */
public class MatBaseDataFilterHelper {

    /** The materials any of the orgs may use. */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        // Seeded with 1=0, so an empty list matches no material and each org's filter only widens
        // the result.
        QFilter filter = QFilter.of("1=0");
        for (Long orgId : orgIds) {
            filter.or(BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId));
        }
        return filter;
    }
}
