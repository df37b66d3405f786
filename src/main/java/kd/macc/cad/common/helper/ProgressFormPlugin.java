/*
 * Runs inside the dialog that ProgressHelper.excute opens. After binding, it runs the task
 * registered under its progressId, shows the end as a notification and closes.
 */
package kd.macc.cad.common.helper;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The progress dialog (cad_progress): runs the task of its progress id, shows how it ended and closes.
 */
public class ProgressFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String progressId = getView().getFormShowParameter().getCustomParam("progressId");
        Runnable task = ProgressHelper.takeTask(progressId);
        // takeTask removes the entry, so a second bind finds null and does not run the task again.
        if (task != null) {
            task.run();
        }
        String[] end = ProgressHelper.takeEnd(progressId);
        if (end != null && "error".equals(end[0])) {
            getView().showErrorNotification(end[1]);
        } else if (end != null) {
            getView().showSuccessNotification(end[1]);
        }
        getView().close();
    }
}
