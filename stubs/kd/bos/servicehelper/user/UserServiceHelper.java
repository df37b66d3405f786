// Stand-in of the host platform: the signed-in user.
package kd.bos.servicehelper.user;

import standin.Auth;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Auth.userId();
    }
}
