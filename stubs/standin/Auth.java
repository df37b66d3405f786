// Stand-in of the host platform: the signed-in user and the permissions (sign-in is not rebuilt). Everything
// is granted unless the runner's "deny <entity> <permission item> [org]" took it away.
package standin;

import java.util.HashSet;
import java.util.Set;

public final class Auth {
    private static long user = 10L;
    private static long org = 101L;
    private static final Set<String> DENIED = new HashSet<>();

    private Auth() {
    }

    static void reset() {
        user = 10L;
        org = 101L;
        DENIED.clear();
    }

    /** The signed-in user's current org (101 at the start). */
    public static long orgId() {
        return org;
    }

    static void org(long id) {
        org = id;
    }

    public static long userId() {
        return user;
    }

    static void user(long id) {
        user = id;
    }

    /** Denies the item on the entity, for one org or (org 0) for all. */
    static void deny(String entity, String permItem, long orgId) {
        DENIED.add(entity + "/" + permItem + "/" + orgId);
    }

    public static boolean granted(String entity, String permItem, long orgId) {
        return !DENIED.contains(entity + "/" + permItem + "/0") && !DENIED.contains(entity + "/" + permItem + "/" + orgId);
    }
}
