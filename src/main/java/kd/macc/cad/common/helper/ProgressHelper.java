/*
 * Keeps the state of each progress id in three static concurrent maps shared by all callers in the
 * JVM: the task to run, its progress record and any error message. excute registers the task and
 * opens the modal cad_progress form. That form's plugin then calls takeTask and takeEnd, which
 * remove the entries, so each id is served once. While running, the task reports through
 * setProgress or showError.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Background tasks with a progress dialog (the form cad_progress): the dialog runs the task, shows how it ended and
 * closes, so that the opener's close callback follows. The progress of each task is kept by its progress id.
 */
public class ProgressHelper {
    private static final Map<String, Runnable> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<String, String> ERRORS = new ConcurrentHashMap<>();

    /** Opens the progress dialog titled caption, which runs the task; its closing goes to the callback. */
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        TASKS.put(progressId, task);
        // A fresh record replaces any record left from an earlier run under the same id, so an old
        // finished total cannot mark this run done.
        PROGRESS.put(progressId, new ProgressParamDto());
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
        // Creates a record when none exists, so progress can be reported under an id that excute
        // never registered.
        ProgressParamDto dto = PROGRESS.computeIfAbsent(progressId, id -> new ProgressParamDto());
        dto.setOpContent(opContent);
        dto.setComplete(complete);
        dto.setTotal(total);
        dto.setUnit(unit);
    }

    /** The task failed with that message. */
    public static void showError(String progressId, String message) {
        // A null message is stored as "" because a ConcurrentHashMap cannot hold null values, and
        // the presence of an entry is what marks the task failed.
        ERRORS.put(progressId, message == null ? "" : message);
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        return PROGRESS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto dto) {
        PROGRESS.put(progressId, dto);
    }

    static Runnable takeTask(String progressId) {
        return TASKS.remove(progressId);
    }

    /** How the task ended: {"error", message} or {"done", what it did}; null when it did not get to the end. */
    static String[] takeEnd(String progressId) {
        // Both maps are emptied for the id before deciding, so the end can be read only once.
        ProgressParamDto dto = PROGRESS.remove(progressId);
        String error = ERRORS.remove(progressId);
        if (error != null) {
            return new String[]{"error", error};
        }
        // Done needs a positive total that complete has reached. For example, 5 of 5 gives done,
        // while 4 of 5 or a total of 0 gives null and no notification.
        return dto != null && dto.getTotal() > 0 && dto.getComplete() >= dto.getTotal()
                ? new String[]{"done", dto.getOpContent()} : null;
    }
}
