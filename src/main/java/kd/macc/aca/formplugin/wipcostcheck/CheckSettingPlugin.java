/*
 * Backs a dialog that edits one saved count setting per org. Choosing an org loads that org's
 * saved check type into the form. The OK button writes the form's check type to the org's saved
 * record, or saves the form's own data as a new record when the org has none. It then hands a tip
 * back to the opener and closes.
 */
package kd.macc.aca.formplugin.wipcostcheck;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The check setting of the WIP material count (aca_checksetting): per accounting org, counts by quantity ("1") or
 * by amount ("2"). OK saves the org's setting and returns the tips to the opener.
 */
public class CheckSettingPlugin extends AbstractFormPlugin {

    /**
     * Only btnok gets a click listener, so click below runs for the OK button alone.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Button) this.getControl("btnok")).addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts on counting by quantity until an org with a saved setting is chosen.
        this.getModel().setValue("checktype", "1");
    }

    /** The chosen org's saved setting is shown. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changes to other fields, and an org with no saved setting, leave the check type as it
        // is.
        DynamicObject saved = "org".equals(e.getProperty().getName()) ? this.getSaved() : null;
        if (saved != null) {
            this.getModel().setValue("checktype", saved.getString("checktype"));
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Without an org no setting can be found or saved, so the dialog stays open and shows a
        // tip.
        if (this.getModel().getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CheckSettingPlugin_0",
                    "macc-aca-formplugin"));
            return;
        }
        DynamicObject setting = this.getSaved();
        if (setting == null) {
            // On an org's first save, the form's own entity, which holds the chosen org, becomes
            // the record.
            setting = this.getModel().getDataEntity();
        }
        setting.set("checktype", this.getModel().getValue("checktype"));
        SaveServiceHelper.save(new DynamicObject[]{setting});
        HashMap<String, String> returnData = new HashMap<>();
        returnData.put("tips", ResManager.loadKDString("盘点设置保存成功。", "CheckSettingPlugin_1", "macc-aca-formplugin"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Loads only the checktype field of the org's record, which is all the update in click needs;
     * returns null when no org is chosen or nothing is saved.
     */
    private DynamicObject getSaved() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return org == null ? null : BusinessDataServiceHelper.loadSingle("aca_checksetting", "checktype",
                new QFilter[]{new QFilter("org", "=", org.getPkValue())});
    }
}
