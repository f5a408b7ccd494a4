// Stand-in for the Minecraft server that hosts the plug-in (the host itself is not rebuilt):
// loads a plug-in through its plugin.yml, knows its players, runs commands, fires events and
// advances ticks. The console (Console) and the tests drive this same class.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

    /** A name the server has never seen: it has no account of play and is never online. */
    private record UnknownPlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Player getPlayer() {
            return null;
        }
    }

    /** The console: it holds every permission and prints what it is told. */
    public final class ConsoleSender implements CommandSender {
        private final List<String> messages = new ArrayList<>();

        @Override
        public synchronized void sendMessage(String message) {
            String plain = stripColors(message);
            messages.add(plain);
            print("console", plain);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        public synchronized List<String> getMessages() {
            return new ArrayList<>(messages);
        }
    }

    static {
        // With one core to spare the common pool has a parallelism of 1, and CompletableFuture's
        // async saves then run on threads of their own that awaitBackgroundWork cannot wait for.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        }
    }

    private final File folder;
    private final File playersFile;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender();
    private BiConsumer<String, String> output = (who, text) -> { };

    /** A server whose files (known players, plugins/) live in the folder; with vault, a plug-in named Vault is listed. */
    public StandInServer(File folder, boolean vault) {
        this.folder = folder;
        this.playersFile = new File(folder, "players.txt");
        folder.mkdirs();
        loadKnownPlayers();
        Bukkit.setServer(this);
        if (vault) {
            pluginManager.addPlugin(new VaultPlugin(this));
        }
    }

    /** Where each message, action bar and broadcast goes besides the player's own list: (who, text). */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    void print(String who, String text) {
        output.accept(who, text);
    }

    static String stripColors(String text) {
        return text.replaceAll("§.", "");
    }

    // ===== PLUG-INS =====

    /** Loads the plug-in jar as a server does: a class loader of its own and its plugin.yml. */
    public JavaPlugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) {
            throw new IOException(jar + " holds no plugin.yml");
        }
        try (InputStream in = description.openStream()) {
            return loadPlugin(loader, in);
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds (in the tests: their class path). */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml on the class path");
            }
            return loadPlugin(loader, in);
        }
    }

    private JavaPlugin loadPlugin(ClassLoader loader, InputStream descriptionStream) throws IOException {
        Map<String, Object> description = new Yaml().load(new String(descriptionStream.readAllBytes(), StandardCharsets.UTF_8));
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            File dataFolder = new File(new File(folder, "plugins"), String.valueOf(description.get("name")));
            plugin.initialize(this, description, dataFolder);
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("cannot create the main class " + description.get("main"), e);
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        plugin.onEnable();
        enabled.add(plugin);
    }

    /** Disables every plug-in, as a stop does: pending saves finish first, then onDisable, then its tasks end. */
    public void stop() {
        for (JavaPlugin plugin : enabled) {
            awaitBackgroundWork();
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Error occurred while disabling " + plugin.getName() + ": " + e);
                e.printStackTrace();
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        enabled.clear();
        awaitBackgroundWork();
        scheduler.shutdown();
        for (StandInPlayer player : players.values()) {
            player.setOnline(false);
        }
    }

    /** Waits for the async tasks and the common pool's work (async saves) handed out so far. */
    public void awaitBackgroundWork() {
        scheduler.awaitAsyncTasks();
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    // ===== PLAYERS =====

    /** Offline-mode ids: the same name always gets the same id. */
    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The known player of that name (online or not, any case), or null. */
    public StandInPlayer getKnownPlayer(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player joins: known from then on, online, and PlayerJoinEvent fires. */
    public StandInPlayer join(String name) {
        StandInPlayer player = getKnownPlayer(name);
        if (player == null) {
            player = new StandInPlayer(this, idOf(name), name);
            players.put(player.getUniqueId(), player);
            saveKnownPlayers();
        }
        player.setOnline(true);
        print("server", name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = getKnownPlayer(name);
        if (player != null) {
            player.setOnline(false);
            print("server", name + " left the game");
        }
    }

    public void op(String name) {
        StandInPlayer player = getKnownPlayer(name);
        if (player == null) {
            player = new StandInPlayer(this, idOf(name), name);
            players.put(player.getUniqueId(), player);
        }
        player.setOp(true);
        saveKnownPlayers();
    }

    /** The killer kills the victim: PlayerDeathEvent fires with the killer set. */
    public void kill(StandInPlayer victim, StandInPlayer killer) {
        victim.setKiller(killer);
        print("server", victim.getName() + " was slain by " + (killer == null ? "nothing" : killer.getName()));
        pluginManager.callEvent(new PlayerDeathEvent(victim));
    }

    private void loadKnownPlayers() {
        if (!playersFile.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(playersFile.toPath())) {
                String[] parts = line.split(" ");
                if (parts.length >= 2) {
                    StandInPlayer player = new StandInPlayer(this, UUID.fromString(parts[0]), parts[1]);
                    player.setOp(parts.length > 2 && parts[2].equals("op"));
                    players.put(player.getUniqueId(), player);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveKnownPlayers() {
        List<String> lines = new ArrayList<>();
        for (StandInPlayer player : players.values()) {
            lines.add(player.getUniqueId() + " " + player.getName() + (player.isOp() ? " op" : ""));
        }
        try {
            Files.write(playersFile.toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ===== COMMANDS AND TICKS =====

    public ConsoleSender getConsole() {
        return console;
    }

    /** Runs a command line ("/pay Bob 10" or "pay Bob 10") as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : enabled) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                try {
                    return command.execute(sender, label, args);
                } catch (RuntimeException e) {
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                    plugin.getLogger().severe("Unhandled exception executing command '" + line + "': " + e);
                    e.printStackTrace();
                    return false;
                }
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** Advances the scheduler n ticks on this thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    public World getWorld() {
        return world;
    }

    // ===== Server =====

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** An online player: the exact name first (any case), else the shortest name it begins. */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer found = null;
        for (StandInPlayer player : players.values()) {
            if (!player.isOnline()) {
                continue;
            }
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("UUID id cannot be null");
        }
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        StandInPlayer player = getKnownPlayer(name);
        return player != null ? player : new UnknownPlayer(idOf(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("UUID id cannot be null");
        }
        StandInPlayer player = players.get(id);
        return player != null ? player : new UnknownPlayer(id, null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player player : online) {
            ((StandInPlayer) player).sendMessage(message);
        }
        return online.size();
    }
}
