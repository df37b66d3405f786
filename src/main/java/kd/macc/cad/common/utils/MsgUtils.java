/*
 * Collects import result texts in a map and shows them on a list view. A success shows as a
 * notification; otherwise the msg text and every error* entry appear together in one error
 * notification.
 */
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * Result messages of the cost apps' imports: a map of "type", "msg" and "error*" texts.
 */
public class MsgUtils {

    /** Puts the message under the key, after any message already there. */
    public static void putMsg2Map(String key, String msg, Map<String, String> map) {
        // merge appends with a newline, so putting "a" and then "b" under error1 leaves "a\nb".
        map.merge(key, msg, (before, added) -> before + "\n" + added);
    }

    /** Refreshes the list and shows the response: a success notification, or the message and its errors. */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList list) {
        list.refresh();
        if ("success".equals(responseInfo.get("type"))) {
            view.showSuccessNotification(responseInfo.get("msg"));
            return;
        }
        StringBuilder msg = new StringBuilder(responseInfo.get("msg") == null ? "" : responseInfo.get("msg"));
        // Error entries are appended in the map's iteration order, each on its own line, after any
        // msg text.
        for (Map.Entry<String, String> info : responseInfo.entrySet()) {
            if (info.getKey().startsWith("error")) {
                msg.append(msg.length() == 0 ? "" : "\n").append(info.getValue());
            }
        }
        view.showErrorNotification(msg.toString());
    }
}
