// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Services that plug-ins offer each other, the highest priority first. */
public class ServicesManager {

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
        registrations.sort(Comparator.comparing(Registration::priority).reversed());
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.service() == service && r.provider() == provider);
    }

    /** The provider of the highest priority for that service, or null. */
    public synchronized <T> T load(Class<T> service) {
        for (Registration registration : registrations) {
            if (registration.service() == service) {
                return service.cast(registration.provider());
            }
        }
        return null;
    }
}
