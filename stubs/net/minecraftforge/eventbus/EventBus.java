// Stand-in for Forge's EventBus: dispatches a posted event to the listeners of its type or of a supertype, from
// HIGHEST to LOWEST priority (registration order within one), skipping cancelled events unless receiveCanceled.
// A listener's exception propagates, as on Forge's bus, but for a cast to an interface that a @Mixin declares (the
// stand-in applies no mixin, so that cast fails): that failure is kept in FAILURES, printed once per listener, and
// the other listeners go on.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.spongepowered.asm.mixin.Mixin;

public class EventBus implements IEventBus {
    private record Listener(String name, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    public static final List<Throwable> FAILURES = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static, so each listener name is printed once in the JVM, whatever bus it is on.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();

    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                        + params.length + " arguments or a non-Event argument");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            String name = method.getDeclaringClass().getName() + "." + method.getName();
            add(new Listener(name, params[0], subscribe.priority(), subscribe.receiveCanceled(), event -> invoke(method, receiver, event)));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            // A checked exception from a listener arrives wrapped in RuntimeException here;
            // Forge's bus rethrows it unchanged.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(new Listener(consumer.getClass().getName(), eventType, priority, receiveCanceled, event -> ((Consumer<Event>) consumer).accept(event)));
    }

    private void add(Listener listener) {
        listeners.add(listener);
        byType.clear();
    }

    /** Whether the failed cast was to an interface that a @Mixin declares (an accessor or invoker). */
    private static boolean castToMixinInterface(ClassCastException e) {
        String message = String.valueOf(e.getMessage());
        int at = message.indexOf(" cannot be cast to class ");
        if (at < 0) {
            return false;
        }
        String target = message.substring(at + " cannot be cast to class ".length()).split(" ")[0];
        try {
            Class<?> type = Class.forName(target, false, EventBus.class.getClassLoader());
            return type.isInterface() && type.isAnnotationPresent(Mixin.class);
        } catch (ClassNotFoundException notFound) {
            return false;
        }
    }

    public boolean post(Event event) {
        List<Listener> matching = byType.computeIfAbsent(event.getClass(), type -> {
            List<Listener> list = new ArrayList<>();
            for (Listener listener : listeners) {
                if (listener.type().isAssignableFrom(type)) {
                    list.add(listener);
                }
            }
            list.sort(Comparator.comparing(Listener::priority));
            return list;
        });
        for (Listener listener : matching) {
            if (!event.isCanceled() || listener.receiveCanceled()) {
                try {
                    listener.call().accept(event);
                } catch (ClassCastException e) {
                    if (!castToMixinInterface(e)) {
                        throw e;
                    }
                    FAILURES.add(e);
                    if (REPORTED.add(listener.name())) {
                        System.err.println("[eventbus] " + listener.name() + " needs a mixin on " + event.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            }
        }
        return event.isCanceled();
    }
}
