// Stand-in of the host platform: the editor of a decimal field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }
}
