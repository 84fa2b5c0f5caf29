package gg.melravel.lectern.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to every {@link Subscribe} method whose one parameter accepts it,
 * highest priority first.
 */
public class EventBus {
    private record Listener(Object target, Method method, int priority) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        List<Listener> all = new ArrayList<>(listeners);
        for (Method method : target.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || method.getParameterCount() != 1) continue;
            all.add(new Listener(target, method, subscribe.priority()));
        }
        // Stable sort: equal priorities keep their registration order.
        all.sort(Comparator.comparingInt(Listener::priority).reversed());
        listeners.clear();
        listeners.addAll(all);
    }

    public <T> T post(T event) {
        for (Listener listener : listeners) {
            if (!listener.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
