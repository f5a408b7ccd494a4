// Stand-in for the Minecraft server's player: keeps what the player is told, in order.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/** One object per player the server knows: the same one serves as OfflinePlayer and, while online, as Player. */
public class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            tell(BaseComponent.toLegacyText(components));
        }
    };
    private boolean online;
    private boolean op;
    private Player killer;

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    private synchronized void tell(String text) {
        String plain = StandInServer.stripColors(text);
        messages.add(plain);
        server.print(name, plain);
    }

    /** Everything the player was told so far, colour codes left out. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public void sendMessage(String message) {
        tell(message);
    }

    @Override
    public void sendActionBar(String message) {
        tell("[action bar] " + message);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    /** Ops hold every permission, everyone else none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True once the player has joined, in this run or an earlier one on the same folder. */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Location getLocation() {
        return new Location(server.getWorld(), 0, 64, 0);
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public String toString() {
        return name;
    }
}
