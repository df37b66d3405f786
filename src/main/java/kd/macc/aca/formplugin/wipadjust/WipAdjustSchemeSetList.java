/*
 * A list plugin built on the org and cost account base list plugin; after the base filter
 * container setup, it removes the source custom parameter from the show parameters.
 */
package kd.macc.aca.formplugin.wipadjust;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.macc.aca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class WipAdjustSchemeSetList extends BaseOrgAndCostAccountListPlugin {
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 移除自定义参数 source
		this.getView().getFormShowParameter().getCustomParams().remove("source");
	}
}
