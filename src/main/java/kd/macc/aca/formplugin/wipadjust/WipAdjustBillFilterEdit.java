/*
 * Backs the modal scope filter form opened by the batch-add screen: a filter grid bound to cost
 * objects, pre-filled with the current user's saved condition. On confirm, the condition is
 * serialized to JSON and saved through WipAdjustFilterSaveHelper, then returned as the close
 * result. Cancel closes without returning data. The pair of current user id and adjustType
 * parameter is the key for both loading and saving, so conditions saved under one adjust type are
 * not loaded under another.
 */
package kd.macc.aca.formplugin.wipadjust;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.aca.common.helper.WipAdjustFilterSaveHelper;

/**
 * 范围过滤界面插件 aca_wipadjustbillfilter
 *
 * 由批量新增界面的【范围过滤】打开，预加载上次保存的过滤条件，
 * 确定时将过滤条件返回给主界面并保存用户当前配置
 */
public class WipAdjustBillFilterEdit extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(WipAdjustBillFilterEdit.class);

    /** 列表过滤控件 key */
    private static final String KEY_FILTER_GRID = "filtergridap";
    /** 【确定】按钮 key */
    private static final String KEY_BTN_OK = "btnok";
    /** 【取消】按钮 key */
    private static final String KEY_BTN_CANCEL = "btncancel";
    /** 父窗口传递的调整类型参数 key */
    private static final String PARAM_ADJUST_TYPE = "adjustType";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons need click listeners, otherwise click never sees them.
        super.registerListener(e);

        Button btnOk = (Button) this.getView().getControl(KEY_BTN_OK);
        btnOk.addClickListener(this);

        Button btnCancel = (Button) this.getView().getControl(KEY_BTN_CANCEL);
        btnCancel.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 1. 设置过滤控件绑定的实体为 cad_costobject
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTER_GRID);
        // The grid's entity is set and refreshed before the saved condition is applied, because
        // the condition refers to cad_costobject fields.
        filterGrid.setEntityNumber("cad_costobject");
        this.getView().updateView(KEY_FILTER_GRID);

        // 2. 预加载当前登录用户上次保存过的过滤条件
        loadSavedFilterConfig();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_BTN_OK.equals(key)) {
            // 【确定】：获取过滤条件 JSON，持久化保存后返回给父表单
            FilterCondition filterCondition = getFilterCondition();
            String filterJson = null;
            if (filterCondition != null) {
                filterJson = SerializationUtils.toJsonString(filterCondition);
            }
            // Saving comes before returning; a failed save is only logged, and the condition is
            // still returned to the parent.
            saveFilterConfig(filterJson);
            this.getView().returnDataToParent(filterJson);
            this.getView().close();

        } else if (KEY_BTN_CANCEL.equals(key)) {
            // 【取消】：直接关闭表单
            this.getView().close();
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 加载当前登录用户上次保存的过滤条件
     */
    private void loadSavedFilterConfig() {
        // Any failure is logged and the grid keeps no preset condition, so a bad saved config does
        // not stop the form from opening.
        try {
            Long userId = UserServiceHelper.getCurrentUserId();
            String adjustType = getAdjustType();

            // 加载已保存的过滤条件
            FilterCondition savedCondition = WipAdjustFilterSaveHelper.loadFilterCondition(userId, adjustType);
            if (savedCondition == null) {
                // 无历史过滤条件配置
                return;
            }

            // 设置到过滤控件回显（SetValue 直接接收 FilterCondition 对象）
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTER_GRID);
            filterGrid.SetValue(savedCondition);
            this.getView().updateView(KEY_FILTER_GRID);

        } catch (Exception e) {
            // 加载失败不影响表单正常使用
            logger.error("范围过滤：加载已保存的过滤配置异常", e);
        }
    }

    /**
     * 保存当前用户的过滤条件
     *
     * @param filterJson 过滤条件 JSON 字符串，可为 null
     */
    private void saveFilterConfig(String filterJson) {
        try {
            Long userId = UserServiceHelper.getCurrentUserId();
            String adjustType = getAdjustType();
            WipAdjustFilterSaveHelper.saveFilterConfig(userId, adjustType, filterJson);

        } catch (Exception e) {
            logger.error("范围过滤：保存过滤配置异常", e);
        }
    }

    /**
     * 获取父窗口传递的调整类型参数
     *
     * @return 调整单类型
     */
    private String getAdjustType() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A missing show parameter gives a null adjust type, which is still used as part of the
        // load and save key.
        if (fsp == null) {
            return null;
        }
        return (String) fsp.getCustomParam(PARAM_ADJUST_TYPE);
    }

    /**
     * 获取过滤控件的过滤条件对象
     *
     * @return FilterCondition，获取失败时返回 null
     */
    private FilterCondition getFilterCondition() {
        // Any exception while reading the grid state is logged and turned into null.
        try {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTER_GRID);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            return filterGridState.getFilterCondition();

        } catch (Exception ex) {
            logger.error("范围过滤：获取过滤条件异常", ex);
            return null;
        }
    }
}
