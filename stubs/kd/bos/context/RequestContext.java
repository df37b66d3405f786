// Stand-in of the host platform: the signed-in user's context (the runner's "user" command sets the user).
package kd.bos.context;

import standin.Auth;

public class RequestContext {
    /**
     * Each call builds a new context in this stub, whereas the platform returns the context bound
     * to the current request.
     */
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Auth.userId();
    }

    public String getUserId() {
        return String.valueOf(Auth.userId());
    }

    /** The user's current org. */
    public long getOrgId() {
        return Auth.orgId();
    }
}
