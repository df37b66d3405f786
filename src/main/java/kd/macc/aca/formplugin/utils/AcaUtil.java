/*
 * Switches the header's material version and auxiliary property fields on or off together, using
 * the chosen material's two flags.
 */
package kd.macc.aca.formplugin.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * Helpers of the aca forms.
 */
public class AcaUtil {

    /** The header's version and auxiliary property: visible, enabled and required only when the material uses them. */
    public static void ctrlVerAndAuxpty(IFormView view) {
        // With no material both flags are false, so both fields end up hidden, disabled and
        // optional.
        DynamicObject material = (DynamicObject) view.getModel().getValue("material");
        boolean version = material != null && material.getBoolean("isenablematerialversion");
        boolean auxpty = material != null && material.getBoolean("isuseauxpty");
        view.setVisible(version, "matversion");
        view.setEnable(version, "matversion");
        ((FieldEdit) view.getControl("matversion")).setMustInput(version);
        view.setVisible(auxpty, "auxpty");
        view.setEnable(auxpty, "auxpty");
        ((FieldEdit) view.getControl("auxpty")).setMustInput(auxpty);
    }
}
