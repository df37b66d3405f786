// Stand-in of the host platform: the base of bill form plugins, with the bill's own events.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
