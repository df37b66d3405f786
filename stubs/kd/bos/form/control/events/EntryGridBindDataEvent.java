// Stand-in of the host platform: an entry grid binds its rows, from the start index on.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, int startIndex) {
        super(source);
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
