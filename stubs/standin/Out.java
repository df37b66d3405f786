// Stand-in of the host platform: where the runner's effects go, one line each (the screen is not drawn).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo;

    private Out() {
    }

    public static synchronized void print(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    static synchronized List<String> start(boolean echoLines) {
        LINES.clear();
        echo = echoLines;
        return LINES;
    }

    /** A store value as the host hands it on: decimals without trailing zeros. */
    public static Object value(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }

    /** A value as printed: decimals plain, references by number (or name, or id). */
    public static String text(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
            return (decimal.signum() == 0 ? BigDecimal.ZERO : decimal).toPlainString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String key : new String[]{"number", "billno", "name"}) {
                if (ref.getDynamicObjectType().getFields().containsKey(key)) {
                    return ref.getString(key);
                }
            }
            return String.valueOf(ref.getPkValue());
        }
        return value == null ? "" : value.toString();
    }
}
