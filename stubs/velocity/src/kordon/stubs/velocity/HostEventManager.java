/*
 * Stands in for Velocity's event manager. A listener object is registered for a plugin; its
 * public @Subscribe methods taking one event become handlers. Firing an event runs its handlers
 * one after the other, by order (NORMAL, LATE, LAST) and then by registration, on the proxy's
 * async event threads, and the returned future completes with the event once all are done. A
 * handler may return an EventTask: the event then waits until the task resumes its continuation,
 * from whichever thread, before the next handler runs. A handler that throws is logged and the
 * others still run. Once an event of Kordon's public API (KordonLoginCheckedEvent,
 * KordonRemoteKickEvent) is done, it is shown on the console as its listeners left it; those
 * classes live in the plugin jar, behind the plugin's class loader, so they are known here by
 * name and read through their public getters.
 */
package kordon.stubs.velocity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

/**
 * The event manager of the host stand-in.
 */
final class HostEventManager implements EventManager {

    /** Package of Kordon's public Velocity events. */
    private static final String KORDON_EVENTS = "com.rallavel.plugin.velocity.api.";

    /** One subscribed method; {@code seq} keeps registration order within one post order. */
    private record Handler(Object plugin, Object listener, Method method, Class<?> eventType,
                           PostOrder order, long seq) {
    }

    private final Logger logger;
    private final HostPluginManager plugins;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong nextSeq = new AtomicLong();
    private final AtomicInteger threads = new AtomicInteger();
    // A pool, not one thread: a handler may fire another event and wait for it.
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Velocity Async Event Executor - #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    HostEventManager(Logger logger, HostPluginManager plugins) {
        this.logger = logger;
        this.plugins = plugins;
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                logger.warning("@Subscribe method " + method + " must take exactly one event; skipped");
                continue;
            }
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    subscribe.order(), nextSeq.incrementAndGet()));
        }
    }

    @Override
    public void unregisterListeners(Object plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        List<Handler> targets = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.eventType().isInstance(event)) {
                targets.add(h);
            }
        }
        targets.sort(Comparator.comparing(Handler::order).thenComparingLong(Handler::seq));
        CompletableFuture<E> done = new CompletableFuture<>();
        async.execute(() -> step(event, targets, 0, done));
        return done;
    }

    /** Runs the handlers from {@code index} on, until one pauses the event or all are done. */
    private <E> void step(E event, List<Handler> targets, int index, CompletableFuture<E> done) {
        for (int i = index; i < targets.size(); i++) {
            Handler h = targets.get(i);
            Object returned;
            try {
                returned = h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                failed(event, h, e.getCause());
                continue;
            } catch (ReflectiveOperationException | RuntimeException e) {
                failed(event, h, e);
                continue;
            }
            if (returned instanceof EventTask task) {
                int next = i + 1;
                AtomicBoolean resumed = new AtomicBoolean();
                // The next handler runs once the task resumes, on an event thread again.
                Continuation continuation = () -> {
                    if (resumed.compareAndSet(false, true)) {
                        async.execute(() -> step(event, targets, next, done));
                    }
                };
                try {
                    task.execute(continuation);
                } catch (RuntimeException e) {
                    failed(event, h, e);
                    continuation.resume();
                }
                return;
            }
        }
        Out.event(event, KORDON_EVENTS);
        done.complete(event);
    }

    private void failed(Object event, Handler h, Throwable error) {
        logger.log(Level.SEVERE, "Couldn't pass " + event.getClass().getSimpleName() + " to "
                + plugins.idOf(h.plugin()) + " (" + h.method().getName() + ")", error);
    }

    /** Stops the event threads once the proxy is down. */
    void shutdown() {
        async.shutdown();
    }
}
