// Stand-in of the host platform: the form runtime. It creates the view, the model and the plugins named in the
// form metadata, fires the plugin events in the host's order, runs the standard operations, and records every
// effect on the screen as a printed line.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    /** The open forms, the top one first. */
    public static final Deque<FormView> OPEN = new ArrayDeque<>();

    private final Meta.Form meta;
    private final MainEntityType type;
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
    private final List<Long> listRows = new ArrayList<>();
    private final List<Integer> selection = new ArrayList<>();

    private FormView(Meta.Form meta) {
        this.meta = meta;
        this.type = Meta.entity(meta.entity);
    }

    /** Opens a bill form (on that pk, or new when pk is null) or a list form, firing the open events. */
    public static FormView open(String formId, String kind, Object pk) {
        return open(formId, kind, pk, null);
    }

    private static FormView open(String formId, String kind, Object pk, DynamicObject copy) {
        Meta.Form meta = Meta.form(formId, kind);
        if (meta == null) {
            throw new IllegalArgumentException("no " + kind + " form " + formId);
        }
        FormView view = new FormView(meta);
        for (String plugin : meta.plugins) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
                instance.setView(view);
                view.plugins.add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + plugin, e);
            }
        }
        Out.print("open " + kind + " " + formId + (pk == null ? "" : " pk=" + pk) + (copy == null ? "" : " (copy)"));
        EventObject event = new EventObject(view);
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(event));
        DynamicObject data = copy != null ? copy : pk == null ? new DynamicObject(view.type) : Orm.load(meta.entity, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + meta.entity + " " + pk);
        }
        view.model = new FormModel(data);
        if (pk == null && !kind.equals("list")) {
            view.fire(p -> p.afterCreateNewData(event));
        }
        view.fire(p -> p.beforeBindData(event));
        view.fire(p -> p.afterBindData(event));
        if (kind.equals("list")) {
            view.refreshList();
        }
        OPEN.push(view);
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
            return new Control(k, this);
        });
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
    public void setVisible(Boolean visible, String... keys) {
        Out.print("visible " + visible + " " + String.join(" ", keys));
    }

    @Override
    public void updateView(String key) {
        Out.print("update " + key);
    }

    @Override
    public void showTipNotification(String msg) {
        Out.print("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Out.print("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmPlugin = listener.getPlugin() != null ? listener.getPlugin() : current;
        Out.print("confirm [" + listener.getCallBackId() + "] " + msg + " (" + options + ")");
    }

    /** The user's answer to the open confirm. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result);
        IFormPlugin target = confirmPlugin;
        confirm = null;
        fire(p -> {
            if (p == target) {
                p.confirmCallBack(event);
            }
        });
    }

    /** A click on a grid row: it becomes the entry's current row, and the grid's listeners hear of it. */
    public void clickRow(String entryKey, int row) {
        model.setCurrentRow(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        RowClickEvent event = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : grid.rowClickListeners()) {
            fire(p -> {
                if (p == listener) {
                    listener.entryRowClick(event);
                }
            });
        }
    }

    /** A click on a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public void clickItem(String itemKey) {
        String opKey = meta.items.getOrDefault(itemKey, "");
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, opKey);
        fire(p -> p.itemClick(click));
        if (!opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    /** Runs an operation: beforeDoOperation, the host's work unless cancelled, afterDoOperation. */
    public OperationResult invokeOperation(String opKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Out.print("operation " + opKey + " cancelled");
            return null;
        }
        OperationResult result = run(meta.ops.getOrDefault(opKey, opKey));
        Out.print("operation " + opKey + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, opKey, result)));
        return result;
    }

    private OperationResult run(String op) {
        String opType = op.split(" ")[0];
        String entryKey = op.substring(opType.length()).trim();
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
            case "save":
                for (DynamicObject target : targets) {
                    if (type.getFields().containsKey("billno") && Out.text(target.get("billno")).isEmpty()) {
                        target.set("billno", Orm.newNumber(meta.entity));
                    }
                    Orm.save(target);
                }
                break;
            case "new":
                open(meta.id, "bill", null, null);
                break;
            case "copy":
                for (DynamicObject target : targets) {
                    open(meta.id, "bill", null, Orm.copy(target));
                }
                break;
            case "newentry":
                DynamicObjectCollection rows = model.getEntryEntity(entryKey);
                rows.addNew().set("seq", rows.size());
                model.setCurrentRow(entryKey, rows.size() - 1);
                Out.print("row added " + entryKey + " " + (rows.size() - 1));
                break;
            case "deleteentry":
                int row = model.currentRow(entryKey);
                model.getEntryEntity(entryKey).remove(row);
                Out.print("row deleted " + entryKey + " " + row);
                break;
            case "delete":
                targets.forEach(Orm::delete);
                break;
            case "submit": case "unsubmit": case "audit": case "unaudit":
                for (DynamicObject target : targets) {
                    target.set("billstatus", status);
                    Orm.save(target);
                }
                break;
            case "close":
                OPEN.remove(this);
                Out.print("closed");
                break;
            case "refresh": case "donothing":
                break;
            default:
                return new OperationResult(false, "unknown operation " + opType);
        }
        if (list && List.of("save", "delete", "submit", "unsubmit", "audit", "unaudit", "refresh").contains(opType)) {
            refreshList();
        } else if (opType.equals("refresh")) {
            model = new FormModel(Orm.load(meta.entity, model.getDataEntity().getPkValue()));
        }
        return new OperationResult(true, null);
    }

    /** Selects list rows by their index in the list. */
    public void select(List<Integer> rows) {
        selection.clear();
        selection.addAll(rows);
    }

    public ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int index : selection) {
            rows.add(new ListSelectedRow(listRows.get(index)));
        }
        return rows;
    }

    /** Queries the list's rows again and prints them; the selection is cleared. */
    public void refreshList() {
        listRows.clear();
        selection.clear();
        String columns = String.join(",", meta.columns);
        Sql sql = Sql.select(meta.entity, "id" + (columns.isEmpty() ? "" : "," + columns), new QFilter[0], "id");
        Store.Result result = Store.query(sql.sql, sql.params);
        Out.print("list " + meta.entity + ": " + result.rows.size() + " rows");
        for (Object[] row : result.rows) {
            StringBuilder line = new StringBuilder("  [" + listRows.size() + "] id=" + row[0]);
            for (int i = 1; i < row.length; i++) {
                line.append(' ').append(result.labels[i]).append('=').append(Out.text(row[i]));
            }
            listRows.add(((Number) row[0]).longValue());
            Out.print(line.toString());
        }
    }
}
