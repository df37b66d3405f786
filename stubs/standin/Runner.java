// Stand-in of the host platform: the host's start. It plays a user through the forms: it loads the seed world
// (world.sql), reads a script (a file, or standard input), runs each line and prints every effect.
// Commands: sql <statement> | load <file.sql> | user <id> [org] | deny <entity> <permission item> [org] |
// open <formId> [list|form] [pk=<id>] [app=<appId>] [name=value ...] | row <entry|billlistap> <index> |
// click <item|button> | op <operation> | select [<entry>] <index ...> | filter <field>=<value> ... |
// f7 <field> [row] | set <field> <value> [row] | answer Yes|No|OK|Cancel | return <data> | close |
// show [field|entry|filter column|cache.<key>|formstatus ...] | link <entry> <index> |
// voucher delete|submit <entity> <billId ...> | voucher renumber <entity> <billId> <number>
// | import <formId> [app=<appId>] [field=value ...]
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.MessageBoxResult;

public final class Runner {
    private final Deque<FormView> forms = FormView.OPEN;

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        String script = args.length == 0 ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Path.of(args[0]));
        run(script, true);
    }

    /** Runs a script on a new store seeded with world.sql and returns the printed lines. */
    public static String run(String script) {
        return String.join("\n", run(script, false));
    }

    private static List<String> run(String script, boolean echo) {
        List<String> lines = Out.start(echo);
        FormView.OPEN.clear();
        Auth.reset();
        Store.reset();
        try (InputStream world = Runner.class.getClassLoader().getResourceAsStream("world.sql")) {
            Store.script(new String(world.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Runner runner = new Runner();
        for (String line : script.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Out.print("> " + line);
            try {
                runner.exec(line);
            } catch (RuntimeException | IOException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                Out.print("error: " + cause);
            }
        }
        return new ArrayList<>(lines);
    }

    private void exec(String line) throws IOException {
        String[] t = line.split("\\s+");
        String rest = line.substring(t[0].length()).trim();
        switch (t[0]) {
            case "sql":
                sql(rest);
                break;
            case "load":
                Store.script(Files.readString(Path.of(rest)));
                break;
            case "user":
                Auth.user(Long.parseLong(t[1]));
                if (t.length > 2) {
                    Auth.org(Long.parseLong(t[2]));
                }
                break;
            case "deny":
                Auth.deny(t[1], t[2], t.length > 3 ? Long.parseLong(t[3]) : 0L);
                break;
            case "open":
                String kind = "bill";
                Object pk = null;
                String app = "aca";
                Map<String, Object> params = new LinkedHashMap<>();
                for (int i = 2; i < t.length; i++) {
                    if (t[i].equals("list") || t[i].equals("form")) {
                        kind = t[i];
                    } else if (t[i].startsWith("pk=")) {
                        pk = Long.valueOf(t[i].substring(3));
                    } else if (t[i].startsWith("app=")) {
                        app = t[i].substring(4);
                    } else {
                        String value = t[i].substring(t[i].indexOf('=') + 1);
                        params.put(t[i].substring(0, t[i].indexOf('=')),
                                value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
                    }
                }
                FormView.open(t[1], kind, pk, app, params);
                break;
            case "import":
                Map<String, String> fields = new LinkedHashMap<>();
                String appId = "aca";
                for (int i = 2; i < t.length; i++) {
                    if (t[i].startsWith("app=")) {
                        appId = t[i].substring(4);
                    } else {
                        fields.put(t[i].substring(0, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
                    }
                }
                FormView.importBill(t[1], appId, fields);
                break;
            case "filter":
                Map<String, String> values = new LinkedHashMap<>();
                for (int i = 1; i < t.length; i++) {
                    values.put(t[i].substring(0, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
                }
                top().filter(values);
                break;
            case "f7":
                top().f7(t[1], t.length > 2 ? Integer.parseInt(t[2]) : -1);
                break;
            case "set":
                top().getModel().setValue(t[1], t[2].equals("null") ? null : t[2], t.length > 3 ? Integer.parseInt(t[3]) : -1);
                break;
            case "return":
                top().returnDataToParent(rest);
                top().close();
                break;
            case "row":
                top().clickRow(t[1], Integer.parseInt(t[2]));
                break;
            case "click":
                top().click(t[1]);
                break;
            case "link":
                top().clickLink(t[1], Integer.parseInt(t[2]));
                break;
            case "voucher":
                boolean renumber = t[1].equals("renumber");
                List<Object> billIds = new ArrayList<>(List.of(t).subList(3, renumber ? t.length - 1 : t.length));
                Dap.run(t[1], t[2], billIds, renumber ? t[t.length - 1] : null);
                break;
            case "op":
                top().invokeOperation(t[1]);
                break;
            case "select":
                List<Integer> rows = new ArrayList<>();
                boolean grid = t.length > 1 && !Character.isDigit(t[1].charAt(0));
                for (int i = grid ? 2 : 1; i < t.length; i++) {
                    rows.add(Integer.valueOf(t[i]));
                }
                top().select(grid ? t[1] : null, rows);
                break;
            case "answer":
                top().answer(t[1].equals("OK") ? MessageBoxResult.Yes : MessageBoxResult.valueOf(t[1]));
                break;
            case "close":
                top().close();
                break;
            case "show":
                show(t);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + t[0]);
        }
    }

    private FormView top() {
        if (forms.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return forms.peek();
    }

    private static void sql(String statement) {
        if (!statement.toLowerCase().startsWith("select")) {
            Out.print(Store.execute(statement, List.of()) + " rows");
            return;
        }
        Store.Result result = Store.query(statement, List.of());
        Out.print(String.join(" | ", result.labels).toLowerCase());
        for (Object[] row : result.rows) {
            List<String> cells = new ArrayList<>();
            for (Object cell : row) {
                cells.add(Out.text(cell));
            }
            Out.print(String.join(" | ", cells));
        }
    }

    private void show(String[] t) {
        if (t.length == 1 && top().showFilters()) {
            return;
        }
        FormModel model = top().getModel();
        DynamicObject data = model.getDataEntity();
        DynamicObjectType type = data.getDynamicObjectType();
        List<String> keys = t.length > 1 ? List.of(t).subList(1, t.length) : new ArrayList<>(type.getFields().keySet());
        for (String key : keys) {
            CommonFilterColumn column = top().filterColumn(key);
            if (column != null) {
                List<String> items = new ArrayList<>();
                column.getComboItems().forEach(item -> items.add(item.getValue() + " " + item.getCaption()));
                Out.print(key + " items " + items + " default " + column.getDefaultValues());
                continue;
            }
            if (key.equals("formstatus")) {
                Out.print(key + " = " + top().getFormShowParameter().getStatus());
                continue;
            }
            if (key.startsWith("cache.")) {
                Out.print(key + " = " + top().getPageCache().get(key.substring("cache.".length())));
                continue;
            }
            DynamicObjectType entry = type.findEntry(key);
            if (entry == null) {
                Out.print(key + " = " + Out.text(data.get(key)));
                continue;
            }
            DynamicObjectCollection rows = model.getEntryEntity(key);
            Out.print(key + ": " + (rows == null ? 0 : rows.size()) + " rows");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                StringBuilder text = new StringBuilder("  [" + i + "] seq=" + Out.text(rows.get(i).get("seq")));
                for (String field : entry.getFields().keySet()) {
                    text.append(' ').append(field).append('=').append(Out.text(rows.get(i).get(field)));
                }
                Out.print(text.toString());
            }
        }
    }
}
