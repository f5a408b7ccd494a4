/*
 * Brings the economy plug-in up and down with the server. onEnable writes the default config,
 * builds the economy manager, the Discord account linker and integration, and the feature
 * managers, binds each command name to its executor, registers the join listener, and finally
 * hooks the economy into Vault. Commands and listeners receive the plugin itself and reach shared
 * state through its getters, so those fields must be set before any command runs. onDisable shuts
 * down the feature managers, saves economy data, unloads the Vault hook and stops Discord,
 * checking each field for null first.
 */
package com.solridex.plugin;

import com.solridex.plugin.commands.AdminEconomyCommand;
import com.solridex.plugin.commands.BalanceCommand;
import com.solridex.plugin.commands.BankCommand;
import com.solridex.plugin.commands.BountyCommand;
import com.solridex.plugin.commands.CheckCommand;
import com.solridex.plugin.commands.CoinflipCommand;
import com.solridex.plugin.commands.DailyCommand;
import com.solridex.plugin.commands.EconomyCommand;
import com.solridex.plugin.commands.FineCommand;
import com.solridex.plugin.commands.HistoryCommand;
import com.solridex.plugin.commands.LinkDiscordCommand;
import com.solridex.plugin.commands.LoanCommand;
import com.solridex.plugin.commands.LotteryCommand;
import com.solridex.plugin.commands.PayCommand;
import com.solridex.plugin.commands.RequestCommand;
import com.solridex.plugin.discord.DiscordAccountLinker;
import com.solridex.plugin.discord.DiscordIntegration;
import com.solridex.plugin.economy.BountyManager;
import com.solridex.plugin.economy.CheckManager;
import com.solridex.plugin.economy.CoinflipManager;
import com.solridex.plugin.economy.EconomyManager;
import com.solridex.plugin.economy.FineManager;
import com.solridex.plugin.economy.LotteryManager;
import com.solridex.plugin.listeners.PlayerJoinListener;
import com.solridex.plugin.vault.VaultHookLoader;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: starts the managers, the Discord bot and the Vault hook, and joins
 * every command and listener to the server.
 */
public class SolriDexPlugin extends JavaPlugin {

    /**
     * These are set in onEnable and read through the getters by commands and listeners. Each stays
     * null until onEnable reaches it, which is why onDisable checks every one.
     */
    private EconomyManager economyManager;
    private DiscordAccountLinker discordAccountLinker;
    private DiscordIntegration discordIntegration;
    private CheckManager checkManager;
    private CoinflipManager coinflipManager;
    private FineManager fineManager;
    private BountyManager bountyManager;
    private LotteryManager lotteryManager;
    private VaultHookLoader vaultHookLoader;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        economyManager = new EconomyManager(this);
        // The linker is built before the integration because DiscordIntegration takes it in its
        // constructor. It gets the data folder and logger rather than the plugin.
        discordAccountLinker = new DiscordAccountLinker(getDataFolder(), getLogger());
        // Handles discord.enabled: false itself.
        discordIntegration = new DiscordIntegration(this, discordAccountLinker);

        checkManager = new CheckManager(this);
        coinflipManager = new CoinflipManager(this);
        fineManager = new FineManager(this);
        // Registers its own death listener.
        bountyManager = new BountyManager(this);
        lotteryManager = new LotteryManager(this);

        // Each name must match a command declared in plugin.yml. A missing one is logged and
        // skipped by registerCommand rather than stopping start-up.
        registerCommand("balance", new BalanceCommand(this));
        registerCommand("pay", new PayCommand(this));
        registerCommand("economy", new EconomyCommand(this));
        registerCommand("economyadmin", new AdminEconomyCommand(this));
        registerCommand("bank", new BankCommand(this));
        registerCommand("daily", new DailyCommand(this));
        registerCommand("loan", new LoanCommand(this));
        registerCommand("history", new HistoryCommand(this));
        registerCommand("request", new RequestCommand(this));
        registerCommand("check", new CheckCommand(this, checkManager));
        registerCommand("coinflip", new CoinflipCommand(this, coinflipManager));
        registerCommand("fine", new FineCommand(this, fineManager));
        registerCommand("bounty", new BountyCommand(this, bountyManager));
        registerCommand("lottery", new LotteryCommand(this, lotteryManager));
        registerCommand("linkdiscord", new LinkDiscordCommand(this));

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // The Vault hook comes after the economy manager exists, since the loader is handed that
        // manager for the provider it registers.
        vaultHookLoader = new VaultHookLoader(this, economyManager, getLogger());
        vaultHookLoader.load();

        getLogger().info("SolriDex enabled!");
    }

    /**
     * getCommand yields null for a name that plugin.yml does not declare. An executor that also
     * implements TabCompleter is set as the completer too, so one object serves both roles; other
     * executors get no completer set here.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    /**
     * Saving comes after the feature managers shut down, so any balance change they make while
     * shutting down is in the saved data. Each null check covers a field that onEnable never
     * reached.
     */
    @Override
    public void onDisable() {
        if (checkManager != null) {
            checkManager.shutdown();
        }
        if (coinflipManager != null) {
            coinflipManager.shutdown();
        }
        if (fineManager != null) {
            fineManager.shutdown();
        }
        if (bountyManager != null) {
            bountyManager.shutdown();
        }
        if (lotteryManager != null) {
            lotteryManager.shutdown();
        }
        if (economyManager != null) {
            economyManager.saveAllData();
        }
        if (vaultHookLoader != null) {
            vaultHookLoader.unload();
        }
        if (discordIntegration != null) {
            discordIntegration.shutdown();
        }
        getLogger().info("SolriDex disabled!");
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public DiscordIntegration getDiscordIntegration() {
        return discordIntegration;
    }

    public DiscordAccountLinker getDiscordAccountLinker() {
        return discordAccountLinker;
    }

    public FineManager getFineManager() {
        return fineManager;
    }

    /** Whether the features section of config.yml turns the named feature on (default on). */
    public boolean isFeatureEnabled(String feature) {
        // For example, isFeatureEnabled("lottery") reads features.lottery and gives true when that
        // key is absent.
        return getConfig().getBoolean("features." + feature, true);
    }
}
