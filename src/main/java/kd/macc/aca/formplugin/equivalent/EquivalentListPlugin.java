/*
 * Customizes a list page whose filter panel, row filter and toolbar are tied to an accounting
 * organization and cost account kept in the page cache. When the filter panel is built,
 * production-organization options come from the organizations permitted under the first cached
 * org, and cost-account options come from enabled, status-C accounts. Each query then restricts
 * rows to that org and account. A search that picks a production organization stores it and runs
 * the panel setup again, using the arguments saved from the first setup. The import toolbar item
 * runs under a distributed lock for the org and account pair, and "new" is blocked when no org is
 * set or the user lacks permission.
 */
package kd.macc.aca.formplugin.equivalent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EquivalentListPlugin extends BaseOrgAndCostAccountListPlugin {

	/**
	 * Holds the arguments from the most recent panel setup so that filterContainerSearchClick can
	 * rebuild the panel later; it stays null until the first setup runs.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;

	private static final Log logger = LogFactory.getLog(EquivalentListPlugin.class);

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		filterContainerInitArgs = args;
		Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
		while (iterator.hasNext()) {
			FilterColumn filterColumn = iterator.next();
			String fieldName = filterColumn.getFieldName();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			// The cache entry "org" is a JSON array of id strings; only its first element is used
			// as the org for both column kinds.
			String useOrg = this.getPageCache().get("org");// 当前选择组织
			if (useOrg != null) {
				List<String> orgList = JSON.parseArray(useOrg, String.class);
				useOrg = orgList.get(0);
			}
			if (fieldName.startsWith("manuorg.")) {
				// 生产组织
				String filterFlag = this.getPageCache().get("filterFlag");
				// The combo is refilled only when an org is known and "filterFlag" is "yes" or
				// unset. Setting it to "no" below makes later setups keep the list until a search
				// sets "yes" again.
				if (StringUtils.isNotEmpty(useOrg) && ("yes".equals(filterFlag) || !StringUtils.isNotEmpty(filterFlag))) {
					List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(useOrg),
							getBillEntityId(), getView().getFormShowParameter().getAppId());
					ArrayList<ComboItem> comboItems = new ArrayList<>();
					if (!CollectionUtils.isEmpty(manuOrg)) {
						logger.info("生产组织 " + manuOrg);
						// Each permitted organization becomes one option: its caption is the name
						// read from bos_org and its value is the primary key as a string.
						DynamicObject[] loadData = BusinessDataServiceHelper.load("bos_org", "name",
								new QFilter[] { new QFilter("id", "in", manuOrg) });
						for (int i = 0; i < loadData.length; i++) {
							ComboItem comboItem = new ComboItem();
							comboItem.setCaption(new LocaleString(loadData[i].getString("name")));
							comboItem.setValue(String.valueOf(loadData[i].getPkValue()));
							comboItems.add(comboItem);
						}
						commonFilterColumn.setComboItems(comboItems);
					} else {
						// With no permitted organizations, the column gets an empty option list
						// and an empty default.
						commonFilterColumn.setComboItems(comboItems);
						commonFilterColumn.setDefaultValue("");
					}

					this.getPageCache().put("filterFlag", "no");
				}
			}
			// Cost-account options are rebuilt on every setup, whatever the state of "filterFlag".
			if (fieldName.startsWith("costaccount.")) {
				resetCostAccount(commonFilterColumn, useOrg);
			}

		}
	}

	/**
	 * Clears the current options first, so an empty org id or an org with no accounts leaves the
	 * column with no options and the cached "costaccount" unchanged. Otherwise the default is the
	 * custom parameter "costaccount" when given, or else the first option. Because of the query
	 * order that is a main account if one exists, and the chosen value is cached for setFilter and
	 * the import action.
	 */
	protected void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		if (StringUtils.isNotEmpty(orgId)) {
			List<ComboItem> comboItems = getCostAccountComboItemListBy(Collections.singletonList(orgId));
			if (CollectionUtils.isEmpty(comboItems)) {
				return;
			}

			commonFilterColumn.setComboItems(comboItems);
			ComboItem item = comboItems.get(0);

			String defVal = getCustomParam("costaccount");
			if (CadEmptyUtils.isEmpty(defVal)) {
				defVal = item.getValue();
			}
			commonFilterColumn.setDefaultValue(defVal);
			this.getPageCache().put("costaccount", defVal);
		}
	}

	@Override
	protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIdList) {
		QFilter filter = null;
		if (!CadEmptyUtils.isEmpty(orgIdList)) {
			List<Long> lOrgIds = new ArrayList<>();
			orgIdList.forEach(id -> {
				// Each id is converted through toString, so string and numeric ids both work; a
				// non-numeric id throws NumberFormatException.
				lOrgIds.add(Long.valueOf(id.toString()));
			});
			filter = new QFilter("calorg", "in", lOrgIds);
		} else {
			// With no org ids passed in, the orgs come from OrgHelper for this bill entity and
			// app, and no enabled-account filter is added.
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
					getView().getFormShowParameter().getAppId());
			filter = new QFilter("calorg", "in", orgIds);
		}

		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter statusFilter = new QFilter("status", "=", "C");
		if (!CadEmptyUtils.isEmpty(orgIdList)) {
			// The enabled-account filter from StartCostHelper is added only when explicit org ids
			// were passed.
			filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgIdList,
					AppIdHelper.getCurAppNumAndDefaultSca(getView())));
		}
		DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name",
				new QFilter[] { filter, statusFilter, enableFilter }, "ismainaccount desc,number asc");
		if (CollectionUtils.isEmpty(ccs)) {
			return null;
		}
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));
			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<Object> orgCache = getOrgCache();
		// With no cached org, rows are restricted to org id 0 in addition to the org and
		// cost-account filter below, which also receives 0.
		if (CadEmptyUtils.isEmpty(orgCache)) {
			List<QFilter> qFilters = e.getQFilters();
			qFilters.add(new QFilter("org", "=", 0L));
		}
		Object org = ((orgCache != null) && (!CadEmptyUtils.isEmpty(orgCache))) ? orgCache.get(0)
				: 0L;

		// A missing cached cost account becomes 0; for example, a cached "123" becomes 123L.
		GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, Long.parseLong(org.toString()),
				"costaccount", CadEmptyUtils.isEmpty(getPageCache().get("costaccount")) ? 0L
						: Long.parseLong(this.getPageCache().get("costaccount")));
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Each customfilter entry carries parallel FieldName and Value lists; an entry whose lists
		// differ in length is skipped.
		Map<String, List<Map<String, List<Object>>>> filterValues = (args.getSearchClickEvent()).getFilterValues();
		if (filterValues.containsKey("customfilter")) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if (customfilter == null || customfilter.isEmpty()) {
				return;
			}

			for (int i = 0; i < customfilter.size(); i++) {
				Map<String, List<Object>> filter = customfilter.get(i);
				List<Object> listValue = filter.get("Value");
				List<Object> listFieldName = filter.get("FieldName");
				if (listValue.size() != listFieldName.size()) {
					continue;
				}

				for (int j = 0; j < listFieldName.size(); j++) {
					// 处理生产组织的组织过滤相关联
					String fieldName = (String) listFieldName.get(j);
					switch (fieldName) {
					case "manuorg.id":
						// Setting "filterFlag" to "yes" before rerunning setup with the saved
						// arguments makes the production-organization options load again; the
						// cost-account options are also reset.
						getPageCache().put("manuorgMine", (String) listValue.get(j));
						getPageCache().put("filterFlag", "yes");
						this.filterContainerInit(this.filterContainerInitArgs);
						break;
					case "costaccount.id":
						getPageCache().put("costaccountMine", (String) listValue.get(j));
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the click on tblnew so that beforeItemClick can stop it when no org is set.
		this.addClickListeners(new String[] { "tblnew" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		switch (itemkey) {
		case "importcropdata":
			if (!continueOperate()) {
				return;
			}

			// 当前用户是否有引用当前按钮权限
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(
					Long.parseLong(RequestContext.get().getUserId()), getView().getFormShowParameter().getAppId(),
					"aca_equivalent", "4A9BGL+QOEMK");
			// When the user lacks the specific permission, the action ends with no message.
			if (!hasPerm) {
				return;
			}

			List<Object> orgCache = getOrgCache();
			Long orgId = ((orgCache != null) && (!CadEmptyUtils.isEmpty(orgCache)))
					? Long.parseLong(orgCache.get(0).toString())
					: 0L;
			Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get("costaccount")) ? 0L
					: Long.parseLong(this.getPageCache().get("costaccount"));

			// The lock key joins the entity, org and cost account, for example
			// "aca_equivalent@100@200". Imports for the same pair therefore cannot overlap, while
			// different pairs can run at once. tryLock does not wait; if the lock is held, a tip
			// is shown instead.
			String lockId = "aca_equivalent@" + orgId + "@" + costAccountId;
			DLock lock = DLock.create(lockId, ResManager.loadKDString("引用法人核算数据同步锁",
					"EquivalentListPlugin_4", "macc-aca-formplugin", new Object[0]));
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。",
						"EquivalentListPlugin_5", "macc-aca-formplugin", new Object[0]));
				return;
			}
			try {
				// The cost center is optional; an empty cache entry passes null to the import.
				Long costCenterId = StringUtils.isEmpty(getPageCache().get("costcenter")) ? null
						: Long.parseLong(this.getPageCache().get("costcenter"));
				// 获取当前期间和时间

				DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId, costAccountId);
				// When no enabled system-control row matches, period 0 is passed.
				Long currentPeriod = currPeriodAndDate == null ? 0L : currPeriodAndDate.getLong("currentperiod");
				GroupCostHelper.importCropData(orgId, costAccountId, costCenterId, currentPeriod, null,
						"aca_equivalent");
				getView().invokeOperation("refresh");
				getView().showSuccessNotification(ResManager.loadKDString("引用法人核算数据完成。", "EquivalentListPlugin_2",
						"macc-aca-formplugin", new Object[0]));
			} catch (NumberFormatException e) {
				logger.error("引用法人核算数据错误。", e);
				getView().showErrorNotification(ResManager.loadKDString("“引用法人核算数据”失败。", "EquivalentListPlugin_3",
						"macc-aca-formplugin", new Object[0]));
			} finally {
				// Closing the lock in finally releases it whether the import succeeds or fails.
				if (lock != null) {
					lock.close();
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Reads the current period id, with its begin and end dates, from the enabled system-control
	 * entry for the org and cost account; the caller uses only currentperiod.
	 */
	private DynamicObject getCurrPeriodAndDate(Long orgId, Long costAccountId) {
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		QFilter isEnabledFilter = new QFilter("entry.isenabled", "=", '1');
		return QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod as currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
				new QFilter[] { qfOrg, qfCostAccount, isEnabledFilter });
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		switch (itemkey) {
		case "tblnew":
			// Cancelling the event stops the new action before it runs and shows an error instead.
			if (StringUtils.isEmpty(getPageCache().get(ORG_FIELD))) {
				getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。",
						"EquivalentListPlugin_0", "macc-aca-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();

		// Any field whose name starts with "org" gets its selection list limited to the org ids
		// that ImportServiceHelper returns for view type "10".
		if (fieldName.startsWith("org")) { // only org
			args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// The "copy" flag is set only for the copy operation and cleared for every other
		// operation.
		if ("copy".equals(operateKey)) {
			getView().getPageCache().put("copy", "copy");
		} else {
			getView().getPageCache().put("copy", null);
		}
		switch (operateKey) {
		case "new":
			/**
			 * 增加约当系数处理新增权限控制
			 */
			boolean hasNewPerm = PermissionServiceHelper
					.hasNewPermission(RequestContext.get().getCurrUserId(), "aca", "aca_equivalent");
			// Without new permission for this entity, the operation is cancelled with a tip rather
			// than an error.
			if (!hasNewPerm) {
				getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。",
						"EquivalentListPlugin_1", "macc-aca-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}

}
