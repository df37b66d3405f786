/*
 * Links the vouchers of cost bills to cost record entries and writes them back.
 * getVoucherParamDataSet maps each bill to its cost record entries through one of two private
 * chains, then joins the voucher tracker rows of the same bills to yield entryid, voucherid and
 * voucherno. writeBackVoucherToCostRecord updates those entries in one batch. An empty result
 * comes back as null, so it must be checked before being passed on.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The vouchers of the cost bills written back to the cost records (cal_costrecord_subentity) they come from: a
 * completed-cost transfer bill to the entries of its source record (sourcecalid), a material allocation bill to
 * the record entries of the business bill entries its material collect entries (matcollect and the merged ones)
 * were collected from.
 */
public class VoucherHelper {

    /** Per cost record entry ("entryid") the voucher the voucher engine tracks for its bill ("voucherid",
     * "voucherno"); null when none of the bills reaches a cost record. */
    public static DataSet getVoucherParamDataSet(String entityNumber, Map<Long, Long> billIdToVoucherId,
                                                 String opType) {
        // Only aca_matalloc takes the material collect chain; every other entity number is read as
        // a completed-cost transfer bill.
        DataSet entries = "aca_matalloc".equals(entityNumber) ? getMatAllocEntries(billIdToVoucherId.keySet())
                : getFinishCostTranFerEntries(billIdToVoucherId.keySet());
        QFilter filter = new QFilter("billtype", "=", entityNumber);
        filter.and("sourcebillid", "in", billIdToVoucherId.keySet());
        // Bill ids and voucher ids are filtered as two separate sets, not as pairs.
        filter.and("voucherid", "in", billIdToVoucherId.values());
        DataSet vouchers = QueryServiceHelper.queryDataSet("VoucherHelper.vouchers", "ai_daptracker",
                "sourcebillid,voucherid,voucherno", filter.toArray(), null);
        // Inner join on bill id: entries of bills with no tracker row are dropped, and a bill with
        // several tracker rows repeats its entries.
        DataSet dataSet = entries.join(vouchers, JoinType.INNER).on("billid", "sourcebillid")
                .select(new String[]{"entryid"}, new String[]{"voucherid", "voucherno"}).finish();
        return dataSet.isEmpty() ? null : dataSet;
    }

    /** Writes ("0") or clears ("1") the voucher on the cost record entries of the cost account; "" when all were
     * written, else the entries that are not of the cost account. */
    public static String writeBackVoucherToCostRecord(DataSet params, Long costAccountId, String opType) {
        // Any opType other than "0" clears the voucher, writing voucher id 0 and a single-space
        // number.
        boolean create = "0".equals(opType);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : params) {
            rows.add(new Object[]{create ? row.getLong("voucherid") : 0L, create ? row.getString("voucherno") : " ",
                    row.getLong("entryid"), costAccountId});
        }
        int[] counts = DB.executeBatch(DBRoute.of("cal"), "update t_cal_calcostrecordentry set fvoucherid = ?, "
                + "fvouchernum = ? where fentryid = ? and fid in (select fid from t_cal_calcostrecord where "
                + "fcostaccountid = ?)", rows);
        List<Object> missed = new ArrayList<>();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 0) {
                // A count of 0 means no entry with that id exists under a record of the cost
                // account; its entry id, at index 2 of the parameter row, is reported.
                missed.add(rows.get(i)[2]);
            }
        }
        return missed.isEmpty() ? "" : String.format(ResManager.loadKDString("核算成本记录分录%1$s不属于成本账簿%2$s。",
                "VoucherHelper_0", "macc-aca-common"), missed, costAccountId);
    }

    /** billid, entryid: the entries of the cost records the transfer bills were imported from. */
    private static DataSet getFinishCostTranFerEntries(Set<Long> billIds) {
        DataSet bills = QueryServiceHelper.queryDataSet("VoucherHelper.finish", "aca_finishcosttranfer",
                "id billid,sourcecalid", new QFilter("id", "in", billIds).toArray(), null);
        Set<Long> recordIds = new HashSet<>();
        // Read through a copy so that bills stays usable for the join below.
        for (Row row : bills.copy()) {
            recordIds.add(row.getLong("sourcecalid"));
        }
        DataSet records = QueryServiceHelper.queryDataSet("VoucherHelper.records", "cal_costrecord_subentity",
                "id recordid,entry.id entryid", new QFilter("id", "in", recordIds).toArray(), null);
        // A transfer bill maps to every entry of its source record through sourcecalid.
        return bills.join(records, JoinType.INNER).on("sourcecalid", "recordid")
                .select(new String[]{"billid"}, new String[]{"entryid"}).finish();
    }

    /** billid, entryid: the cost record entries of the business bill entries that the allocation bills' material
     * collect entries (their own and their merged ones) were collected from. */
    private static DataSet getMatAllocEntries(Set<Long> billIds) {
        QFilter filter = new QFilter("id", "in", billIds);
        // Union of the bill's own collect entry and the entries merged into it; both are entry ids
        // of aca_matusecollect.
        DataSet bills = QueryServiceHelper.queryDataSet("VoucherHelper.matalloc", "aca_matalloc",
                "id billid,matcollect collectid", filter.toArray(), null)
                .union(QueryServiceHelper.queryDataSet("VoucherHelper.merged", "aca_matalloc",
                        "id billid,srcmergeentry.srcmermatcollid collectid", filter.toArray(), null));
        Set<Long> collectIds = new HashSet<>();
        for (Row row : bills.copy()) {
            collectIds.add(row.getLong("collectid"));
        }
        DataSet collects = QueryServiceHelper.queryDataSet("VoucherHelper.collects", "aca_matusecollect",
                "entryentity.id collectentryid,entryentity.sourcebillentryid bizentryid",
                new QFilter("entryentity.id", "in", collectIds).toArray(), null);
        Set<Long> bizEntryIds = new HashSet<>();
        for (Row row : collects.copy()) {
            bizEntryIds.add(row.getLong("bizentryid"));
        }
        QFilter recordFilter = new QFilter("entry.bizbillentryid", "in", bizEntryIds);
        // Record entries with datatype A are left out.
        recordFilter.and("datatype", "!=", "A");
        DataSet records = QueryServiceHelper.queryDataSet("VoucherHelper.records", "cal_costrecord_subentity",
                "entry.id entryid,entry.bizbillentryid recordbizentryid", recordFilter.toArray(), null);
        // Two inner joins chain bill to collect entry, to business entry, to record entry; a link
        // missing at any step drops the row.
        DataSet billEntries = bills.join(collects, JoinType.INNER).on("collectid", "collectentryid")
                .select(new String[]{"billid"}, new String[]{"bizentryid"}).finish();
        return billEntries.join(records, JoinType.INNER).on("bizentryid", "recordbizentryid")
                .select(new String[]{"billid"}, new String[]{"entryid"}).finish();
    }
}
