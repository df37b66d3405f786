/*
 * Adds two toolbar actions to the calculation result list. Recalculating year totals groups the
 * selected results by org, cost account and period. For each group it loads the same cost objects'
 * entries for every period of that year and sums them per entry key with AlgoX. It then hands each
 * result's rows to CalcResultYearTotalGenFunction, which writes the year totals back. Deleting
 * third-tab data first asks for confirmation, and the Yes answer arrives in confirmCallBack, which
 * removes the conversion entries of every result sharing the selected row's org, cost account and
 * period.
 */
package kd.macc.aca.formplugin.calc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.PeriodHelper;

public class CalcResultListPlugin extends AbstractListPlugin  {

    private static final Log logger = LogFactory.getLog(CalcResultListPlugin.class);
    /**
     * Callback id given to the confirm dialog; confirmCallBack acts only when the closed dialog
     * carries this id, so other confirmations passing through the base list are ignored.
     */
    private static final String DEL_OPTION  = "deleteThirdData";
    private static final String INSERT_CALRESULT_ENTRY_SQL
            = "INSERT INTO t_aca_calcresultentry (FId,FEntryId,fseq,ftype,frelacostobjectid,frelaproducttype,fpdstartqty,fpdcurrqty,fpdsumqty,fyearpdsumqty,fpdendqty,fcurrcomqty,fsumcomqty,fyearsumcomqty"
            +") VALUES "
            +"(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_recalcyeartotal":
                List<Long> ids = getSelectIds();
                // An empty selection would give an empty IN filter, so the action stops with a
                // tip.
                if (ids.isEmpty()) {
                    this.getView().showTipNotification("please select rows");
                    return;
                }
                reCalcYearTotal(ids);
                break;
            case "btn_delthirddata":
                // Nothing is deleted here; deletion waits for the Yes answer handled in
                // confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("确定删除所选结果同组织、成本账簿和期间的第3页签数据吗？", "CalcResultListPlugin_7", "macc-aca-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DEL_OPTION, this));
                break;
        }


    }

    /**
     * Each org/cost account/period group gets its own query, AlgoX session and commit.
     */
    private void reCalcYearTotal(List<Long>  ids) {
        QFilter filter = new QFilter("id","in",ids);
        DataSet ds = QueryServiceHelper.queryDataSet("aca_calcresult","aca_calcresult","org,costaccount,period,costobject",filter.toArray(),null);
        Map<String,List<Long>> orgCostAccountPeriodMap = Maps.newHashMapWithExpectedSize(10);
        for(Row row : ds){
            // The key joins the three ids with '@', e.g. org 100, account 200, period 300 gives
            // "100@200@300"; the loop below splits it back, so the order must stay org, account,
            // period.
            String key = String.format("%s@%s@%s",row.getLong("org"),row.getLong("costaccount"),row.getLong("period") );
            orgCostAccountPeriodMap.computeIfAbsent(key,t ->new ArrayList<>(10)).add(row.getLong("costobject"));
        }
        for(Map.Entry<String,List<Long>> entry : orgCostAccountPeriodMap.entrySet()){
            String [] arr = entry.getKey().split("@");
            Long orgId = Long.valueOf(arr[0]);
            Long costaccountId = Long.valueOf(arr[1]);
            Long periodId = Long.valueOf(arr[2]);

            //获取年度期间集合
            java.util.Set<Long> yearPeriodIds = PeriodHelper.getCurPeriodYear(periodId);
            // A year with only one period has nothing to accumulate across periods, so the group
            // is skipped and its year fields are left unchanged.
            if (yearPeriodIds.size() <= 1) {
                continue;
            }

            QFilter qfilter = new QFilter("org","=",orgId);
            qfilter.and("costaccount","=",costaccountId);
            qfilter.and("period","in",yearPeriodIds);
            // Only the selected cost objects are reloaded, but across every period of the year
            // including the current one, so the sums below cover the year to date.
            qfilter.and("costobject","in",entry.getValue());
            DataSet resultDs = QueryServiceHelper.queryDataSet("aca_calcresult","aca_calcresult",
                    "id,costobject,period,"
                            +"entryentity.id entryid,entryentity.type type,entryentity.relacostobject relacostobject,"
                            + "entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.submatversion submatversion,entryentity.subauxpty subauxpty,"
                            + "entryentity.calckeycol calckeycol,entryentity.outsourcetype outsourcetype,"
                            +"entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount,entryentity.currcomqty currcomqty,entryentity.currcomamount currcomamount",
                    qfilter.toArray(),null);

            JobSession session = AlgoX.createSession("cal_result_third_calc");
            DataSetX resultDsX = session.fromInput(new DataSetInput(resultDs));
            //当前期间数据
            DataSetX currPeriodDsx = resultDsX.filter("period=" + periodId);

            //年度期间数据
            DataSetX yearPeriodDsx = resultDsX.groupBy(new String[]{"costobject","type","relacostobject",
                    "subelement","submaterial","submatversion","subauxpty",
                    "calckeycol","outsourcetype"})
                    .sum("pdcurrqty").sum("pdcurramount")
                    .sum("currcomqty").sum("currcomamount");

            // The left join keeps each current-period row, with its entry id, and takes the four
            // quantity and amount columns from the year sums over the same nine key fields, so the
            // rows reaching the reducer carry year figures rather than period figures.
            currPeriodDsx = currPeriodDsx.leftJoin(yearPeriodDsx).on("costobject","costobject")
                    .on("type","type")
                    .on("relacostobject","relacostobject")
                    .on("subelement","subelement")
                    .on("submaterial","submaterial")
                    .on("submatversion","submatversion")
                    .on("subauxpty","subauxpty")
                    .on("calckeycol","calckeycol")
                    .on("outsourcetype","outsourcetype")
                    .select(new String[]{"id","costobject","entryid","type","relacostobject",
                            "subelement","submaterial","submatversion","subauxpty",
                            "calckeycol","outsourcetype"},new String[]{"pdcurrqty", "pdcurramount","currcomqty", "currcomamount"});


            // Grouping by result id, cost object and related cost object hands the reducer one
            // result's detail rows together with its summary row, so the summary can be totaled
            // from its details.
            currPeriodDsx = currPeriodDsx.groupBy(new String[]{"id", "costobject","relacostobject"})
                    .reduceGroup(new CalcResultYearTotalGenFunction());

            // The reducer writes to the database itself and emits no rows, so the output is
            // discarded; the commit runs the job and waits up to one hour.
            currPeriodDsx.output(new IgnoreOutput());
            session.commit(1, TimeUnit.HOURS);

        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Runs only for Yes on the dialog opened with DEL_OPTION.
        if(e.getResult()== MessageBoxResult.Yes && StringUtils.equals(DEL_OPTION,e.getCallBackId())){
            delCalResultConventry();
        }
    }


    private boolean delCalResultConventry() {

        List<Long> ids = getSelectIds();
        // Exactly one row must be selected; its org, cost account and period define the scope of
        // the delete, which covers all results sharing them, not just the selected one.
        if (ids.isEmpty() || ids.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要删除第3页签的行数据。", "CalcResultListPlugin_5", "macc-aca-formplugin"));
            return false;
        }
        // 获取选中的数据信息。
        Set<String> orgCostAccountPeriodKeys = getOrgCostAccountPeriodData(ids);
        // With a single selected id this yields one key, and one notification is shown per key.
        for (String key : orgCostAccountPeriodKeys) {
            String[] arr = key.split("@");
            Long orgId = Long.valueOf(arr[0]);
            Long costaccountId = Long.valueOf(arr[1]);
            Long periodId = Long.valueOf(arr[2]);
            List<Long> thirdDataIds = getThirdDataIds(orgId, costaccountId, periodId);
            if (CollectionUtils.isEmpty(thirdDataIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("无数据可以删除。", "CalcResultListPlugin_6", "macc-aca-formplugin"));
                continue;
            }
            doExecute(thirdDataIds);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "CalcResultListPlugin_3", "macc-aca-formplugin"));
        }
        return true;
    }

    private void doExecute(List<Long> thirdDataIds) {

        // Deletes the conversion entries of the given results by header id; setToSql builds the IN
        // list from the numeric ids.
        DB.execute(DBRoute.of("cal"),"delete from t_aca_calcresultconventry where fid in "+ setToSql(thirdDataIds));

    }

    private List<Long> getThirdDataIds(Long orgId, Long costaccountId, Long periodId) {

        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        // The condition on the conversion sub-entry keeps only results having at least one such
        // row, and distinct collapses the per-entry rows into one id each.
        filter.and("convsubmatentryentity.id", ">=", 0L);
        DataSet ds = QueryServiceHelper.queryDataSet("aca_calcresult", "aca_calcresult", "id", filter.toArray(), null).distinct();
        List<Long> ids = new ArrayList<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private Set<String> getOrgCostAccountPeriodData(List<Long> ids) {

        QFilter filter = new QFilter("id","in", ids);
        // distinct makes each org/cost account/period combination appear once.
        DataSet ds = QueryServiceHelper.queryDataSet("aca_calcresult","aca_calcresult","org,costaccount,period",filter.toArray(),null).distinct();
       Set<String> orgCostAccountPeriodKeys = Sets.newHashSet();
        for (Row row : ds) {
            String key = String.format("%s@%s@%s", row.getLong("org"), row.getLong("costaccount"), row.getLong("period"));
            orgCostAccountPeriodKeys.add(key);
        }
        return orgCostAccountPeriodKeys;
    }

    /**
     * 获取选中的行ID集合
     */
    protected List<Long> getSelectIds() {

        // A primary key repeated in the selection is kept once, in first-seen order.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        for(int i = 0;i < rows.size();i++){
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if(!ids.contains(id)){
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Builds a parenthesized list, e.g. [3, 7] gives "(3,7)" after the trailing comma is deleted;
     * callers pass only non-empty lists, since otherwise deleteCharAt would remove the opening
     * parenthesis.
     */
    public static String setToSql(Collection<Long> ids) {
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

}
