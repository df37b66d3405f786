// Stand-in of the host platform: calls a service of another app by name. The stand-in finds the service in
// standin.services (a class of that name, or with the first letter upper-cased) and calls the method.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        // cloudId and appId, which route the call on the platform, are ignored here.
        String name = Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        try {
            Class<?> service = Class.forName("standin.services." + name);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in service " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + serviceName + " failed", e);
        }
    }
}
