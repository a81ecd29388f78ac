// Stand-in for Forge's event bus: calls the registered @SubscribeEvent methods whose parameter type the posted event is.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Registers an object's instance methods, or a class's static methods. */
    public void register(Object target) {
        boolean staticMethods = target instanceof Class<?>;
        Class<?> type = staticMethods ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Modifier.isStatic(method.getModifiers()) == staticMethods) {
                listeners.add(new Listener(target, method));
            }
        }
    }

    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.target() == target);
    }

    public List<Object> registrations() {
        return listeners.stream().map(Listener::target).distinct().toList();
    }

    public boolean post(Event event) {
        // Runs every matching listener in registration order, even after the event is canceled;
        // Forge orders by priority and skips canceled events for listeners without
        // receiveCanceled.
        for (Listener listener : listeners) {
            if (listener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method().invoke(listener.target() instanceof Class<?> ? null : listener.target(), event);
                } catch (InvocationTargetException exception) {
                    if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (exception.getCause() instanceof Error error) throw error;
                    throw new IllegalStateException(exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return event.isCanceled();
    }

    private record Listener(Object target, Method method) {
    }
}
