// Stand-in for the platform's micro-service registry: mservice/*.properties map a service name to its class;
// a name the registry lacks is loaded as a class (what the platform calls without a registry entry).
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ServiceFactory {

    /** the product's registry, then the stand-ins' registry */
    private static final String[] REGISTRIES = {"mservice/haos.properties", "mservice/stubs.properties"};
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    public static Object getService(String serviceName) {
        Object service = SERVICES.get(serviceName);
        if (service != null) {
            return service;
        }
        String className = registry().getProperty(serviceName);
        try {
            service = Class.forName(className == null ? serviceName : className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(className == null
                    ? "服务实现未找到 (no service implementation registered): " + serviceName
                    : "服务实现未找到 (service class not loadable): " + className);
        }
        SERVICES.put(serviceName, service);
        return service;
    }

    /** the service registered under the interface's simple name */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) getService(serviceClass.getSimpleName());
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties all = new Properties();
            for (String name : REGISTRIES) {
                try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream(name)) {
                    if (in != null) {
                        all.load(in);
                    }
                } catch (IOException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
            registry = all;
        }
        return registry;
    }
}
