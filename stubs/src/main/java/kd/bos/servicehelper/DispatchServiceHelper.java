// Stand-in for the platform's micro-service dispatch: finds the registered service and calls the method by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /**
     * The cloudId and appId arguments are ignored in this stub, which finds the service by its
     * name alone; the platform routes the call to the service of that cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** the public method with this name whose parameters take the arguments */
    public static Method findMethod(Class<?> serviceClass, String methodName, Object[] args) {
        for (Method method : serviceClass.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            boolean fits = true;
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        throw new KDBizException("method not found: " + serviceClass.getName() + "." + methodName + " with " + args.length + " arguments");
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
