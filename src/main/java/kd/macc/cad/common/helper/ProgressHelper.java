package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Background tasks with a progress dialog (the form cad_progress): the dialog runs the task, shows how it ended and
 * closes, so that the opener's close callback follows. The progress of each task is kept by its progress id.
 */
public class ProgressHelper {
    private static final Map<String, Runnable> TASKS = new ConcurrentHashMap<>();
    /** progress id to {"error" or "done", message}. */
    private static final Map<String, String[]> ENDS = new ConcurrentHashMap<>();

    /** Opens the progress dialog titled caption, which runs the task; its closing goes to the callback. */
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        TASKS.put(progressId, task);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cad_progress");
        param.setCaption(caption);
        param.setCustomParam("progressId", progressId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }

    /** The task has done complete of total units; with all done, opContent is how it ended. */
    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        if (complete >= total) {
            ENDS.put(progressId, new String[]{"done", opContent});
        }
    }

    /** The task failed with that message. */
    public static void showError(String progressId, String message) {
        ENDS.put(progressId, new String[]{"error", message});
    }

    static Runnable takeTask(String progressId) {
        return TASKS.remove(progressId);
    }

    static String[] takeEnd(String progressId) {
        return ENDS.remove(progressId);
    }
}
