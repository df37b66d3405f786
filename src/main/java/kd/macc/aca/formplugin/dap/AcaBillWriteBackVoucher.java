/*
 * Writes voucher results back onto cost-accounting bills after a voucher is created, deleted or
 * submitted, or has its number adjusted, using raw SQL on the "cal" route. writeBack dispatches on
 * the operation and updates the bill table's voucher number. For some bill types it also sets the
 * voucher id and the created flag. On create and delete it can then pass the change on to related
 * material allocation bills (updateOtherBillVoucherNum) and to cost records
 * (writeBackVoucherToCostRecord, grouped by cost account and delegated to VoucherHelper). On
 * create the bill table is written before this; on delete it is written after. validate only acts
 * on deletion, where it checks voucher periods.
 */
package kd.macc.aca.formplugin.dap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.helper.VoucherHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Plugs into the voucher write-back hooks of AbstractDapWriteBackImpl; every SQL statement runs on
 * the route from getDBRoute.
 */
public class AcaBillWriteBackVoucher extends AbstractDapWriteBackImpl {
    private final static Log logger = LogFactory.getLog(AcaBillWriteBackVoucher.class);

    /**
     *
     * @param operation: 凭证操作(生成、删除、提交、调整凭证号)
     * @param billEntityNumber
     * @param billToVch: key: 业务单据id，value: 凭证信息
     */
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        logger.info("AcaBillWriteBackVoucher is starting");
        // Holds the first error text from the cost-record write-back; it is only logged at the end
        // and is never thrown, so the voucher operation itself is not rolled back.
        String res = "";
        // The entity alias is the physical table name spliced into the SQL strings below.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
        List<Object[]> params;

        // 添加，更新vouchernum
        if(VoucherOperation.Create.equals(operation)) {
            // 更新vouchernum
            if("aca_finishcosttranfer".equals(billEntityNumber)) {
                // Array order must match the placeholders of the SQL chosen below: for
                // aca_finishcosttranfer it is {voucherId, voucherNo, billId}, feeding fvoucherid,
                // fvouchernum and fid; for all other entities it is {voucherNo, billId}.
                params = billToVch.entrySet().stream()
                        .map(e -> new Object[]{e.getValue().getId(), e.getValue().getVoucherNo(), e.getKey()})
                        .collect(Collectors.toList());
            }  else {
                params = billToVch.entrySet().stream()
                        .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                        .collect(Collectors.toList());
            }

            // Default statement; aca_finishcosttranfer also stores the voucher id, and both it and
            // aca_matalloc set fcreatvoucher to '1'.
            String sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ";
            if("aca_finishcosttranfer".equals(billEntityNumber)) {
                sql = "update " + mainEntityType.getAlias() + " set fvoucherid = ? , fvouchernum = ? , fcreatvoucher = '1'  where fid = ? ";
            } else if("aca_matalloc".equals(billEntityNumber)) {
                sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ? , fcreatvoucher = '1'  where fid = ? ";
            }

            DB.executeBatch(getDBRoute(), sql, params);

            // e[0] is the voucher id for aca_finishcosttranfer rows and the voucher number for the
            // others, so the logged value differs by entity.
            if(params != null && !params.isEmpty()){
                params.forEach(e -> logger.info("VoucherNun is " + e[0]));
            }

            // 更新取数单据，核算成本记录  vouchernum
            boolean updateCal = true;
            // For aca_matalloc, syncing is governed by the background parameter matAllocVhSyncCal
            // (default "1"); any other value skips it. For cad_costcenteralloc it is always
            // skipped.
            if("aca_matalloc".equals(billEntityNumber)) {
                String param = CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal","1");
                if(!"1".equals(param)) {
                    // 不同步反写凭证号
                    updateCal = false;
                }
            } else if("cad_costcenteralloc".equals(billEntityNumber)){
                // 分摊单不同步反写凭证号
                updateCal = false;
            }
            if(updateCal){
                // Runs after the batch update because updateOtherBillVoucherNum reads vouchernum
                // from these same aca_matalloc rows, so they must already hold the new number.
                updateOtherBillVoucherNum(billEntityNumber, billToVch.keySet(), "0");
                res = writeBackVoucherToCostRecord(billEntityNumber, billToVch, "0");
            }
        } else if(VoucherOperation.Delete.equals(operation)) {
            // 更新取数单据，核算成本记录  vouchernum
            boolean updateCal = true;
            if("aca_matalloc".equals(billEntityNumber)) {
                String param = CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal","1");
                if(!"1".equals(param)) {
                    // 不同步反写凭证号
                    updateCal = false;
                }
            } else if("cad_costcenteralloc".equals(billEntityNumber)){
                // 分摊单不同步反写凭证号
                updateCal = false;
            }
            if(updateCal){
                // On delete the cost records and related bills are handled first, and the bill's
                // own voucher columns are cleared only afterwards.
                res = writeBackVoucherToCostRecord(billEntityNumber, billToVch, "1");
                updateOtherBillVoucherNum(billEntityNumber, billToVch.keySet(), "1");
            }

            // A single space, not null, marks "no voucher"; updateOtherBillVoucherNum writes the
            // same value.
            String sql = "update " + mainEntityType.getAlias() + " set fvouchernum = ' ' ";
            if("aca_finishcosttranfer".equals(billEntityNumber)) {
                sql = sql + " ,fcreatvoucher = '0' ,fvoucherid = 0 ";
            } else if("aca_matalloc".equals(billEntityNumber)) {
                sql = sql + " ,fcreatvoucher = '0' ";
            }
            // Ids are inlined rather than bound, e.g. keys 101 and 102 give "where fid in
            // (101,102)".
            sql = sql + " where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")";
            DB.execute(getDBRoute(), sql);

        } else if(VoucherOperation.Submit.equals(operation)){
            // Submit and bill-number adjustment only refresh fvouchernum; they touch no flags,
            // related bills or cost records.
            params = billToVch.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            DB.executeBatch(getDBRoute(), "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        } else if(VoucherOperation.AdjustBillno.equals(operation)){
            params = billToVch.entrySet().stream()
                    .map(e -> new Object[]{e.getValue().getVoucherNo(), e.getKey()})
                    .collect(Collectors.toList());
            DB.executeBatch(getDBRoute(), "update " + mainEntityType.getAlias() + " set fvouchernum = ?  where fid = ? ", params);
        }

        logger.info("AcaBillWriteBackVoucher is endding");

        // A non-empty message means one cost-account group failed, and any later groups were not
        // processed.
        if(!CadEmptyUtils.isEmpty(res)){
            logger.error("反写凭证存在失败：{}", res);
        }

    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Only deletion is validated; null means there is nothing to report for other operations.
        if(!VoucherOperation.Delete.equals(operation)){
            return null;
        }
        // Turns the input into bill id to voucher id, the form PeriodHelper.voucherInCurrentPeriod
        // takes; its result is returned unchanged.
        Map<Long, Long> billToVchId = billToVch.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, y->y.getValue().getId()));
        return PeriodHelper.voucherInCurrentPeriod(billEntityNumber, billToVchId);
    }

    @Override
    protected DBRoute getDBRoute() {
        return DBRoute.of("cal");
    }

    @Override
    protected String getVchStatusField() {
        return null;
    }

    @Override
    protected Object getVchEnableStatus() {
        return null;
    }

    @Override
    protected Object getVchDisableStatus() {
        return null;
    }

    /**
     * 更新取数单据关联的材料分摊单凭证号
     * @param opType  0-生成凭证号 1-删除凭证号
     */
    private void updateOtherBillVoucherNum(String entity, Set<Long> ids, String opType) {
        // Only material allocation bills have related bills to sync.
        if (!"aca_matalloc".equals(entity)) {
            return;
        }
        // 材料分摊单
        QFilter filter = new QFilter("id", "in", ids);
        Map<Long, String> billVoucherMap = new HashMap<>(16);
        Set<Long> costAccountIds = new HashSet<>(2);

        // 多材料分摊取数单据分录key: 取数单分录id，value: 凭证号
        Map<Long, String> matUseEntry2MatAllocVoucher = new HashMap<>(16);
        // 多材料分摊关联的取数单分录key: 取数单分录id，value: 材料分摊单id
        Map<Long, Long> matUseEntry2MatAlloc = new HashMap<>(16);
        // The field list includes a merge-entry column, so a bill can yield one row per merge
        // entry. Plain bills map their source bill id to their voucher number; merged bills map
        // collection-entry id to voucher number and to their own id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("updateOtherBillVoucherNum", entity, "id, sourcebillid,vouchernum," +
                "costaccount,srcmergeentry.srcmermatcollid srcmermatcollid", filter.toArray(), null)) {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long sourcebillId = row.getLong("sourcebillid");
                // Rows with no source bill id come from merged bills and are handled through the
                // merge maps instead.
                if (!CadEmptyUtils.isEmpty(sourcebillId)) {
                    billVoucherMap.put(sourcebillId, row.getString("vouchernum"));
                }
                costAccountIds.add(row.getLong("costaccount"));
                Long matUseBillEntryId = row.getLong("srcmermatcollid");
                if (!CadEmptyUtils.isEmpty(matUseBillEntryId)) {
                    matUseEntry2MatAllocVoucher.put(matUseBillEntryId, row.getString("vouchernum"));
                    matUseEntry2MatAlloc.put(matUseBillEntryId, row.getLong("id"));
                }
            }
        }

        // 多材料分摊取数单和业务单据映射关系
        Map<Long, Long> matUseEntry2BizBillId = new HashMap<>(matUseEntry2MatAllocVoucher.size());
        if (!CadEmptyUtils.isEmpty(matUseEntry2MatAllocVoucher)) {
            // Resolves each aca_matusecollect entry to its business source bill, so a merged
            // bill's voucher number is also keyed by that source bill id in billVoucherMap.
            try (DataSet mergeDataSet = QueryServiceHelper.queryDataSet("updateOtherBillVoucherNum#2", "aca_matusecollect","id, " +
                    "entryentity.id entryid, sourcebillid", new QFilter("entryentity.id", "in", matUseEntry2MatAlloc.keySet()).toArray(), null)) {
                for (Row row : mergeDataSet) {
                    billVoucherMap.put(row.getLong("sourcebillid"), matUseEntry2MatAllocVoucher.get(row.getLong("entryid")));
                    matUseEntry2BizBillId.put(row.getLong("entryid"), row.getLong("sourcebillid"));
                }
            }
        }
        // 材料分摊单
        filter = new QFilter("sourcebillid", "in", billVoucherMap.keySet());
        filter.and("costaccount","in",costAccountIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "sourcebillid,creatvoucher,vouchernum", filter.toArray());
        // opType "0" fills in numbers and "1" clears them; any other value saves the bills
        // unchanged.
        if("0".equals(opType)){
            for(DynamicObject bill : bills) {
                long sourcebillId = bill.getLong("sourcebillid");
                bill.set("creatvoucher", Boolean.TRUE);
                bill.set("vouchernum", billVoucherMap.get(sourcebillId) );
            }
        }else if("1".equals(opType)) {
            for(DynamicObject bill : bills) {
                bill.set("creatvoucher", Boolean.FALSE);
                bill.set("vouchernum", " " );
            }
        }
        SaveServiceHelper.update(bills);

        // 多材料分摊
        filter = new QFilter("id", "in", matUseEntry2MatAlloc.values());
        filter.and("costaccount","in",costAccountIds);
        bills = BusinessDataServiceHelper.load(entity, "id, srcmergeentry.srcmermatcollid, srcmergeentry.srcmerbizentryid, creatvoucher,vouchernum", filter.toArray());
        if("0".equals(opType)){
            for(DynamicObject bill : bills) {
                bill.set("creatvoucher", Boolean.TRUE);

                // Takes the number of the first merge entry whose business bill has a non-empty
                // voucher number; a bill with none keeps its old vouchernum while still being
                // flagged as created.
                DynamicObjectCollection mergeEntries = bill.getDynamicObjectCollection("srcmergeentry");
                // 读取到凭证后直接退出
                for (DynamicObject mergeEntry : mergeEntries) {
                    // 取数单据分录ID
                    long matUseEntryId = mergeEntry.getLong("srcmermatcollid");
                    // 业务单据ID
                    Long sourceBillId = matUseEntry2BizBillId.get(matUseEntryId);
                    if (!CadEmptyUtils.isEmpty(billVoucherMap.get(sourceBillId))) {
                        bill.set("vouchernum", billVoucherMap.get(sourceBillId));
                        break;
                    }
                }
            }
        }else if("1".equals(opType)) {
            for(DynamicObject bill : bills) {
                bill.set("creatvoucher", Boolean.FALSE);
                bill.set("vouchernum", " " );
            }
        }
        SaveServiceHelper.update(bills);

    }

    /**
     * 生成(删除)凭证将凭证反写至核算成本记录
     * @param entity：结转核算成本、材料分摊
     * @param billToVch: 传递进来的结转单据id，凭证数据
     */
    private String writeBackVoucherToCostRecord(String entity, Map<Long, Voucher> billToVch, String opType){
        // Only these two entities have cost records; any other returns "" as if successful.
        if (!"aca_finishcosttranfer".equals(entity)
                && !"aca_matalloc".equals(entity)) {
            return "";
        }

        // 1. 按核算成本账簿分组
        // 单据过滤
        QFilter filter =  new QFilter("id", "in", billToVch.keySet());
        Map<Long, Map<Long, Long>> costaccountIdMap = new HashMap<>();
        // Groups bill id to voucher id per cost account, e.g. bills 1 and 2 in account 10 and bill
        // 3 in account 20 give {10:{1:v1,2:v2}, 20:{3:v3}}; a bill absent from billToVch gets
        // voucher id 0.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getVoucherParamDataSet", entity, "id,costaccount", filter.toArray(), null)) {
            for(Row row : dataSet) {
                costaccountIdMap.computeIfAbsent(row.getLong("costaccount"), t -> new HashMap<>(16)).put(row.getLong("id"), billToVch.get(row.getLong("id")) == null ? 0L : billToVch.get(row.getLong("id")).getId());
            }
        }
        String res = "";
        // 按照不同的账簿，循环调用反写方法
        for(Map.Entry<Long, Map<Long, Long>> entry : costaccountIdMap.entrySet()){
            res = writeBackVoucherToCostRecord(entity, entry.getKey(), entry.getValue(), opType);
            // Stops at the first account that reports an error, so accounts later in HashMap order
            // are left as they were.
            if(!CadEmptyUtils.isEmpty(res)){
                return res;
            }
        }
        return res;
    }

    /**
     * 生成(删除)凭证将凭证反写至核算成本记录
     * @param entity：结转核算成本、材料分摊
     * @param costAccount: 核算成本账簿
     * @param billToVchIdMap: 传递进来的结转单据id，凭证id
     */
    private String writeBackVoucherToCostRecord(String entity, Long costAccount, Map<Long, Long> billToVchIdMap, String opType){
        // Repeats the entity guard because this overload can be reached on its own.
        if (!"aca_finishcosttranfer".equals(entity) &&
                !"aca_matalloc".equals(entity)) {
            return "";
        }


        logger.info("凭证反写核算成本记录开始。实体：{}，单据ids：{}，操作类型：{}",entity, billToVchIdMap.keySet(), opType);

        // 2. 获得反写所需的相关参数
        DataSet dataSet = VoucherHelper.getVoucherParamDataSet(entity, billToVchIdMap, opType);
        if(dataSet == null){
            return "";
        }

        // 3. 调用VoucherHelper接口进行反写
        String res = VoucherHelper.writeBackVoucherToCostRecord(dataSet, costAccount, opType);
        if(!CadEmptyUtils.isEmpty(res)){
            logger.info("凭证反写核算成本记录错误信息：{}", res);
            return res;
        }
        logger.info("凭证反写核算成本记录结束。实体：{}，单据ids：{}，操作类型：{}",entity, billToVchIdMap.keySet(), opType);
        return res;

    }

}
