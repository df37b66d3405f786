/*
 * Reads the app id a form was opened with and turns it into an app number. It also uses that
 * number to test membership in the management-accounting apps and to build a list filter on
 * appnum.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * The app a form runs in.
 */
public class AppIdHelper {
    /**
     * Membership is tested by exact, case-sensitive match against these numbers.
     */
    private static final List<String> MACC_APPS = Arrays.asList("aca", "sca", "eca", "cad", "macc");

    /** The number of the app the form runs in; "aca" when the form was opened without one. */
    public static String getCurAppNum(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // A null or empty app id falls back to "aca", so isMacc and getAppIdFilter treat such
        // forms as aca.
        return appId == null || appId.isEmpty() ? "aca" : appId;
    }

    /** The number of the app the form runs in; "sca" when the form was opened without one. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // Same rule, with "sca" as the fallback.
        return appId == null || appId.isEmpty() ? "sca" : appId;
    }

    /** Whether the form runs inside one of the management-accounting apps. */
    public static boolean isMacc(IFormView view) {
        // A form opened without an app id counts as "aca" and is therefore in the list.
        return MACC_APPS.contains(getCurAppNum(view));
    }

    /** The list filter of the bills of the current app. */
    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNum(view));
    }
}
