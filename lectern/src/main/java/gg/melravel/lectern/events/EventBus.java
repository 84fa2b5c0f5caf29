package gg.melravel.lectern.events;

import gg.melravel.lectern.Lectern;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to every {@link Subscribe} method whose one parameter accepts it,
 * highest priority first. A listener that throws is logged and the next one runs.
 */
public class EventBus {
    private record Listener(Object target, Method method, int priority) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        List<Listener> all = new ArrayList<>(listeners);
        for (Method method : target.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || method.getParameterCount() != 1) continue;
            // Listeners of non-public classes (nested, anonymous) are called too.
            method.setAccessible(true);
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
                // A failing listener is logged and skipped: the others still get the event and the
                // game's hook goes on.
                if (e.getCause() instanceof VirtualMachineError error) throw error;
                Lectern.LOGGER.error("[Events] {}.{} failed on {}", listener.target.getClass().getSimpleName(),
                        listener.method.getName(), event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
