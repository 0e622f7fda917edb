/*
 * Process-wide singleton map from a service type to its one instance; callers look it up by the
 * same class object.
 */
package com.qualara.utilities.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of the AE server, one for each service type
 */
public final class ServiceRegistrar {
    private static final ServiceRegistrar INSTANCE = new ServiceRegistrar();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceRegistrar() {
    }

    public static ServiceRegistrar get() {
        return INSTANCE;
    }

    public <T> void registerService(Class<T> type, T service) {
        // Registering a type again replaces the earlier instance; ConcurrentHashMap rejects a null
        // service with NullPointerException.
        services.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        // An unregistered type gives null, which Class.cast passes through.
        return type.cast(services.get(type));
    }

    public void removeService(Class<?> type) {
        services.remove(type);
    }
}
