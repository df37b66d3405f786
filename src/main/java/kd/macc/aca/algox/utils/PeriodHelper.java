/*
 * Finds the periods of a year up to a given period, using two cal_period queries.
 */
package kd.macc.aca.algox.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Period helpers of the cost calculation.
 */
public class PeriodHelper {

    /**
     * The ids of the periods of the same year as the given period, from the first one up to and including it.
     */
    public static Set<Long> getCurPeriodYear(Long periodId) {
        Set<Long> periodIds = new LinkedHashSet<>();
        DataSet periods = QueryServiceHelper.queryDataSet("PeriodHelper", "cal_period", "periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray(), null);
        // The id filter yields at most one period, and an unknown id gives an empty set.
        for (Row period : periods) {
            QFilter filter = new QFilter("periodyear", "=", period.getInteger("periodyear"));
            filter.and("periodnumber", "<=", period.getInteger("periodnumber"));
            // Results are ordered by period number and kept in a LinkedHashSet, so period number 3
            // gives the ids of periods 1, 2 and 3 in that order.
            DataSet yearPeriods = QueryServiceHelper.queryDataSet("PeriodHelper", "cal_period", "id",
                    filter.toArray(), "periodnumber");
            for (Row yearPeriod : yearPeriods) {
                periodIds.add(yearPeriod.getLong("id"));
            }
        }
        return periodIds;
    }
}
