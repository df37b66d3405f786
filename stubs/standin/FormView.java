// Stand-in of the host platform: the form runtime. It creates the view, the model and the plugins named in the
// form metadata, fires the plugin events in the host's order, runs the standard operations, opens child forms
// and lists, and records every effect on the screen as a printed line.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IListView {
    /** The open forms, the top one first. */
    public static final Deque<FormView> OPEN = new ArrayDeque<>();

    private final Meta.Form meta;
    private final MainEntityType type;
    private final FormShowParameter param;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private FormModel model;
    private AbstractFormPlugin current;
    private ConfirmCallBackListener confirm;
    private IFormPlugin confirmPlugin;
    /** The option of the operation that runs. */
    private OperateOption option;
    private Object returnData;
    private final List<Long> listRows = new ArrayList<>();
    /** The entry row of each list row, when the list shows entry rows (a column on an entry). */
    private final List<Object> listEntryRows = new ArrayList<>();
    private final List<Integer> selection = new ArrayList<>();
    /** The list row last clicked. */
    private int currentListRow;
    /** The columns the list created (its plugins may fix them or take them out). */
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    /** The chosen values of the list's filter columns. */
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    private FormView(Meta.Form meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.type = Meta.entity(meta.entity);
        this.param = param;
        this.parent = parent;
    }

    /** Opens a bill form (on that pk, or new when pk is null), a list form or a dynamic form, from the runner. */
    public static FormView open(String formId, String kind, Object pk, String appId, Map<String, Object> params) {
        FormShowParameter param = kind.equals("list") ? new ListShowParameter() : new BillShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        param.setCustomParams(params);
        if (param instanceof BillShowParameter) {
            ((BillShowParameter) param).setPkId(pk);
        }
        return open(kind, param, null, null);
    }

    private static FormView open(String kind, FormShowParameter param, DynamicObject copy, FormView parent) {
        Meta.Form meta = Meta.form(param.getFormId(), kind);
        if (meta == null && kind.equals("bill")) {
            meta = Meta.form(param.getFormId(), kind = "form");
        }
        if (meta == null) {
            throw new IllegalArgumentException("no " + kind + " form " + param.getFormId());
        }
        FormView view = new FormView(meta, param, parent);
        view.createPlugins();
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = copy != null ? copy : pk == null ? Orm.defaults(new DynamicObject(view.type)) : Orm.load(meta.entity, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + meta.entity + " " + pk);
        }
        OperationStatus opened = param.getStatus();
        if (param instanceof BillShowParameter && opened == null) {
            ((BillShowParameter) param).setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        view.model = new FormModel(view, data);
        Out.print("open " + kind + " " + meta.id + (pk == null ? "" : " pk=" + pk) + (copy == null ? "" : " (copy)"));
        OPEN.push(view);
        EventObject event = new EventObject(view);
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(event));
        view.fire(p -> p.preOpenForm(new PreOpenFormEventArgs(param)));
        Object pkSet = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pkSet != null && !pkSet.equals(pk)) {
            pk = pkSet;
            Out.print("pk=" + pk);
            view.model = new FormModel(view, Orm.load(meta.entity, pk));
            if (opened == null && param.getStatus() == OperationStatus.ADDNEW) {
                ((BillShowParameter) param).setStatus(OperationStatus.EDIT);
            }
        }
        if (param.getCaption() != null) {
            Out.print("caption " + param.getCaption());
        }
        if (pk == null) {
            view.fire(p -> p.afterCreateNewData(event));
        }
        view.fire(p -> p.beforeBindData(event));
        view.fire(p -> p.afterBindData(event));
        view.bindGrids();
        if (kind.equals("list")) {
            meta.columns.forEach(c -> view.listColumns.add(new ListColumn(c)));
            view.fireList(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view.listColumns)));
            view.listColumns.stream().filter(c -> ((ListColumn) c).isFixed()).forEach(c -> Out.print("column fixed " + c));
            for (String field : meta.filters) {
                view.filterColumns.add(new CommonFilterColumn(field));
            }
            view.fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(view.filterColumns)));
            for (FilterColumn column : view.filterColumns) {
                view.filterValues.put(column.getFieldName(), new ArrayList<>(((CommonFilterColumn) column).getDefaultValues()));
            }
            view.refreshList();
        }
        return view;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            AbstractFormPlugin before = current;
            current = plugin;
            try {
                event.accept(plugin);
            } finally {
                current = before;
            }
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Fires an event at one listener only, with that plugin as the current one. */
    private void fireAt(Object listener, Runnable event) {
        fire(p -> {
            if (p == listener) {
                event.run();
            }
        });
    }

    /**
     * Any key gets a control in this stub, even one the form does not have, and the control is
     * built from the entity and form metadata on first use; the platform's getControl gives null
     * for a key that is not on the form.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            if (meta.kind.equals("list") && k.equals("billlistap")) {
                return new BillList(k, this);
            }
            DynamicObjectType entry = type.findEntry(k);
            if (entry != null) {
                return entry.level() == 2 ? new SubEntryGrid(k, this) : new EntryGrid(k, this);
            }
            String control = meta.controls.get(k);
            if ("button".equals(control)) {
                return new Button(k, this);
            }
            if ("filtergrid".equals(control)) {
                return new FilterGrid(k, this);
            }
            Field field = field(k);
            if (field != null) {
                return field.ref() != null ? new BasedataEdit(k, this)
                        : "decimal".equals(field.type()) ? new DecimalEdit(k, this) : new FieldEdit(k, this);
            }
            return new Control(k, this);
        });
    }

    /** The field of that key on the header or any entry. */
    private Field field(String key) {
        return field(type, key);
    }

    private static Field field(DynamicObjectType owner, String key) {
        Field found = owner.getFields().get(key);
        for (DynamicObjectType entry : owner.getEntries().values()) {
            if (found == null) {
                found = field(entry, key);
            }
        }
        return found;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getEntityId() {
        return meta.entity;
    }

    /**
     * Only a line is printed; the platform would send the change to the client, while here no
     * control keeps the visible or enabled state for anything to read back.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        Out.print("visible " + visible + " " + String.join(" ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Out.print("enable " + enable + " " + String.join(" ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Out.print("enable " + enable + " row " + rowIndex + " " + String.join(" ", keys));
    }

    @Override
    public IListModel getListModel() {
        return () -> type;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Out.print("title " + title);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only the success flag and the message are printed; the validation errors the result may
        // carry, which the platform shows to the user, are left out here.
        Out.print("operation result: " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        Out.print("message: " + msg);
        for (String line : detail.split("\n")) {
            Out.print("  " + line);
        }
    }

    /** An operation on bills given by their pks, outside any form (the host's operation service): delete. */
    public static OperationResult execute(String opKey, String entity, Object[] pks) {
        // Only delete is known to this stub, and it deletes each bill with no validation; the
        // platform's operation service runs any operation the entity declares, with its validators
        // and operation plugins.
        if (!opKey.equals("delete")) {
            return new OperationResult(false, "unknown operation " + opKey);
        }
        for (Object pk : pks) {
            Orm.delete(Orm.load(entity, pk));
        }
        return new OperationResult(true, null);
    }

    /** A new row of the entry (with its defaults), at the end or at that index, becomes its current row (and, added
     * by the newentry or insertentry operation, its selected row); the bill plugins hear afterAddRow. */
    int addEntryRow(String entryKey, boolean print, int at) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Orm.defaults(rows.addNew());
        int row = at < 0 ? rows.size() - 1 : at;
        rows.add(row, rows.remove(rows.size() - 1));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        model.setCurrentRow(entryKey, row);
        if (print) {
            ((EntryGrid) getControl(entryKey)).selectRows(new int[]{row});
            Out.print("row added " + entryKey + " " + row);
        }
        AfterAddRowEventArgs added = new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[]{new RowDataEntity(row)});
        fire(p -> {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterAddRow(added);
            }
        });
        return row;
    }

    @Override
    public void updateView(String key) {
        Out.print("update " + key);
        if (meta.kind.equals("list") && key.equals("billlistap")) {
            refreshList();
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        Out.print("update " + key + " row " + rowIndex);
    }

    @Override
    public void showTipNotification(String msg) {
        Out.print("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Out.print("error notification: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Out.print("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        Out.print("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmPlugin = listener.getPlugin() != null ? listener.getPlugin() : current;
        Out.print("confirm [" + listener.getCallBackId() + "] " + msg + " (" + options + ")");
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /** The user's answer to the open confirm. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        IFormPlugin target = confirmPlugin;
        confirm = null;
        fireAt(target, () -> ((AbstractFormPlugin) target).confirmCallBack(event));
    }

    /** Opens a child form: a list (ListShowParameter), a bill, or a dynamic form. */
    @Override
    public void showForm(FormShowParameter child) {
        String kind = "bill";
        StringBuilder line = new StringBuilder("show ");
        if (child instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) child;
            if (list.getBillFormId() != null) {
                list.setFormId(list.getBillFormId());
            }
            kind = "list";
        }
        if (child.getAppId() == null || child.getAppId().isEmpty()) {
            child.setAppId(param.getAppId());
        }
        line.append(child.getFormId()).append(' ').append(child.getOpenStyle().getShowType()).append(" params ")
                .append(child.getCustomParams());
        Out.print(line.toString());
        open(kind, child, null, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the parent's close callback gets the data returned. */
    @Override
    public void close() {
        // Only the parent's close callback runs in this stub; unlike the platform, the closing
        // form's own plugins hear no beforeClosed before it goes.
        OPEN.remove(this);
        Out.print("closed " + meta.id);
        if (parent != null && param.getCloseCallBack() != null) {
            CloseCallBack callBack = param.getCloseCallBack();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (callBack.getPlugin() == null ? p.getClass().getName().equals(callBack.getPluginClassName())
                        : p == callBack.getPlugin()) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    /** A value changed in the model: the plugins' propertyChanged. */
    void propertyChanged(Field field, int row, DynamicObject target, Object old, Object value) {
        if (field == null) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(row, value, old, target)});
        fire(p -> p.propertyChanged(args));
    }

    /** A click on a grid row: it becomes the entry's current row, and the grid's listeners hear of it. In a list,
     * a click on a row is a click on its hyperlink: the list plugins hear of it, then its bill opens. */
    public void clickRow(String entryKey, int row) {
        if (meta.kind.equals("list") && entryKey.equals("billlistap")) {
            currentListRow = row;
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(entryKey), row));
            fireList(p -> p.billListHyperLinkClick(args));
            showBill(listRows.get(row));
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null || row >= rows.size()) {
            throw new IllegalArgumentException(entryKey + " has no row " + row);
        }
        model.setCurrentRow(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(new int[]{row});
        RowClickEvent event = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : grid.rowClickListeners()) {
            fireAt(listener, () -> listener.entryRowClick(event));
        }
    }

    /** A click on a hyperlink cell of a grid row: the row becomes the entry's current row, and the grid's
     * hyperlink listeners hear of it. */
    public void clickLink(String entryKey, int row) {
        model.setCurrentRow(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, row);
        for (HyperLinkClickListener listener : grid.hyperClickListeners()) {
            fireAt(listener, () -> listener.hyperLinkClick(event));
        }
    }

    /** A click on a button (its click listeners) or else on a toolbar item. */
    public void click(String key) {
        Control control = getControl(key);
        if (!(control instanceof Button)) {
            clickItem(key);
            return;
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : ((Button) control).clickListeners()) {
            fireAt(listener, () -> listener.click(event));
        }
    }

    /** A click on a toolbar item: beforeItemClick, the item's operation, then itemClick (also when the operation
     * was cancelled). */
    public void clickItem(String itemKey) {
        String opKey = meta.items.getOrDefault(itemKey, "");
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        if (!opKey.isEmpty()) {
            invokeOperation(opKey);
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, opKey);
        fire(p -> p.itemClick(click));
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation, the host's work unless cancelled, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        FormOperate operate = new FormOperate(opKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Out.print("operation " + opKey + " cancelled");
            return null;
        }
        this.option = option;
        OperationResult result = run(meta.ops.getOrDefault(opKey, opKey));
        Out.print("operation " + opKey + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, opKey, result)));
        return result;
    }

    private OperationResult run(String op) {
        String opType = op.split(" ")[0];
        String argument = op.substring(opType.length()).trim();
        boolean list = meta.kind.equals("list");
        List<DynamicObject> targets = new ArrayList<>();
        if (list) {
            for (ListSelectedRow row : selectedRows()) {
                targets.add(Orm.load(meta.entity, row.getPrimaryKeyValue()));
            }
        } else {
            targets.add(model.getDataEntity());
        }
        String status = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A").get(opType);
        switch (opType) {
            // Save in this stub only fills an empty billno and writes the object; the platform's
            // save also runs the entity's validators and operation plugins, so a bill they would
            // turn down is still saved here.
            case "save":
                for (DynamicObject target : targets) {
                    if (type.getFields().containsKey("billno") && Out.text(target.get("billno")).isEmpty()) {
                        target.set("billno", Orm.newNumber(meta.entity));
                    }
                    Orm.save(target);
                }
                if (param instanceof BillShowParameter) {
                    ((BillShowParameter) param).setStatus(OperationStatus.EDIT);
                }
                break;
            case "new":
                showBill(null);
                break;
            case "copy":
                for (DynamicObject target : targets) {
                    open("bill", billParameter(), Orm.copy(target), this);
                }
                break;
            case "newentry": case "insertentry":
                addEntryRow(argument, true, opType.equals("newentry") ? -1 : model.currentRow(argument));
                break;
            case "deleteentry":
                int row = model.currentRow(argument);
                DynamicObjectCollection rows = model.getEntryEntity(argument);
                if (rows != null && row >= 0 && row < rows.size()) {
                    rows.remove(row);
                    Out.print("row deleted " + argument + " " + row);
                }
                break;
            case "delete":
                targets.forEach(Orm::delete);
                break;
            // billstatus is set here with no check of the bill's current status, which the
            // platform's submit, audit and their reversals do check before they change it.
            case "submit": case "unsubmit": case "audit": case "unaudit":
                for (DynamicObject target : targets) {
                    target.set("billstatus", status);
                    Orm.save(target);
                }
                break;
            case "close":
                close();
                break;
            case "set": case "setvalue":
                String[] fieldValue = argument.split("=", 2);
                for (DynamicObject target : targets) {
                    target.set(fieldValue[0], fieldValue[1]);
                    Orm.save(target);
                }
                break;
            case "refresh": case "donothing":
                break;
            case "generatevoucher":
                return Dap.generate(meta.entity, targets);
            case "require":
                return require(argument, targets);
            case "plugin":
                try {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(argument)
                            .getDeclaredConstructor().newInstance();
                    plugin.setOption(option);
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(targets.toArray(new DynamicObject[0])));
                    if (!plugin.getOperationResult().isSuccess()) {
                        return plugin.getOperationResult();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create operation plugin " + argument, e);
                }
                break;
            default:
                return new OperationResult(false, "unknown operation " + opType);
        }
        if (list && List.of("save", "delete", "submit", "unsubmit", "audit", "unaudit", "refresh").contains(opType)) {
            refreshList();
        } else if (opType.equals("refresh") && model.getDataEntity().getPkValue() != null) {
            model = new FormModel(this, Orm.load(meta.entity, model.getDataEntity().getPkValue()));
            EventObject event = new EventObject(this);
            fire(p -> p.beforeBindData(event));
            fire(p -> p.afterBindData(event));
            bindGrids();
        }
        return new OperationResult(true, null);
    }

    /** The operation "require <field> <value> [<field>=<value>]": it succeeds on the objects whose field has that
     * value (which then get the value set, when one is given, and are saved); each other object gives a validation
     * error. */
    public static OperationResult require(String condition, List<DynamicObject> targets) {
        String[] fieldValue = condition.split(" ");
        ValidateResult errors = new ValidateResult();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject target : targets) {
            if (fieldValue[1].equals(Out.text(target.get(fieldValue[0])))) {
                pks.add(target.getPkValue());
                if (fieldValue.length > 2) {
                    target.set(fieldValue[2].split("=")[0], fieldValue[2].split("=")[1]);
                    Orm.save(target);
                }
            } else {
                errors.getAllErrorInfo().add(new OperateErrorInfo(Out.text(target.get("billno")) + ": " + fieldValue[0]
                        + " is not " + fieldValue[1]));
            }
        }
        OperationResult result = new OperationResult(errors.getAllErrorInfo().isEmpty(), errors.getAllErrorInfo()
                .isEmpty() ? null : errors.getAllErrorInfo().size() + " errors");
        result.getSuccessPkIds().addAll(pks);
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }

    /** Opens the bill of this list (or form) on that pk, or a new one (from a bill, with the bill's custom params);
     * a list's plugins hear beforeShowBill. */
    private void showBill(Object pk) {
        BillShowParameter bill = billParameter();
        bill.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(event));
        if (event.isCancel()) {
            return;
        }
        Out.print("show " + meta.id + " params " + bill.getCustomParams());
        open("bill", bill, null, meta.kind.equals("list") ? this : parent);
    }

    /** The show parameter of a bill of this form: a bill opened from a bill gets that bill's custom params. */
    private BillShowParameter billParameter() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setAppId(param.getAppId());
        if (!meta.kind.equals("list")) {
            bill.setCustomParams(param.getCustomParams());
        }
        return bill;
    }

    /** Selects list rows, or the rows of an entry grid, by their index. */
    public void select(String gridKey, List<Integer> rows) {
        if (gridKey != null) {
            EntryGrid grid = getControl(gridKey);
            grid.selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
            return;
        }
        selection.clear();
        if (rows == null) {
            for (int i = 0; i < listRows.size(); i++) {
                selection.add(i);
            }
            return;
        }
        selection.addAll(rows);
    }

    /** The list row last clicked. */
    public ListSelectedRow currentListRow() {
        return new ListSelectedRow(listRows.get(currentListRow));
    }

    public ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int index : selection) {
            rows.add(new ListSelectedRow(listRows.get(index), listEntryRows.get(index)));
        }
        return rows;
    }

    /** The runner's "filter": a list's filter columns take the values and the search runs; a form's filter grid
     * takes the conditions (field=value, field!=value, field>value, field<value). */
    public void filter(Map<String, String> values) {
        if (!meta.kind.equals("list")) {
            FilterGrid grid = null;
            for (Map.Entry<String, String> control : meta.controls.entrySet()) {
                if (control.getValue().equals("filtergrid")) {
                    grid = getControl(control.getKey());
                }
            }
            List<Object> rows = new ArrayList<>();
            for (Map.Entry<String, String> value : values.entrySet()) {
                String[] fieldOp = value.getKey().split("(?=[!<>]$)");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("compareType", fieldOp.length > 1 ? fieldOp[1].replace("!", "!=") : "=");
                row.put("fieldName", fieldOp[0]);
                row.put("value", value.getValue());
                rows.add(row);
            }
            kd.bos.entity.filter.FilterCondition condition = new kd.bos.entity.filter.FilterCondition();
            condition.setFilterRow(rows);
            grid.SetValue(condition);
            return;
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            filterValues.put(value.getKey(), value.getValue().isEmpty() ? new ArrayList<>()
                    : new ArrayList<>(List.of(value.getValue().split(","))));
        }
        for (Map.Entry<String, List<Object>> value : filterValues.entrySet()) {
            Map<String, List<Object>> column = new HashMap<>();
            column.put("FieldName", new ArrayList<>(List.of(value.getKey())));
            column.put("Value", value.getValue());
            custom.add(column);
        }
        Map<String, List<Map<String, List<Object>>>> all = new HashMap<>();
        all.put("customfilter", custom);
        Map<FilterColumn, List<Object>> defaults = new HashMap<>();
        filterColumns.forEach(c -> defaults.put(c, new ArrayList<>(((CommonFilterColumn) c).getDefaultValues())));
        fireList(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(new SearchClickEvent(all))));
        for (FilterColumn column : filterColumns) {
            List<Object> reset = ((CommonFilterColumn) column).getDefaultValues();
            if (!reset.equals(defaults.get(column)) && !values.containsKey(column.getFieldName())) {
                filterValues.put(column.getFieldName(), new ArrayList<>(reset));
            }
        }
        refreshList();
    }

    /** The runner's "f7": a basedata field's picker (its listeners add filters) or a list filter column's picker;
     * prints the rows it offers (of an entity with an enable field, the enabled ones). */
    public void f7(String key, int row) {
        List<QFilter> filters = new ArrayList<>();
        String fieldName = key.replaceAll("\\.(id|name)$", "");
        Field field = field(fieldName);
        if (meta.kind.equals("list")) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(key);
            fireList(p -> p.filterContainerBeforeF7Select(event));
            filters.addAll(event.getQfilters());
        } else {
            if (row >= 0) {
                DynamicObjectType entry = owner(type, fieldName);
                model.setCurrentRow(entry.getName(), row);
            }
            ListShowParameter picker = new ListShowParameter();
            picker.setBillFormId(field.ref());
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(fieldName), field, picker, row);
            for (BeforeF7SelectListener listener : ((BasedataEdit) getControl(fieldName)).beforeF7SelectListeners()) {
                if (listener instanceof IFormPlugin) {
                    fireAt(listener, () -> listener.beforeF7Select(event));
                } else {
                    listener.beforeF7Select(event);
                }
            }
            if (event.isCancel()) {
                Out.print("f7 " + key + " cancelled");
                return;
            }
            filters.addAll(picker.getListFilterParameter().getQFilters());
            filters.add(picker.getListFilterParameter().getFilter());
        }
        MainEntityType ref = Meta.entity(field.ref());
        if (ref.getFields().containsKey("enable")) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        List<String> columns = new ArrayList<>(List.of("id"));
        for (String name : new String[]{"number", "billno", "name"}) {
            if (ref.getFields().containsKey(name)) {
                columns.add(name);
            }
        }
        Sql sql = Sql.select(ref.getName(), String.join(",", columns), filters.toArray(new QFilter[0]), "id");
        Store.Result result = Store.query(sql.sql, sql.params);
        Out.print("f7 " + ref.getName() + ": " + result.rows.size() + " rows");
        for (Object[] values : result.rows) {
            StringBuilder line = new StringBuilder(" ");
            for (int i = 0; i < values.length; i++) {
                line.append(' ').append(columns.get(i)).append('=').append(Out.text(values[i]));
            }
            Out.print(line.toString());
        }
    }

    /** The list's filter column of that field name, or null. */
    public CommonFilterColumn filterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    private static DynamicObjectType owner(DynamicObjectType type, String key) {
        if (type.getFields().containsKey(key)) {
            return type;
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            DynamicObjectType found = owner(entry, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Queries the list's rows again (filter columns, then setFilter, which sees them among its filters, the list's
     * open filters) and prints them; the selection is cleared. */
    public void refreshList() {
        listRows.clear();
        listEntryRows.clear();
        selection.clear();
        SetFilterEvent event = new SetFilterEvent();
        for (Map.Entry<String, List<Object>> value : filterValues.entrySet()) {
            Field field = type.getFields().get(value.getKey().replaceAll("\\.(id|name)$", ""));
            if (!value.getValue().isEmpty() && field != null) {
                List<Object> ids = new ArrayList<>();
                value.getValue().stream().filter(v -> !v.toString().isEmpty())
                        .forEach(v -> ids.add(field.isBasedata() ? DynamicObject.toLong(v) : v.toString()));
                if (!ids.isEmpty()) {
                    event.getQFilters().add(new QFilter(value.getKey().replaceAll("\\.name$", ".id"), "in", ids));
                }
            }
        }
        fireList(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        if (param instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) param;
            filters.addAll(list.getListFilterParameter().getQFilters());
            filters.add(list.getListFilterParameter().getFilter());
            if (list.getLinkQueryPkIdCollection() != null) {
                filters.add(new QFilter("id", "in", list.getLinkQueryPkIdCollection()));
            }
        }
        List<String> keys = new ArrayList<>();
        listColumns.forEach(c -> keys.add(c.toString()));
        String entry = null;
        for (String column : keys) {
            entry = type.findEntry(column.split("\\.")[0]) != null ? column.split("\\.")[0] : entry;
        }
        String columns = (entry == null ? "" : entry + ".id AS entryid,") + String.join(",", keys);
        String order = event.getOrderBy() == null || event.getOrderBy().isEmpty() ? "id" : event.getOrderBy();
        Sql sql = Sql.select(meta.entity, "id" + (columns.isEmpty() ? "" : "," + columns),
                filters.toArray(new QFilter[0]), order);
        Store.Result result = Store.query(sql.sql, sql.params);
        List<String> lines = new ArrayList<>();
        for (Object[] row : result.rows) {
            long id = ((Number) row[0]).longValue();
            if (entry == null && listRows.contains(id)) {
                continue;
            }
            listEntryRows.add(entry == null ? null : row[1]);
            StringBuilder line = new StringBuilder("  [" + listRows.size() + "] id=" + id);
            for (int i = 1; i < row.length; i++) {
                line.append(' ').append(result.labels[i]).append('=').append(Out.text(row[i]));
            }
            listRows.add(id);
            lines.add(line.toString());
        }
        Out.print("list " + meta.entity + ": " + listRows.size() + " rows");
        lines.forEach(Out::print);
    }

    private void createPlugins() {
        for (String plugin : meta.plugins) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
                instance.setView(this);
                plugins.add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + plugin, e);
            }
        }
    }

    /** The entry grids bind their rows: their data-bind listeners hear of it, from row 0. */
    private void bindGrids() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                EntryGridBindDataEvent event = new EntryGridBindDataEvent(control, 0);
                for (EntryGridBindDataListener listener : ((EntryGrid) control).bindDataListeners()) {
                    fireAt(listener, () -> listener.entryGridBindData(event));
                }
            }
        }
    }

    /** The host's import of one bill, from the runner: a new bill of the form takes the values (no events), the
     * bill plugins hear afterImportData; a cancel keeps the bill out (its messages are printed), else it is saved. */
    public static void importBill(String formId, String appId, Map<String, String> values) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setAppId(appId);
        param.setStatus(OperationStatus.ADDNEW);
        FormView view = new FormView(Meta.form(formId, "bill"), param, null);
        view.createPlugins();
        view.model = new FormModel(view, Orm.defaults(new DynamicObject(view.type)));
        view.model.beginInit();
        values.forEach((key, value) -> view.model.setValue(key, value));
        view.model.endInit();
        ImportDataEventArgs event = new ImportDataEventArgs();
        view.fire(p -> {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterImportData(event);
            }
        });
        if (event.isCancel()) {
            Out.print("import " + formId + " cancelled: " + String.join(" ", event.getCancelMessages()));
            return;
        }
        DynamicObject bill = view.model.getDataEntity();
        if (view.type.getFields().containsKey("billno") && Out.text(bill.get("billno")).isEmpty()) {
            bill.set("billno", Orm.newNumber(view.meta.entity));
        }
        Orm.save(bill);
        Out.print("imported " + formId + " id=" + bill.getPkValue() + " " + Out.text(bill.get("billno")));
    }

    /** The runner's "show" on a list: each filter column with its chosen values and combo items; false for a form. */
    public boolean showFilters() {
        if (!meta.kind.equals("list")) {
            return false;
        }
        for (FilterColumn column : filterColumns) {
            StringBuilder line = new StringBuilder("filter " + column.getFieldName() + " = "
                    + filterValues.get(column.getFieldName()));
            for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                line.append(" | ").append(item.getValue()).append(' ').append(item.getCaption());
            }
            Out.print(line.toString());
        }
        return true;
    }
}
