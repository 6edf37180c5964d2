// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Registers listeners' @EventHandler methods and calls them by priority. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler settings, Plugin plugin) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, inherited ones included; Bukkit also registers the
        // listener class's own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, settings, plugin));
            }
        }
    }

    /** Drops every handler a plug-in registered, as disabling it does. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * Returns the event it was given; Bukkit's callEvent returns nothing.
     */
    public <T extends Event> T callEvent(T event) {
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                .forEach(handler -> {
                    if (handler.settings().ignoreCancelled() && event.isCancelled()) {
                        return;
                    }
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (InvocationTargetException e) {
                        Bukkit.getServer().getLogger().log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
        return event;
    }
}
