// Stand-in for the host platform: calls a method of another app's service. The one service the plug-ins
// call, the matching service, cannot be had: CommonMatchService is its small replacement.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        Object service = "CommonMatchService".equals(serviceName) ? new CommonMatchService() : null;
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    try {
                        return method.invoke(service, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                    }
                }
            }
        }
        throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
