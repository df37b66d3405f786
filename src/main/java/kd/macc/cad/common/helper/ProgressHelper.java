package kd.macc.cad.common.helper;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Long tasks behind a progress dialog (cad_progress): the dialog runs the task, shows how far it got, and closes,
 * which hands the caller's close callback on.
 */
public class ProgressHelper {
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<String, Runnable> TASKS = new ConcurrentHashMap<>();

    /** Opens the progress dialog titled caption, which runs the task; its closing reaches callBack. */
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        PROGRESS.put(progressId, new ProgressParamDto());
        TASKS.put(progressId, task);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cad_progress");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("progressId", progressId);
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }

    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        ProgressParamDto dto = PROGRESS.get(progressId);
        if (dto != null) {
            dto.setOpContent(opContent);
            dto.setComplete(complete);
            dto.setTotal(total);
            dto.setUnit(unit);
        }
    }

    public static void showError(String progressId, String message) {
        setProgress(progressId, message, 0, 0, "");
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        return PROGRESS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto dto) {
        PROGRESS.put(progressId, dto);
    }

    /** The plugin of the progress dialog: runs its task and closes. */
    public static class ProgressFormPlugin extends AbstractFormPlugin {
        @Override
        public void afterBindData(EventObject e) {
            super.afterBindData(e);
            String progressId = getView().getFormShowParameter().getCustomParam("progressId");
            Runnable task = TASKS.remove(progressId);
            if (task != null) {
                task.run();
            }
            PROGRESS.remove(progressId);
            getView().close();
        }
    }
}
