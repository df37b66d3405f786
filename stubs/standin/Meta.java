// Stand-in of the host platform: reads the metadata files (bos.meta of the platform, aca.meta of the program)
// into entity types and form descriptions.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Meta {
    /** A form: its kind (bill, list or form), its entity, its plugins, toolbar items and operations. */
    public static final class Form {
        public final String id;
        public final String kind;
        public final String entity;
        public final List<String> plugins = new ArrayList<>();
        /** item key to operation key ("" when the item runs none). */
        public final Map<String, String> items = new LinkedHashMap<>();
        /** operation key to operation type (and, for newentry, insertentry and deleteentry, the entry key; for setvalue,
         * field=value set on the bills; for require, field value and the field=value set on the bills that have it;
         * for plugin, the operation plugin's class). */
        public final Map<String, String> ops = new LinkedHashMap<>();
        /** the property paths a list shows beside the id. */
        public final List<String> columns = new ArrayList<>();
        /** the fields of a list's filter container. */
        public final List<String> filters = new ArrayList<>();
        /** control key to control type (button, filtergrid). */
        public final Map<String, String> controls = new LinkedHashMap<>();

        Form(String id, String kind, String entity) {
            this.id = id;
            this.kind = kind;
            this.entity = entity;
        }
    }

    private static final Map<String, MainEntityType> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, Form> FORMS = new LinkedHashMap<>();
    /** entity to the class of its voucher write-back. */
    private static final Map<String, String> WRITEBACKS = new LinkedHashMap<>();

    static {
        read("bos.meta");
        read("aca.meta");
    }

    private Meta() {
    }

    public static Map<String, MainEntityType> entities() {
        return ENTITIES;
    }

    public static MainEntityType entity(String name) {
        MainEntityType type = ENTITIES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + name);
        }
        return type;
    }

    /** The form of that id and kind (bill, list or form). */
    public static Form form(String id, String kind) {
        return FORMS.get(id + "/" + kind);
    }

    /** The class of the voucher write-back registered for the entity ("writeback <entity> <class>"), or null. */
    public static String writeBack(String entity) {
        return WRITEBACKS.get(entity);
    }

    private static void read(String resource) {
        InputStream in = Meta.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("missing metadata " + resource);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Deque<DynamicObjectType> types = new ArrayDeque<>();
            Form form = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                int depth = (line.length() - line.stripLeading().length()) / 2;
                String[] t = text.split("\\s+");
                if (depth == 0 && t[0].equals("entity")) {
                    MainEntityType type = new MainEntityType(t[1], t[2]);
                    ENTITIES.put(t[1], type);
                    types.clear();
                    types.push(type);
                    form = null;
                } else if (depth == 0 && t[0].equals("form")) {
                    form = new Form(t[1], t[2], t[3]);
                    for (int i = 4; i < t.length; i++) {
                        form.plugins.add(t[i]);
                    }
                    FORMS.put(t[1] + "/" + t[2], form);
                    types.clear();
                } else if (depth == 0 && t[0].equals("writeback")) {
                    WRITEBACKS.put(t[1], t[2]);
                    form = null;
                    types.clear();
                } else if (form != null && t[0].equals("item")) {
                    form.items.put(t[1], t.length > 2 ? t[2].substring("op=".length()) : "");
                } else if (form != null && t[0].equals("columns")) {
                    form.columns.addAll(List.of(t).subList(1, t.length));
                } else if (form != null && t[0].equals("filters")) {
                    form.filters.addAll(List.of(t).subList(1, t.length));
                } else if (form != null && t[0].equals("control")) {
                    form.controls.put(t[1], t[2]);
                } else if (form != null && t[0].equals("op")) {
                    form.ops.put(t[1], String.join(" ", List.of(t).subList(2, t.length)));
                } else {
                    while (types.size() > depth) {
                        types.pop();
                    }
                    DynamicObjectType owner = types.peek();
                    if (text.startsWith("[")) {
                        String[] entryTokens = text.substring(1, text.length() - 1).trim().split("\\s+");
                        EntityType entry = new EntityType(entryTokens[0], entryTokens[1], owner);
                        owner.getEntries().put(entryTokens[0], entry);
                        types.push(entry);
                    } else {
                        boolean withDefault = t[t.length - 1].startsWith("default=");
                        Field field = t[1].equals("basedata") ? new BasedataProp(t[0], t[2])
                                : new Field(t[0], t[1], t.length > 2 && !withDefault ? t[2] : null);
                        field.setDefaultValue(withDefault ? t[t.length - 1].substring("default=".length()) : null);
                        owner.getFields().put(t[0], field);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
