/*
 * Stores a cost object filter as JSON in the filter_tag field and shows it in the filtertb grid.
 * Before binding, the grid is bound to cad_costobject and filled from filter_tag. Before the save
 * operation, the grid's current condition is serialized back into filter_tag. The org selector
 * only offers orgs returned by OrgHelper for aca_wipadjustbill in the current app. New records
 * take org and cost account from the show parameters.
 */
package kd.macc.aca.formplugin.wipadjust;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;

public class WipAdjustSchemeSetEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit org = (BasedataEdit)this.getControl("org");
		// Registers this plugin so beforeF7Select runs before the org selector list opens.
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		// Filters added to this list restrict the rows shown in the selector.
		List<QFilter> filters = param.getListFilterParameter().getQFilters();
		
		switch (name) {
		case "org": 
			// Org ids returned for aca_wipadjustbill and the current view's app number; only these
			// are offered.
			List<Long> hasPermOrgIds = OrgHelper.getCurrAccountOrg("aca_wipadjustbill", AppIdHelper.getCurAppNum(this.getView()));
			QFilter filter = new QFilter("id","in",hasPermOrgIds);
			filters.add(filter);
		default:
			break;
		}
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();

        // Only the save operation is intercepted; other operations pass through unchanged.
        switch (key) {
            case "save":
                this.beforeSave(e);
                break;
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs e) {
        IDataModel model = this.getModel();
        FilterGrid grid = (FilterGrid)this.getControl("filtertb");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        // Written to the model before save runs, so the saved record carries the grid's current
        // condition.
        String jsonStr = SerializationUtils.toJsonString(condition);
        model.setValue("filter_tag", jsonStr);
    }

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        // Runs on every bind, so both new and existing records get the grid set up.
        this.initFilterTb();
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The org is read from the orgId parameter, not org. Missing parameters leave the fields
        // unset.
        Object org = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object costaccount = this.getView().getFormShowParameter().getCustomParam("costaccount");

        if (org != null) {
            this.getModel().setValue("org" ,org);
        }
        if (costaccount != null) {
            this.getModel().setValue("costaccount" ,costaccount);
        }

    }

    private void initFilterTb() {
        // The entity must be set before the value, so the stored condition applies to
        // cad_costobject fields.
        this.setCols4FilterGrid();
        this.bindFilterGrid();
    }

    private void bindFilterGrid() {
        String filter = this.getModel().getDataEntity().getString("filter_tag");
        // A blank filter_tag, as on a new record, leaves the grid empty.
        if (!StringUtils.isBlank(filter)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid reserveFilter = (FilterGrid)this.getControl("filtertb");
            reserveFilter.SetValue(condition);
        }
    }

    private void setCols4FilterGrid() {
        String controlName = "filtertb";
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_costobject");
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(controlName);
        filterGrid.setEntityNumber(entityType.getName());
        this.getView().updateView(controlName);
    }
}
