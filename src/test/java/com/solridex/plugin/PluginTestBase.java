package com.solridex.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Enables the plug-in from its plugin.yml on the stand-in server, in a fresh server folder.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected SolriDexPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        start(true);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts (or, after stop, starts again) the server on the same folder. */
    protected void start(boolean vault) throws IOException {
        server = new StandInServer(folder.toFile(), vault);
        plugin = (SolriDexPlugin) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugin(plugin);
    }

    protected void restart() throws IOException {
        server.stop();
        start(true);
    }

    /** Starts again on an empty data folder that holds only this config.yml. */
    protected void restartWithConfig(String yaml) throws IOException {
        server.stop();
        File dataFolder = plugin.getDataFolder();
        for (File file : dataFolder.listFiles()) {
            file.delete();
        }
        Files.writeString(new File(dataFolder, "config.yml").toPath(), yaml);
        start(true);
    }

    /** Runs the command as the player and gives back what the player was told by it. */
    protected String run(StandInPlayer player, String command) {
        player.clearMessages();
        server.dispatch(player, command);
        return String.join("\n", player.getMessages());
    }

    protected String console(String command) {
        int before = server.getConsole().getMessages().size();
        server.dispatch(server.getConsole(), command);
        var messages = server.getConsole().getMessages();
        return String.join("\n", messages.subList(before, messages.size()));
    }

    /** The first 8-character code after "Code: " (or "join ") in the text. */
    protected static String code(String text) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?:Code: |join )([0-9A-F]{8})").matcher(text);
        if (!matcher.find()) {
            throw new AssertionError("no code in: " + text);
        }
        return matcher.group(1);
    }

    protected double balance(OfflinePlayer player) {
        return plugin.getEconomyManager().getBalance(player);
    }
}
