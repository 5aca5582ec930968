package kd.sihc.soefam.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance per service class. A class that asks for itself while its own static
 * set-up runs gets a fresh instance without looping; an interface, or a class that cannot be made,
 * throws, with the cause.
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        Object service = SERVICES.get(clazz);
        if (service == null) {
            try {
                service = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("cannot make service " + clazz.getName(), e);
            }
            Object existing = SERVICES.putIfAbsent(clazz, service);
            service = existing == null ? service : existing;
        }
        return (T) service;
    }
}
