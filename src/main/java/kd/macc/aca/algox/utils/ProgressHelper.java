/*
 * Thin delegation to the cost apps' progress helper, so both helpers share one progress state per
 * progress id.
 */
package kd.macc.aca.algox.utils;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

/**
 * Background tasks of the cost calculation with a progress dialog; the progress is kept with that of the cost
 * apps (kd.macc.cad.common.helper.ProgressHelper), so either helper may report on a task.
 */
public class ProgressHelper {

    /** Runs the task in the progress dialog titled caption; its closing goes to the callback. */
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        // The task runs inside the dialog that the cost apps' helper opens, and its closing goes
        // to the given callback.
        kd.macc.cad.common.helper.ProgressHelper.excute(view, progressId, caption, task, callBack);
    }

    /** The task ended well with that message. */
    public static void showSuccess(String progressId, String message, int third) {
        // Success is shown by setting the progress to 100 of 100 with the message.
        kd.macc.cad.common.helper.ProgressHelper.setProgress(progressId, message, 100, 100, "%");
    }

    /** The task failed with that message. */
    public static void showError(String progressId, String message) {
        kd.macc.cad.common.helper.ProgressHelper.showError(progressId, message);
    }
}
