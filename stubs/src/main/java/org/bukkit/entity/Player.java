// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends OfflinePlayer, CommandSender {

    /** Paper's action bar text. */
    void sendActionBar(String message);

    Spigot spigot();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    Location getLocation();

    World getWorld();

    PlayerInventory getInventory();

    /** The player who last killed this one, or null. */
    Player getKiller();

    @Override
    String getName();

    /** The chat-component side of a player. */
    abstract class Spigot {

        public abstract void sendMessage(BaseComponent... components);
    }
}
