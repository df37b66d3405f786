/*
 * Drives an entry-based bill form where each row pairs a sub cost element with a price, and the
 * header amount is the sum of those prices. Before binding, a new bill is seeded with org, cost
 * account and currency from the caller's parameters. After binding, an existing bill is locked or
 * opened depending on whether its start period matches the cost account's current period. The
 * change button first passes a period check in beforeItemClick, then itemClick unlocks the rows
 * and moves the start period to the current one. Picker filters and property-change handlers keep
 * sub elements unique and keep amount, element, project and WBS consistent.
 */
package kd.macc.aca.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.formplugin.utils.AcaUtil;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance receives row clicks from the entry grid and the pre-select events of eight picker
 * fields, as wired in registerListener.
 */
public class ProductExtraPriceEditPlugin extends AbstractBillPlugIn
		implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Defaults are applied only when the "add" parameter is present and true; otherwise only the
	 * dirty flag is reset.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// 判空
		if (fsp.getCustomParam("add") != null) {
			// The cast unboxes the parameter, so it must be a Boolean or the cast throws
			// ClassCastException.
			boolean add = (boolean) fsp.getCustomParam("add");
			// 是否新增单据
			if (add) {
				Object orgId = fsp.getCustomParam("orgId");
				if (orgId != null) {
					this.getModel().setValue("org", orgId);
				}
				Object costAccountId = fsp.getCustomParam("costaccountId");
				if (costAccountId != null) {
					// bindCurrency reads costaccount back from the model, so this setValue has to
					// run first.
					this.getModel().setValue("costaccount", costAccountId);
					// 绑定币别
					bindCurrency();
				}
				// 隐藏版本、辅助属性和变更按钮
				this.getView().setVisible(Boolean.FALSE, new String[] { "matversion", "auxpty", "bar_change" });
			}
		}
		// Clearing the flag keeps the defaults set above from counting as user edits of the model.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Decides visibility and editability after data is on screen, using the cost account id from
	 * the parameters or, failing that, from the model.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 根据核算组织显/隐 制造组织
		changManuorgStatus();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object costAccountObj = fsp.getCustomParam("costaccountId");
		// String.valueOf turns either a numeric or a text parameter into the text form that
		// Long.parseLong and samePeriod take later.
		String costAccountId = costAccountObj == null ? null : String.valueOf(costAccountObj);
		// A missing or blank cost account param falls back to the cost account already on the model.
		// 判空
		if (StringUtils.isBlank(costAccountId)) {
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
			if (costAccount != null) {
				costAccountId = String.valueOf(costAccount.getLong("id"));
			}
		}
		// The cost account cannot be edited on any bill, new or existing.
		this.getView().setEnable(Boolean.FALSE, new String[] { "costaccount" });
		// 控制版本是否启用
		AcaUtil.ctrlVerAndAuxpty(this.getView());
		// 判空
		if (fsp.getCustomParam("add") != null) {
			boolean isAdd = (boolean) fsp.getCustomParam("add");
			if (!isAdd) {
				// 非新增单 产品不能编辑
				this.getView().setEnable(Boolean.FALSE, new String[] { "material" });
				if (StringUtils.isNotBlank(costAccountId)) {
					// 如果当前期间与产品加工费的起始期间是同一期间，所有字段可编辑
					if (samePeriod(costAccountId)) {
						// When the start period equals the current period the bill is edited in
						// place, so the fields and entry buttons open and no change step is
						// offered.
						this.getView().setEnable(Boolean.TRUE, new String[] { "price", "subelement", "matversion",
								"auxpty", "btn_entry_del", "btn_entry_insert", "btn_entry_add" });
						this.getView().setVisible(false, new String[] { "bar_change" });
					} else {
						// Otherwise the change button is hidden when the start date is on or after
						// the current period's start date, or when an end period exists and the
						// start date is before enddate. It is shown when there is no end period,
						// or when the start date is not before enddate.
						Date currentStartDate = AcaCostAccountHelper
								.getCurrentPeriodStartDateByCostAccountId(Long.parseLong(costAccountId));
						Date startDate = (Date) this.getModel().getValue("startdate");
						// A null start date skips this test and falls through to the end-period
						// test.
						if (startDate != null && startDate.compareTo(currentStartDate) >= 0) {
							this.getView().setVisible(false, new String[] { "bar_change" });
						} else if (this.getModel().getValue("endperiod") != null) {
							if (startDate != null && startDate.compareTo((Date) this.getModel().getValue("enddate")) < 0) {
								this.getView().setVisible(false, new String[] { "bar_change" });
							} else {
								this.getView().setVisible(Boolean.TRUE, new String[] { "bar_change" });
							}
						} else {
							this.getView().setVisible(Boolean.TRUE, new String[] { "bar_change" });
						}
						// 点击变更之后才显示保存，所以先隐藏
						this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save" });
						// 不允许删除、新增分录
						this.getView().setEnable(Boolean.FALSE, new String[] { "btn_entry_del", "btn_entry_insert", "btn_entry_add" });
						// Remark, version and auxiliary property stay locked here;
						// productExtraPriceChange does not reopen them.
						this.getView().setEnable(Boolean.FALSE, new String[] { "remark" });
						this.getView().setEnable(Boolean.FALSE, new String[] { "matversion", "auxpty" });
						// Row fields are locked one row index at a time, covering the rows loaded
						// at bind time.
						DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
						for (int i = 0; i < entry.size(); i++) {
							this.getView().setEnable(Boolean.FALSE, i, new String[] { "subelement" });
							this.getView().setEnable(Boolean.FALSE, i, new String[] { "price" });
						}
					}
				}
			} else {
				//成本中心
				String  costCenterId =(String) fsp.getCustomParam("costcenterId");
				if(StringUtils.isNotBlank(costCenterId)) {
					this.getModel().setValue("costcenter", costCenterId);
				}
				//制造组织
				String manuorgId = (String) fsp.getCustomParam("manuorgId");
				if(StringUtils.isNotBlank(manuorgId)) {
					this.getModel().setValue("manuorg", manuorgId);
				}
					
			}
		}
		// 根据核算对象对应的成本要素设置 额外信息成本要素是否显示
		setElementItemView();
		// Reset again because the setValue calls made during binding would otherwise leave the
		// model marked as changed.
		this.getModel().setDataChanged(false);
	}
	/**
	 * 根据核算对象对应的成本要素设置 额外信息成本要素是否显示
	 */
	private void setElementItemView() {
		boolean view = false;
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount != null) {
			// Without a cost account the panel stays hidden; otherwise CostaccountHelper's result
			// decides.
			view  = CostaccountHelper.getCostElementByCostAccount(costAccount.getLong("id"));
		}
		this.getView().setVisible(view, new String[] { "advconap1" });
		//按第一行的子成本要素控制项目子成本要素按钮是否启用
		itemSubelementEnable(0);
	}

	/**
	 * Returns false when no start period is set; Long.equals also gives false when the current
	 * period lookup returns null.
	 */
	private boolean samePeriod(String costAccountId) {
		if (this.getModel().getValue("startperiod") != null) {
			DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
			Long startPeriodId = startPeriod.getLong("id");

			return startPeriodId.equals(AcaCostAccountHelper.getCurrentPeriodByCostAccountId(costAccountId));
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册分录行点击事件
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		// Row clicks re-evaluate which project sub-element buttons are enabled for the clicked
		// row.
		entryGrid.addRowClickListener(this);

		BasedataEdit manuorgCtrl = (BasedataEdit) this.getControl("manuorg");
		manuorgCtrl.addBeforeF7SelectListener(this);

		BasedataEdit costcenterCtrl = (BasedataEdit) this.getControl("costcenter");
		costcenterCtrl.addBeforeF7SelectListener(this);

		// 产品
		BasedataEdit materialCtrl = (BasedataEdit) this.getControl("material");
		materialCtrl.addBeforeF7SelectListener(this);
		// 子成本要素
		BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
		subElementCtrl.addBeforeF7SelectListener(this);
		// 项目子成本要素
		BasedataEdit itemsubelementCtrl = (BasedataEdit) this.getControl("itemsubelement");
		itemsubelementCtrl.addBeforeF7SelectListener(this);

		// 产品版本
		BasedataEdit matVersionCtrl = (BasedataEdit) this.getControl("matversion");
		matVersionCtrl.addBeforeF7SelectListener(this);

		// 项目
		BasedataEdit projectCtrl = (BasedataEdit) this.getControl("project");
		projectCtrl.addBeforeF7SelectListener(this);

		// WBS
		BasedataEdit wbsCtrl = (BasedataEdit) this.getControl("wbs");
		wbsCtrl.addBeforeF7SelectListener(this);

	}

	/**
	 * Used as the entity key in the permission lookup for manufacturing orgs.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Routes each picker to its filter by field key; any other field opens with no extra filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldName = evt.getProperty().getName();
		switch (fieldName) {
		case "manuorg":
			filterManuorg(evt);
			break;
		case "costcenter":
			filterCostcenter(evt);
			break;
		case "material":
			filterMaterial(evt);
			break;
		case "subelement":
			filterSubElement(evt);
			break;
		case "itemsubelement":
			filterItemSubElement(evt);
			break;
		case "matversion":
			filterMatVersion(evt);
			break;
		case "project":
			filterProject(evt);
			break;
		case "wbs":
			filterWbs(evt);
			break;
		default:
			break;
		}

	}

	/**
	 * Without an accounting org it shows a prompt and adds no filter. Otherwise it limits the list
	 * to the production orgs the user has permission for under that org.
	 */
	private void filterManuorg(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin", new Object[0]));
			return;
		}
		List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
		if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrgIds)) {
			// The cast selects remove(Object) rather than remove(int), so the currently chosen org
			// is dropped from the offered ids.
			manuOrgIds.remove((Long) manuorg.getPkValue());
		}
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = parameter.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(new QFilter("id", "in", manuOrgIds));
	}

	/**
	 * Combines an org-duty filter with CostCenterHelper's filter for the org, app and entity; both
	 * must match.
	 */
	private void filterCostcenter(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin", new Object[0]));
			return;
		}
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = parameter.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
		qFilters.add(CostCenterHelper.getCostCenterFilter(org.getLong("id"), null,
				this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId()));
	}

	/**
	 * Only checks that an accounting org is chosen; it adds no filter.
	 */
	private void filterMaterial(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin", new Object[0]));
			return;
		}
	}

	/**
	 * Offers only enabled sub elements that no entry row already uses.
	 */
	private void filterSubElement(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		qList.add(new QFilter("id", "in", getUsingSubElement()));
	}

	/**
	 * Offers only enabled sub elements that no row in subentryentity already uses.
	 */
	private void filterItemSubElement(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		qList.add(new QFilter("id", "in", getUsingItemSubElement()));
	}

	/**
	 * With no material chosen the version list is left unfiltered.
	 */
	private void filterMatVersion(BeforeF7SelectEvent evt) {
		DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
		if (mat != null) {
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = parameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();
			qList.add(new QFilter("material", "=", (Object) mat.getPkValue()));
		}
	}

	/**
	 * Restricts projects to those the base-data filter allows for the accounting org.
	 */
	private void filterProject(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin", new Object[0]));
			return;
		}
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = parameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		qList.add(BaseDataServiceHelper.getBaseDataFilter("bd_project", org.getLong("id")));
	}

	/**
	 * Restricts WBS items to the org's base data and, when a project is chosen, to that project.
	 */
	private void filterWbs(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请先选择“核算组织”。", "ProductExtraPriceEditPlugin_0", "macc-aca-formplugin", new Object[0]));
			return;
		}
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", org.getLong("id"));
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		if (!CadEmptyUtils.isEmpty(project)) {
			filter.and("project", "=", (Object) project.getLong("id"));
		}
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = parameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		qList.add(filter);
	}

	/**
	 * Collects the sub element id of every entry row, including the row being edited, so its
	 * current value is excluded from the picker too.
	 */
	private List<Long> getCheckedSubElement() {
		DynamicObjectCollection entryTable = this.getModel().getEntryEntity("entryentity");
		List<Long> checkedSubIds = new ArrayList<Long>(entryTable.size());
		for (DynamicObject dynamicObject : entryTable) {
			Long id = dynamicObject.getLong("subelement" + ".id");
			checkedSubIds.add(id);
		}
		return checkedSubIds;
	}

	private List<Long> getCheckedItemSubElement() {
		DynamicObjectCollection entryTable = this.getModel().getEntryEntity("subentryentity");
		List<Long> checkedSubIds = new ArrayList<Long>(entryTable.size());
		for (DynamicObject dynamicObject : entryTable) {
			Long id = dynamicObject.getLong("itemsubelement.id");
			checkedSubIds.add(id);
		}
		return checkedSubIds;
	}

	/**
	 * Example: enabled ids {1, 2, 3} with rows using 2 gives {1, 3}; removeAll drops every
	 * matching occurrence.
	 */
	private List<Long> getUsingSubElement() {
		String selectedFields = "id";
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_subelement", selectedFields,
				new QFilter[] { qFilter });
		List<Long> subElementIds = new ArrayList<Long>(dynamicObjects.size());
		dynamicObjects.forEach(dynamicObject -> subElementIds.add(dynamicObject.getLong("id")));
		subElementIds.removeAll(getCheckedSubElement());
		return subElementIds;
	}

	/**
	 * Same query as getUsingSubElement, but it subtracts the ids already chosen in subentryentity.
	 */
	private List<Long> getUsingItemSubElement() {
		String selectedFields = "id";
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_subelement", selectedFields,
				new QFilter[] { qFilter });
		List<Long> subElementIds = new ArrayList<Long>(dynamicObjects.size());
		dynamicObjects.forEach(dynamicObject -> subElementIds.add(dynamicObject.getLong("id")));
		subElementIds.removeAll(getCheckedItemSubElement());
		return subElementIds;
	}

	/**
	 * Each field change triggers its dependent update; fields without a case do nothing here.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		case "material":
			AcaUtil.ctrlVerAndAuxpty(this.getView());
			break;
		case "subelement":
			// The element is filled in first, then subentryentity is cleared because its item
			// elements belong under the previous sub element, and finally the buttons are
			// re-evaluated for the changed row.
			setElement(e);
			this.getModel().deleteEntryData("subentryentity");
			// The first change-set entry supplies the row, so only that row is handled.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			itemSubelementEnable(rowIndex);
			break;
		case "itemsubelement":
			setItemElement(e);
			break;
		case "price":
			checkAndCal(e);
			break;
		case "org":
			changManuorgStatus();
			break;
		case "wbs":
			// Picking a WBS copies its project to the header, and changing the project clears a
			// WBS that belongs elsewhere.
			setProjectByWbs(e);
			break;
		case "project":
			clearWbs(e);
			break;
		default:

			break;
		}
	}

	/**
	 * Enables the project sub-element buttons only when the row exists and its sub element's type
	 * is "001". An index past the end, such as 0 on an empty entry, disables them.
	 */
	private void itemSubelementEnable(int rowIndex) {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		boolean enable = false;
		if (entryentity.size() > rowIndex) {
			DynamicObject subElement = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
			//子成本要素类型为001时，才能编辑项目子成本要素
			if(subElement != null && "001".equals(subElement.getString("type"))) {
				enable = true;
			}
		}
		this.getView().setEnable(enable, new String[] {"btn_itemadd", "btn_itemdel", "btn_iteminsert"});
	}

	// 分录行点击事件
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on entryentity count, and the model's current row index is used rather than
		// the event's row.
		RowClickEventListener.super.entryRowClick(evt);
		// 事件源为分录
		if (!(evt.getSource() instanceof EntryGrid)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if ("entryentity".equals(entryGrid.getEntryKey())) {
			int index = getModel().getEntryCurrentRowIndex("entryentity");
			itemSubelementEnable(index);
		}
	}

	/**
	 * Clearing the project clears the WBS, and an empty WBS needs no check. Example: a WBS under
	 * project 10 with project 11 chosen has its WBS cleared, while choosing 10 keeps it.
	 */
	private void clearWbs(PropertyChangedArgs e) {
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			this.getModel().setValue("wbs", null);
			return;
		}
		DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
		if (CadEmptyUtils.isEmpty(wbs)) {
			return;
		}
		long projectId = wbs.getLong("project.id");
		if (projectId != newValue.getLong("id")) {
			this.getModel().setValue("wbs", null);
		}
	}

	/**
	 * Clearing the WBS leaves the project as it is.
	 */
	private void setProjectByWbs(PropertyChangedArgs e) {
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			return;
		}
		long projectId = newValue.getLong("project.id");
		this.getModel().setValue("project", projectId);

	}

	/**
	 * The total is recomputed only when the edited row's price is non-null.
	 */
	private void checkAndCal(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object object = this.getView().getModel().getValue("price", rowIndex);
		if (object != null) {
			BigDecimal price = (BigDecimal) object;
			setAmount();
		}
	}

	/**
	 * Sums every row's price into the header amount; for example, rows of 10.50 and 4.50 give
	 * 15.00.
	 */
	private void setAmount() {
		DynamicObjectCollection entryTable = this.getModel().getEntryEntity("entryentity");
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject dynamicObject : entryTable) {
			BigDecimal price = dynamicObject.getBigDecimal("price");
			amount = amount.add(price);
		}
		this.getModel().setValue("amount", amount);
	}

	/**
	 * Copies the element linked to the chosen sub element in cad_elementdetail into the same row.
	 * A cleared sub element or a failed lookup leaves element unchanged.
	 */
	private void setElement(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject subElement = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
		if (subElement == null) {
			return;
		}
		Long subElementId = subElement.getLong("id");

		QFilter qfSubElement = null;
		qfSubElement = new QFilter("subelement", "=", subElementId);

		DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
				new QFilter[] { qfSubElement });
		if (elementDetail != null) {
			this.getView().getModel().setValue("element", elementDetail.getLong("element"), rowIndex);
		}

	}

	/**
	 * Same lookup as setElement, written to itemelement on the sub-entry row at the changed index.
	 */
	private void setItemElement(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject subElement = (DynamicObject) this.getView().getModel().getValue("itemsubelement", rowIndex);
		if (subElement == null) {
			return;
		}
		Long subElementId = subElement.getLong("id");

		QFilter qfSubElement = null;
		qfSubElement = new QFilter("subelement", "=", subElementId);

		DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
				new QFilter[] { qfSubElement });
		if (elementDetail != null) {
			this.getView().getModel().setValue("itemelement", elementDetail.getLong("element"), rowIndex);
		}
	}

	/**
	 * Enables and shows auxpty according to the material's isuseauxpty flag, but marks it
	 * mandatory either way; it needs a material on the model.
	 */
	private void setEnableAuxpty() {
		DynamicObject material = (DynamicObject) this.getModel().getValue("material");
		boolean enable = material.getBoolean("isuseauxpty");
		this.getView().setEnable(enable, new String[] { "auxpty" });
		FlexEdit auxpty = (FlexEdit) this.getControl("auxpty");
		auxpty.setMustInput(true);
		this.getView().setVisible(enable, new String[] { "auxpty" });

	}

	/**
	 * 绑定币别
	 */
	private void bindCurrency() {
		// Fills currency from the cost account's calculation policy, and only when currency is
		// still empty and a cost account is set.
		if (this.getModel().getValue("currency") == null) {
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
			if (costAccount == null) {
				return;
			}
			QFilter qFilter = new QFilter("id", "=", (Object) costAccount.getLong("id"));
			String selectFields = "calpolicy.currency";
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
					selectFields, new QFilter[] { qFilter });
			this.getModel().setValue("currency", dynamicObject.getLong("calpolicy.currency.id"));
		}
	}

	/**
	 * After deleteentry the total is recomputed from the rows that remain.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(opKey, "deleteentry")) {
			setAmount();
		}
	}

	/**
	 * Allows the change only when the current period begins no earlier than the bill's start
	 * period. A later start period shows an error and cancels the click. A missing start period or
	 * current period lets the click pass with no check.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(itemKey, "bar_change")) {
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
			DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
			if(startPeriod == null) {
				return;
			}
			Long currentId = AcaCostAccountHelper
					.getCurrentPeriodByCostAccountId(String.valueOf(costAccount.getLong("id")));
			if (CadEmptyUtils.isEmpty(currentId)) {
				return;
			}
			DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
					new QFilter[] { new QFilter("id", "=", currentId) });

			Date beginDate = startPeriod.getDate("begindate");
			Date currentBeginDate = currentPeriod.getDate("begindate");
			if (currentBeginDate.compareTo(beginDate) < 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("账簿启用期间小于当前单的期间，不允许变更。", "ProductExtraPriceEditPlugin_2", "macc-aca-formplugin", new Object[0]));
				evt.setCancel(true);
			}

		}
	}

	/**
	 * Reached only when beforeItemClick did not cancel the change click.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (StringUtils.equals(key, "bar_change")) {
			productExtraPriceChange();
		}
	}

	/**
	 * Swaps the change button for save, reopens the entry buttons and each row's sub element and
	 * price, and moves the start period to the cost account's current period.
	 */
	private void productExtraPriceChange() {
		this.getView().setVisible(false, new String[] { "bar_change" });
		this.getView().setVisible(true, new String[] { "bar_save" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "btn_entry_add", "btn_entry_insert", "btn_entry_del" });
		DynamicObjectCollection entryTable = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryTable.size(); i++) {
			this.getView().setEnable(Boolean.TRUE, i, new String[] { "subelement", "price" });
		}
		// 变更后的起始期间设为当前期间

		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		Long periodId = AcaCostAccountHelper.getCurrentPeriodByCostAccountId(String.valueOf(costAccount.getLong("id")));
		this.getModel().setValue("startperiod", periodId);
		// The new start period is set without marking the model as changed.
		this.getModel().setDataChanged(false);

	}

	/**
	 * 根据核算组织是否启用多厂区，显示/隐藏 制造组织
	 */
	private void changManuorgStatus() {
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
		// The manufacturing org stays hidden when no accounting org is chosen or multi-factory is
		// not enabled for it.
		if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "manuorg" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "manuorg" });
		}
	}
}
