// Stand-in of the host platform: base-data visibility: the records the org uses, and those shared (useorg 0).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // The entity is ignored here; the platform builds this filter from that base data's
        // control strategy.
        return QFilter.of("useorg = ? or useorg = 0", orgId);
    }
}
