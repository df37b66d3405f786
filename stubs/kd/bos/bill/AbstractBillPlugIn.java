// Stand-in of the host platform: the base of bill form plugins.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterAddRow(AfterAddRowEventArgs e) {
    }
}
