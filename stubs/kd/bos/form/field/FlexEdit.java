// Stand-in of the host platform: the editor of a flex field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class FlexEdit extends FieldEdit {
    public FlexEdit(String key, IFormView view) {
        super(key, view);
    }
}
