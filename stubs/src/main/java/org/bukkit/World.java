// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** The one world; items dropped on its ground are not kept, since nothing picks them up here. */
public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItem(Location location, ItemStack item) {
    }
}
