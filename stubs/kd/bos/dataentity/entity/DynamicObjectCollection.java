// Stand-in of the host platform: the rows of an entry (or of a query), each of the collection's row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a row of the collection's row type and returns it; an entry row gets its id at once. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.level() > 0) {
            row.set("id", Store.genId());
        }
        add(row);
        return row;
    }

    /** Rows added between beginInit and endInit fire nothing (nor does any row set directly). */
    public void beginInit() {
    }

    public void endInit() {
    }
}
