// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** The base of a plug-in's main class; the server that loads it calls initialize before onEnable. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Takes the plug-in's plugin.yml (as parsed) and its data folder, plugins/<name>. */
    @SuppressWarnings("unchecked")
    public final void initialize(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.name = String.valueOf(description.get("name"));
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> options = entry.getValue() instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                Object aliases = options.get("aliases");
                List<String> aliasList = new ArrayList<>();
                if (aliases instanceof List<?> list) {
                    list.forEach(alias -> aliasList.add(String.valueOf(alias)));
                } else if (aliases != null) {
                    aliasList.add(String.valueOf(aliases));
                }
                String commandName = String.valueOf(entry.getKey());
                Object usage = options.get("usage");
                commands.put(commandName, new PluginCommand(commandName, usage == null ? null : String.valueOf(usage),
                        aliasList));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    /** The command of that name or alias that plugin.yml declares, or null. */
    public PluginCommand getCommand(String commandName) {
        for (PluginCommand command : commands.values()) {
            if (command.getName().equalsIgnoreCase(commandName)
                    || command.getAliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(commandName))) {
                return command;
            }
        }
        return null;
    }

    public Collection<PluginCommand> getCommands() {
        return commands.values();
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        try {
            FileConfiguration defaults = null;
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    defaults = FileConfiguration.load(in, null);
                }
            }
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    config = FileConfiguration.load(in, defaults);
                }
            } else {
                config = new FileConfiguration(null, defaults);
            }
        } catch (IOException e) {
            logger.severe("Cannot load config.yml: " + e.getMessage());
            config = new FileConfiguration(null, null);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            // With no config.yml in the jar this silently does nothing, whereas Bukkit's
            // saveResource throws an IllegalArgumentException.
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
