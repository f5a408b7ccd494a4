// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.event;

/** Each event class keeps one; the stand-in's PluginManager finds handlers by reflection instead. */
public class HandlerList {
}
