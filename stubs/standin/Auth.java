// Stand-in of the host platform: the signed-in user and the permissions (sign-in is not rebuilt). Everything
// is granted unless the runner's "deny <entity> <permission item> [org]" took it away.
package standin;

import java.util.HashSet;
import java.util.Set;

public final class Auth {
    private static long user = 10L;
    /** The user's current org, the default of a new bill's org. */
    private static final long ORG = 101L;
    private static final Set<String> DENIED = new HashSet<>();

    private Auth() {
    }

    static void reset() {
        user = 10L;
        DENIED.clear();
    }

    public static long userId() {
        return user;
    }

    public static long orgId() {
        return ORG;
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
