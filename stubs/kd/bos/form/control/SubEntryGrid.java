// Stand-in of the host platform: the grid of a sub-entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
