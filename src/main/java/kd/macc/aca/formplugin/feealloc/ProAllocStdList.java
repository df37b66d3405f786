/*
 * List plugin for allocation standards. It sorts the list by bill number and then effective date,
 * both descending, and adds an effective-status column to the filter panel. It fills the cost
 * account filter with accounts from start-standard-cost records of the chosen organizations whose
 * entries are enabled and whose app code is "aca". Before "tblnew" it reads the organization
 * cached under ORG_FIELD and blocks creation when there is none. Before "forcedel" it asks for
 * confirmation, and the confirm callback then force-deletes the selected rows and refreshes the
 * list.
 */
package kd.macc.aca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.EffectiveHelper;
import kd.macc.cad.common.helper.ForceDelHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 分配标准 列表插件类
 */
public class ProAllocStdList extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orderBy = e.getOrderBy();
        //按单据编号、生效日期倒序排列
        if (StringUtils.isNotBlank(orderBy)) {
            // Sort keys already on the event stay first, so the bill number and date only break
            // ties; for example "createtime asc" becomes "createtime asc,billno desc,effectdate
            // desc".
            orderBy = orderBy.concat(",").concat("billno desc").concat(",").concat("effectdate").concat(" desc");
        } else {
            orderBy = "billno desc,effectdate desc";
        }
        e.setOrderBy(orderBy);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //添加有效状态字段到过滤条件中
        EffectiveHelper.buildEffectStatusFilterColumn(args);

    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("tblnew");
    }


    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        //过滤成本账簿
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The column's current items are cleared first, and new items are set only when at least
        // one account is found, so an empty organization list or an empty query leaves no new
        // items set.
        listcomitem.clear();
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
    }


    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIdList) {
        // Returns null rather than an empty list, both here and when the query finds no rows;
        // resetCostAccount handles both cases through CollectionUtils.isEmpty.
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            return null;
        }
        List<Long> orgList = new ArrayList<>(orgIdList.size());
        for (Object object : orgIdList) {
            //去空
            if("".equals(object)){
                continue;
            }
            orgList.add(Long.parseLong(object + ""));
        }
        QFilter filter = new QFilter("org", "in", orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        /**
         * 应用编码为aca
         */
        QFilter appNum = new QFilter("appnum", "=", "aca");
        // One row comes back per enabled entry, so the same cost account can appear more than once
        // when several records or organizations list it.
        DynamicObjectCollection ccs = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name", new QFilter[]{filter, isEnabledFilter, appNum});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Repeated accounts are dropped only as far as ComboItem.equals treats two items with
            // the same id and name as equal.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if ("tblnew".equals(itemkey)) {
            // The cache holds a JSON list of organization ids, and only its first element is used;
            // for example a cached value of ["123"] gives orgId "123", and creation goes ahead.
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (!StringUtils.isEmpty(orgId)) {
                List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = (String) orgList.get(0);
                }
            }
            // A missing value, an empty value or "0" counts as no organization: the error is shown
            // and the click is cancelled.
            if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。", "ProAllocStdList_0", "macc-aca-formplugin", new Object[0]));
            evt.setCancel(true);
        }
        if ("forcedel".equals(itemkey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With no rows selected, the click returns without asking for confirmation.
            if (CadEmptyUtils.isEmpty(selectedRows)) {
                return;
            }
            // The callback id is the item key, so confirmCallBack recognises this dialog by
            // "forcedel".
            this.getView().showConfirm(ResManager.loadKDString("强制删除可能会导致有效期间不连续，是否继续？",
                    "ProAllocStdList_1", "macc-aca-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(itemkey, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("forcedel".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // The selection is read again when the dialog closes, and each selected row's primary
            // key is passed together with the form's app id.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            ForceDelHelper.forceDel(getBillEntityType(), selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),
                    this.getView().getFormShowParameter().getAppId());
            // The refresh runs only when the form has a "billlistap" control.
            BillList list = this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
    }

    protected EntityType getBillEntityType() {
        // Gives the entity type of the list model, which force deletion needs in order to know
        // which entity the keys belong to.
        return ((IListView) this.getView()).getListModel().getDataEntityType();
    }
}
