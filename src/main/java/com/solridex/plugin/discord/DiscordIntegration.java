/*
 * Builds the Discord bot connection when config.yml turns it on. It also shares one account linker
 * with the notification manager, auto-linker and command handler that it creates. All the work
 * happens from the constructor: initializeFromConfig reads the enabled flag, token and guild ID,
 * then setupJDA connects, blocks until the gateway is ready, gives the live JDA to the
 * notification manager and registers slash commands. Any missing setting or connection error
 * leaves enabled false, which isEnabled reports to callers, and shutdown closes the connection
 * when one was built.
 */
package com.solridex.plugin.discord;

import com.solridex.plugin.SolriDexPlugin;

import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;

/**
 * Main Discord integration
 * Manages connection with Discord and notification system
 */
public class DiscordIntegration {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    /**
     * Shared with the notification manager, auto-linker and command handler, so all of them read
     * and write the same Discord-to-Minecraft links.
     */
    private final DiscordAccountLinker accountLinker;
    private final DiscordNotificationManager notificationManager;
    private final DiscordAutoLinker autoLinker;

    /**
     * Null until JDABuilder.build returns, and stays null when Discord is off or the config check
     * fails, so getJDA can return null.
     */
    private JDA jda;
    private String botToken;
    private long guildID;
    
    /**
     * Starts false and becomes true only when the config key is true; a later config check or any
     * exception during setup sets it back to false.
     */
    private boolean enabled;

    public DiscordIntegration(SolriDexPlugin plugin, DiscordAccountLinker accountLinker) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accountLinker = accountLinker;
        this.notificationManager = new DiscordNotificationManager(plugin, accountLinker);
        this.autoLinker = new DiscordAutoLinker(plugin, accountLinker);

        this.enabled = false;

        // The whole connection runs from here, so constructing this object blocks the calling
        // thread until the bot is ready or setup fails.
        initializeFromConfig();
    }

    /**
     * Initializes Discord integration from config.yml
     */
    private void initializeFromConfig() {
        // A config without the discord.enabled key disables the integration silently, without the
        // info log that an explicit false produces.
        if (!plugin.getConfig().contains("discord.enabled")) {
            enabled = false;
            return;
        }

        enabled = plugin.getConfig().getBoolean("discord.enabled", false);

        if (!enabled) {
            logger.info("[SolriDex] Discord disabled in config");
            return;
        }

        botToken = plugin.getConfig().getString("discord.bot-token", "");
        guildID = plugin.getConfig().getLong("discord.guild-id", 0);

        // An empty token, the placeholder token text, or a guild ID of 0 (the default when the key
        // is missing) each count as unconfigured and stop before any connection is attempted.
        if (botToken.isEmpty() || botToken.equals("YOUR_DISCORD_BOT_TOKEN_HERE") || guildID == 0) {
            logger.warning("[SolriDex] Discord token or Guild ID not configured!");
            enabled = false;
            return;
        }
        setupJDA();
    }

    /**
     * Configures JDA (Java Discord API)
     */
    private void setupJDA() {
        try {
            // The intents let the bot receive DMs, guild messages with their content, and member
            // data. The command handler is attached before build, so it sees events from the first
            // connection onward.
            jda = JDABuilder.createDefault(botToken)
                    .enableIntents(
                            GatewayIntent.DIRECT_MESSAGES,
                            GatewayIntent.MESSAGE_CONTENT,
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.GUILD_MEMBERS
                    )
                    .addEventListeners(
                            new DiscordCommandHandler(plugin, accountLinker, notificationManager, autoLinker)
                    )
                    .build();

            // awaitReady blocks until gateway login completes, and setJDA and command registration
            // run only after it, so they never work with a half-connected client.
            jda.awaitReady();

            notificationManager.setJDA(jda);
            
            registerSlashCommands();

            // These lines log as soon as the update request is queued, before Discord answers; the
            // callbacks in registerSlashCommands log the actual outcome.
            logger.info("[SolriDex] Discord bot connected successfully!");
            logger.info("[SolriDex] Discord commands registered - full integration active!");

        } catch (InterruptedException e) {
            // An interrupted wait and any other setup error both end with enabled false; jda may
            // already be set here if build returned, and shutdown will still close it.
            logger.severe("[SolriDex] Error connecting Discord bot: " + e.getMessage());
            enabled = false;
        } catch (Exception e) {
            logger.severe("[SolriDex] Error initializing Discord integration: " + e.getMessage());
            e.printStackTrace();
            enabled = false;
        }
    }

    /**
     * Registers Discord slash commands
     */
    private void registerSlashCommands() {
        try {
            // updateCommands replaces the bot's whole global command list with this set, so a
            // command left out here disappears from Discord. Option names such as usuario, valor,
            // codigo and pagina are the keys that handlers read back with getOption, so renaming
            // one here needs the matching lookup changed too.
            jda.updateCommands().addCommands(
                Commands.slash("saldo", "Check your balance on the Minecraft server"),
                        
                Commands.slash("pagar", "Send money to another player")
                    .addOption(OptionType.USER, "usuario", "Player's Discord username", true)
                    .addOption(OptionType.NUMBER, "valor", "Amount to send", true),
                        
                Commands.slash("vincular", "Link your Discord account with your Minecraft account")
                    .addOption(OptionType.STRING, "codigo", "Linking code generated in /linkdiscord", true),
                        
                Commands.slash("historico", "View your transaction history")
                    .addOption(OptionType.INTEGER, "pagina", "Page number", false),
                        
                Commands.slash("top", "View the ranking of the richest players")
                    .addOption(OptionType.INTEGER, "pagina", "Page number", false),
                        
                Commands.slash("stats", "View your economy statistics"),
                        
                Commands.slash("banco", "Banking system commands")
                    .addSubcommands(
                        new SubcommandData("depositar", "Deposit money in the bank")
                                    .addOption(OptionType.NUMBER, "valor", "Amount to deposit", true),
                        new SubcommandData("sacar", "Withdraw money from the bank")
                                    .addOption(OptionType.NUMBER, "valor", "Amount to withdraw", true),
                        new SubcommandData("info", "View your bank account information")
                    ),
                        
                Commands.slash("emprestimo", "Loan system commands")
                    .addSubcommands(
                        new SubcommandData("pegar", "Take out a loan")
                                    .addOption(OptionType.NUMBER, "valor", "Loan amount", true),
                        new SubcommandData("pagar", "Pay your loan")
                                    .addOption(OptionType.NUMBER, "valor", "Amount to pay", true),
                        new SubcommandData("info", "View your loan information")
                    ),
                        
                Commands.slash("diario", "Collect your daily reward"),
                        
                Commands.slash("conquistas", "View your unlocked achievements"),
                        
                Commands.slash("solicitar", "Payment request commands")
                    .addSubcommands(
                        new SubcommandData("criar", "Create a payment request")
                                    .addOption(OptionType.STRING, "usuario", "Player who must pay", true)
                                    .addOption(OptionType.NUMBER, "valor", "Requested amount", true)
                                    .addOption(OptionType.STRING, "motivo", "Request reason", false),
                        new SubcommandData("aceitar", "Accept a payment request")
                                    .addOption(OptionType.STRING, "id", "Request ID", true),
                        new SubcommandData("recusar", "Decline a payment request")
                                    .addOption(OptionType.STRING, "id", "Request ID", true),
                        new SubcommandData("listar", "List your pending requests")
                ),
                        
                Commands.slash("ecoadmin", "Administrative economy commands")
                    .addSubcommands(
                        new SubcommandData("dar", "Give money to a player")
                                    .addOption(OptionType.STRING, "usuario", "Player name", true)
                                    .addOption(OptionType.NUMBER, "valor", "Amount to give", true),
                        new SubcommandData("remover", "Remove money from a player")
                                    .addOption(OptionType.STRING, "usuario", "Player name", true)
                                    .addOption(OptionType.NUMBER, "valor", "Amount to remove", true),
                        new SubcommandData("definir", "Set a player's balance")
                                    .addOption(OptionType.STRING, "usuario", "Player name", true)
                                    .addOption(OptionType.NUMBER, "valor", "New balance", true),
                        new SubcommandData("reset", "Reset a player's account")
                                    .addOption(OptionType.STRING, "usuario", "Player name", true),
                        new SubcommandData("reload", "Reload the plugin settings")
                    )
            ).queue(
                success -> logger.info("[SolriDex] Discord commands registered successfully!"),
                error -> logger.severe("[SolriDex] Error registering Discord commands: " + error.getMessage())
            );
            
        } catch (Exception e) {
            // Only exceptions thrown while building or queueing the request land here; a rejection
            // from Discord goes to the error callback passed to queue instead.
            logger.severe("[SolriDex] Error registering Discord commands: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shuts down Discord connection
     */
    public void shutdown() {
        // jda is non-null whenever build returned, even if awaitReady then failed, so a partly
        // started bot is still shut down.
        if (jda != null) {
            jda.shutdown();
            logger.info("[SolriDex] Discord bot disconnected");
        }
    }

    /**
     * Checks if Discord is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets JDA instance
     */
    public JDA getJDA() {
        // Returns null when Discord is disabled or JDABuilder.build did not return.
        return jda;
    }

    /**
     * Gets account linker
     */
    public DiscordAccountLinker getAccountLinker() {
        return accountLinker;
    }

    /**
     * Gets notification manager
     */
    public DiscordNotificationManager getNotificationManager() {
        return notificationManager;
    }
}
