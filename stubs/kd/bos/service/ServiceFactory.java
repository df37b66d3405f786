// Stand-in of the host platform: the platform's services. The operation log is plain: each entry is printed.
package kd.bos.service;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import standin.Out;

public class ServiceFactory {
    private static final ILogService LOG = (AppLogInfo info) -> Out.print("operation log " + info.getBizAppID()
            + "/" + info.getBizObjID() + " user " + info.getUserID() + ": " + info.getOpName() + ": "
            + info.getOpDescription());

    public static <T> T getService(Class<T> type) {
        // Any type other than ILogService gives null here, unlike the platform, which supplies its
        // services.
        return type == ILogService.class ? type.cast(LOG) : null;
    }
}
