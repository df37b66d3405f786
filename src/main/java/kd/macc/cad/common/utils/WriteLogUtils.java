/*
 * Writes one operation-log entry for the request's current user, recording the app, entity,
 * operation name and description through the given log service.
 */
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Entries of the operation log.
 */
public class WriteLogUtils {

    public static void writeLog(ILogService logService, RequestContext ctx, String operationName, String operationDesc,
                                String entityNumber, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(ctx.getCurrUserId());
        info.setBizAppID(appId);
        info.setBizObjID(entityNumber);
        info.setOpName(operationName);
        info.setOpDescription(operationDesc);
        logService.addLog(info);
    }
}
