/*
 * Drives the calculation report page. On open it picks which report record to load from custom
 * parameters and forces view status. Before binding it toggles the calscheme field, and when a
 * type "2" or "0" report names a compute instance that is no longer alive, it marks the report as
 * type "9", may release the calculate mutex and warns the user. A hyperlink click in the
 * entryentity grid routes by row and by each row's subnextentity to another report, a detail bill,
 * a filtered cal_calculateoutrpt list or one of several check reports. The check reports take
 * their entry id range from getEntryId, which reads cost object ids kept in nextpagepara_tag.
 */
package kd.macc.aca.formplugin.calc;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 核算过程维护报表编辑页面
 */
public class CalcReportEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(CalcReportEdit.class);

    /**
     * Runs before the record is loaded. The primary key and view status are set on the show
     * parameter before super.initialize(), so the base load uses them. A non-empty custparam wins
     * outright and its checkResultId is parsed as a long; if custparam lacks that key,
     * calcrecordid is not consulted and the key stays as passed in.
     */
    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        if (!CadEmptyUtils.isEmpty(custparam)) {
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            if (custparamJs.containsKey("checkResultId") && custparamJs.get("checkResultId") != null) {
                param.setPkId(Long.valueOf(custparamJs.getString("checkResultId")));
            }
        } else {
            Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
            if (calcRecordId != null) {
                param.setPkId(calcRecordId);
            }
        }

        param.setStatus(OperationStatus.VIEW);
        super.initialize();
    }

    /**
     * Runs with the loaded record already in the model, so billtype, type and instanceid can be
     * read here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String billType = (String) this.getModel().getValue("billtype");
        String showCalScheme = CadBgParamUtils.getCadBgParamForString("showCalScheme", "0");
        // Shows calscheme only when the background parameter showCalScheme is "1" and billtype is
        // "2"; with showCalScheme left at its default "0", it is hidden on every report.
        this.getView().setVisible(("1".equals(showCalScheme) && "2".equals(billType)), "calscheme");


        String type = this.getModel().getDataEntity().getString("type");
        String instanceid = this.getModel().getDataEntity().getString("instanceid");
        // An empty instanceid skips the liveness check entirely, so a report without one never
        // triggers the cleanup or the warning.
        if (("2".equals(type) || "0".equals(type)) && !StringUtils.isEmpty(instanceid)) {
            boolean isAlive = InstanceAliveHelper.isAlive(instanceid);
            if (!isAlive) {
                // The cleanup runs only while the serverIsAliveTest background parameter is
                // "true", which is its default; the warning below is shown either way once the
                // instance is found dead.
                if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true"))) {
                    // 获取成本核算维度
                    DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
                    // Without a cost account, neither the status change nor the mutex release
                    // happens, because both depend on it.
                    if (costaccount != null) {
                        // Marks this report as type "9" and refreshes the view before the period
                        // comparison below.
                        updateReportStatus();
                        DynamicObject reportPeriod = getModel().getDataEntity().getDynamicObject("period");
                        // 获取当前期间
                        DynamicObject period = PeriodHelper.getCurrentPeriod((costaccount.getLong("id")));
                        // The calculate mutex of the cost account is released only when the
                        // report's period is that cost account's current period, and both periods
                        // must be non-null; a report for an earlier period leaves the mutex as it
                        // is.
                        if(period != null && reportPeriod!= null && period.getLong("id") == reportPeriod.getLong("id")){
                            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE,costaccount.getLong("id"));
                        }
                    }
                }
                getView().showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。", "CalcReportEdit_8", "macc-aca-formplugin"));
            }
        }
    }

    /**
     * Reloads only the id and type of this report from aca_calcreport, sets type to "9", saves it
     * and re-runs the refresh operation so the page shows the stored value. Nothing happens when
     * the record cannot be loaded.
     */
    private void updateReportStatus() {
        Long calcReportId = getModel().getDataEntity().getLong("id");
        if (Objects.nonNull(calcReportId) && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
            DynamicObject calcReport =
                    BusinessDataServiceHelper.loadSingle(calcReportId, "aca_calcreport", "id,type");
            if (Objects.nonNull(calcReport)) {
                calcReport.set("type", "9");
                SaveServiceHelper.save(new DynamicObject[] {calcReport});
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Attaches this plugin as the hyperlink listener of entryentity; hyperLinkClick is reached
     * only through this registration.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Picks a target by checking, in order: row 0 of a type "2" report, then a row whose primary
     * key exists in aca_calcreportdetail, then the row's subnextentity value. Each target opens in
     * a new main tab, and any branch whose lookup fails returns without opening anything.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String billType = (String) this.getModel().getValue("billtype");
        // Only row 0 of a type "2" report links to the check report named by its "checkResultId";
        // that row opens nothing else.
        if (event.getRowIndex() == 0 && "2".equals(billType)) {
            // The row's param field holds JSON text that is passed whole as custparam, the same
            // form that initialize reads checkResultId from.
            String param = String.valueOf(this.getModel().getValue("param", event.getRowIndex()));
            if (CadEmptyUtils.isEmpty(param)) {
                return;
            }
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            // Opens nothing when no aca_calcreport record with that id exists.
            if(!QueryServiceHelper.exists("aca_calcreport", checkResultId)){
                return;
            }
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("aca_calcreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam", param);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(
                ResManager.loadKDString("期末成本计算合法性检查报告", "CalcReportEdit_0", "macc-aca-formplugin"));
            this.getView().showForm(formShowParameter);
            return;
        }

        // 返回EntryId，取aca_calcreportdetail 对应的EntryId
        Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex())
            .getPkValue();
        // A report entry row shares its primary key with an aca_calcreportdetail record. When that
        // record exists, the detail bill opens with the key passed as entryId, and the caption
        // depends on whether billtype is "2".
        if (QueryServiceHelper.exists("aca_calcreportdetail", entryId)) {
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("aca_calcreportdetail");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("entryId", entryId);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            if ("2".equals(billType)) {
                formShowParameter.setCaption(
                    ResManager.loadKDString("期末成本计算检查结果明细报告", "CalcReportEdit_7", "macc-aca-formplugin"));
            } else {
                formShowParameter.setCaption(
                    ResManager.loadKDString("期末成本计算合法性检查结果明细报告", "CalcReportEdit_1", "macc-aca-formplugin"));
            }
            this.getView().showForm(formShowParameter);
        } else {
            // Rows without a detail record fall back to subnextentity, which names the page to
            // open; its value selects one of the three branches below.
            String subnextentity = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subnextentity");
            if (StringUtils.isNotEmpty(subnextentity) && "cal_calculateoutrpt".equals(subnextentity)) {
                // In this branch, subparam carries a JSON object with startTime, endTime, orgId
                // and costaccountId.
                String jsonString = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subparam");
                JSONObject jsonObject = JSONObject.fromObject(jsonString);
                List<Object> idList = null;
                try {
                    // 解析jsonObject参数
                    SimpleDateFormat df = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
                    Date startTime = df.parse(jsonObject.getString("startTime"));
                    Date endTime = df.parse(jsonObject.getString("endTime"));
                    Long orgId = jsonObject.getLong("orgId");
                    Long costaccountId = jsonObject.getLong("costaccountId");
                    // 构建跳转查询条件
                    QFilter filter = new QFilter("calorg", "=", orgId);
                    filter.and("costaccount", "=", costaccountId);
                    filter.and("calstatus", "=", "B");
                    filter.and("caltime", ">=", startTime);
                    filter.and("caltime", "<=", endTime);
                    idList = QueryServiceHelper.queryPrimaryKeys("cal_calculateoutrpt", filter.toArray(), null, -1);
                } catch (ParseException e) {
                    // A time that does not parse is logged, and the click opens nothing.
                    logger.error("日期解析失败", e);
                    return;
                }
                // The list opens only when at least one record matched; an empty result leaves the
                // click without effect.
                if (idList != null && idList.size() != 0) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("cal_calculateoutrpt");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 隐藏过滤条件和快速过滤
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    // id查询
                    for (Object id : idList) {
                        // Link-query keys limit the list to exactly the matched records, and the
                        // hidden filter panels keep the user from widening it.
                        showParameter.addLinkQueryPkId(id);
                    }
                    this.getView().showForm(showParameter);
                }
            } else {
                // 打开material和manufacturing的表单
                if (StringUtils.isNotEmpty(subnextentity) && ("aca_matcalcanalrpt".equals(subnextentity) || "aca_mfgcocalcanalrpt".equals(subnextentity))) {
                    // For these two analysis reports, subparam provides orgId and periodId, while
                    // the cost account comes from the current report.
                    String jsonString = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("subparam");
                    JSONObject jsonObject = JSONObject.fromObject(jsonString);
                    Long orgId = jsonObject.getLong("orgId");
                    Long periodId = jsonObject.getLong("periodId");
                    // 构建参数
                    DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
                    ReportShowParameter showParameter = new ReportShowParameter();
                    ReportQueryParam queryParam = new ReportQueryParam();
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("org", orgId);
                    // A report without a cost account passes 0 as its id.
                    map.put("costaccount", costaccount != null ? costaccount.getLong("id") : 0L);
                    map.put("period", periodId);
                    map.put("showsubelement", Boolean.TRUE);
                    map.put("onlyshowdiff", Boolean.TRUE);
                    map.put("showmatdetail", Boolean.TRUE);
                    // The form id comes straight from subnextentity, so this one block serves both
                    // reports.
                    showParameter.setFormId(subnextentity);
                    showParameter.setCustomParams(map);
                    showParameter.setQueryParam(queryParam);
                    showParameter.setHasRight(true);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                } else {
                    //  打开cad_collectnumcheck
                    String DIFF_COSTOBJECTANDSOURCEBILL = ResManager.loadKDString("成本核算对象归集与源单存在差异", "CalcReportEdit_2", "macc-aca-formplugin");
                    String DIFF_PLANOUTPUTANDSOURCEBILL = ResManager.loadKDString("计划产量归集与源单存在差异", "CalcReportEdit_3", "macc-aca-formplugin");
                    String DIFF_FACTOUTPUTANDSOURCEBILL = ResManager.loadKDString("完工产量归集与源单存在差异。", "CalcReportEdit_4", "macc-aca-formplugin");
                    String DIFF_MATUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("材料耗用归集与源单存在差异。", "CalcReportEdit_5", "macc-aca-formplugin");
                    String DIFF_RESUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("资源耗用量归集单与源单存在差异", "CalcReportEdit_6", "macc-aca-formplugin");
                    // The app id is needed only in the cost object case below, when collecting
                    // manufacturing org ids.
                    String appNum = this.getView().getFormShowParameter().getAppId();
                    DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("org");
                    DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
                    DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                    // taskName存在后缀的情况
                    String taskName = String.valueOf(this.getModel().getValue("item", event.getRowIndex()));
                    // Logs the item alongside all five labels so that a mismatch between them can
                    // be traced.
                    logger.info("链接点击{}，{}，{}，{}，{}，{}", new Object[] {taskName, DIFF_COSTOBJECTANDSOURCEBILL, DIFF_PLANOUTPUTANDSOURCEBILL, DIFF_FACTOUTPUTANDSOURCEBILL, DIFF_MATUSECOLLECTANDSOURCEBILL, DIFF_RESUSECOLLECTANDSOURCEBILL});
                    // Nothing opens unless a label matches and the report has both an org and a
                    // period, because the org id and the period's begin and end dates feed the
                    // parameters.
                    if ((DIFF_COSTOBJECTANDSOURCEBILL.startsWith(taskName) || DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(taskName) || DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(taskName) || DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(taskName) || DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(taskName)) && accountOrg != null && period != null) {
                        Map<String, Object> map = new HashMap<>(16);
                        Long org = accountOrg.getLong("id");
                        // The multi-factory flag is used only in the cost object case.
                        Boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
                        ReportShowParameter showParameter = new ReportShowParameter();
                        ReportQueryParam queryParam = new ReportQueryParam();
                        map.put("org", org);
                        map.put("costaccount", costaccount != null ? costaccount.getLong("id") : 0L);
                        map.put("startdate", period.getDate("begindate"));
                        map.put("enddate", period.getDate("enddate"));
                        // 根据选项打开指定的表单，目前提取了五种场景
                        if (DIFF_COSTOBJECTANDSOURCEBILL.startsWith(taskName)) {
                            Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, "cad_costobject", isMulFactory, appNum);
                            showParameter.setFormId("cad_costobjectlogarithm");
                            map.put("mulbizorg", bizOrgs);
                        } else if (DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(taskName)) {
                            showParameter.setFormId("cad_collectnumcheck");
                            map.put("multargetbill", "B");
                        } else if (DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(taskName)) {
                            showParameter.setFormId("cad_collectnumcheck");
                            map.put("multargetbill", "C");
                        } else if (DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(taskName)) {
                            showParameter.setFormId("cad_collectnumcheck");
                            map.put("multargetbill", "E");
                        } else if (DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(taskName)) {
                            showParameter.setFormId("cad_collectnumcheck");
                            map.put("multargetbill", "D");
                        } else {
                            return;
                        }

                        // Entry ids come from getEntryId with joint and by-products included; when
                        // it returns null, entryIds is put into the map as null.
                        map.put("entryIds", this.getEntryId(org,true));
                        map.put("entryIdSearchType", "1");
                        showParameter.setCustomParams(map);
                        showParameter.setQueryParam(queryParam);
                        showParameter.setHasRight(true);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    } else {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Collects the probill ids of the cost objects listed under checkCostObjectRange in the
     * nextpagepara_tag JSON. Returns null when the tag is null, when the range is missing or
     * empty, or when parsing or querying throws, in which case the error is logged. With
     * isGetJoinSide set, it also adds the probill ids of the other products that point at range
     * objects through mainproobj.
     */
    private Set<Long> getEntryId(Long org, boolean isGetJoinSide) {
        Object nextpageparaTag = getModel().getValue("nextpagepara_tag");
        if (nextpageparaTag != null) {
            try {
                List<Long> costobjectIds = new ArrayList<>(10);
                JSONObject jsonObject = JSONObject.fromObject(nextpageparaTag);
                if (jsonObject.containsKey("checkCostObjectRange")) {
                    JSONArray arr = jsonObject.getJSONArray("checkCostObjectRange");
                    for (int i = 0; i < arr.size(); i++) {
                        // Each element is turned into text and then parsed, so both numbers and
                        // numeric strings are accepted; a non-numeric element throws and ends in
                        // the catch, which returns null.
                        costobjectIds.add(Long.parseLong(String.valueOf(arr.get(i))));
                    }
                }
                if (costobjectIds.isEmpty()) {
                    return null;
                }
                Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
                QFilter filter = new QFilter("id", "in", costobjectIds);
                Set<Long> mainObjects = Sets.newHashSet();
                // A single query loads probill, productgroup and id for every cost object in the
                // range, and try-with-resources closes the DataSet.
                try (DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject",
                        "probill,productgroup,id", filter.toArray(), null)) {
                    for (Row costObject : costObjects) {
                        Long proBill = costObject.getLong("probill");
                        // Empty probill values are skipped, so the result can hold fewer ids than
                        // the range.
                        if (!CadEmptyUtils.isEmpty(proBill)) {
                            entryIds.add(proBill);
                        }
                        Long productgroup = costObject.getLong("productgroup");
                        // Only range objects that have a product group become main objects, whose
                        // joint and by-products are looked up next.
                        if (!CadEmptyUtils.isEmpty(productgroup)) {
                            mainObjects.add(costObject.getLong("id"));
                        }
                    }
                }
                // 如果是获取联副产品
                if (!mainObjects.isEmpty() && isGetJoinSide) {
                    //获取联产品和副产品
                    filter = new QFilter("org", "=", org);
                    // Finds cost objects in the given org whose producttype is not "C" and whose
                    // mainproobj is one of the main objects. For example, main objects 11 and 12
                    // pull in every such object pointing at either one, and the set removes any
                    // probill id that appears twice.
                    filter.and("producttype", "!=", "C");
                    filter.and("mainproobj", "in", mainObjects);
                    try (DataSet costobjectDs = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj",
                            "cad_costobject", "probill", filter.toArray(), null)) {
                        for (Row costObject : costobjectDs) {
                            Long proBill = costObject.getLong("probill");
                            if (!CadEmptyUtils.isEmpty(proBill)) {
                                entryIds.add(proBill);
                            }
                        }
                    }
                }
                return entryIds;
            } catch (Exception ex) {
                logger.error("获取范围数据报错", ex);
            }

            return null;
        }
        return null;
    }
}
