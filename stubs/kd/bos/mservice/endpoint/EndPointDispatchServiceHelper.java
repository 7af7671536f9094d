// Stand-in for the platform: calls a service on a node of the cluster.
package kd.bos.mservice.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Every node runs the same services over the same sharding state, so the call is made on this
 * process's service.
 */
public class EndPointDispatchServiceHelper {
    public static Object invoke(String ip, String className, String methodName, Object... args) {
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("No service method " + className + "." + methodName + " on node " + ip);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
