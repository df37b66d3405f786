// Stand-in of the host platform: a form's view; the stand-in's view records each effect as a printed line.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
}
