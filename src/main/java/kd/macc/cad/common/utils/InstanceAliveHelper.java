/*
 * Treats a server instance as alive exactly when a cad_serverinstance row has its id as number; no
 * other check of the instance is made.
 */
package kd.macc.cad.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The server instances that run calculations: a running instance is registered in cad_serverinstance, and a
 * restart drops its registration.
 */
public class InstanceAliveHelper {

    public static boolean isAlive(String instanceId) {
        return QueryServiceHelper.exists("cad_serverinstance", new QFilter("number", "=", instanceId).toArray());
    }
}
