package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * Messages gathered in a result map: a key's messages, one a line.
 */
public class MsgUtils {

    public static void putMsg2Map(String key, String msg, Map<String, String> map) {
        map.merge(key, msg, (before, added) -> before + "\n" + added);
    }
}
