/*
 * Builds a message box whose detail text is the title followed by one line per row, with cells
 * joined by " | ". For example, the row {"A","Error","x"} adds the line A | Error | x.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * Message boxes of the cost apps.
 */
public class MessgeBoxUtils {

    /** A message box titled so, with the rows {title, level, text} as its details. */
    public static void showDetailsMessageBox(IFormView view, String title, String message, List<String[]> detailRows) {
        StringBuilder detail = new StringBuilder(title);
        for (String[] row : detailRows) {
            detail.append('\n').append(String.join(" | ", row));
        }
        view.showMessage(message, detail.toString(), MessageTypes.Default);
    }
}
