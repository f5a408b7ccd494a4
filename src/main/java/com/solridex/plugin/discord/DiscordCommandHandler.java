/*
 * Receives every Discord slash-command interaction through JDA's listener callback, routes it by
 * command name to a handler, and answers each one with an embed from DiscordEmbedBuilder. Handlers
 * that act for a player first map the caller's Discord ID to a Minecraft UUID through the account
 * linker, and reply with a private error when no link exists. A payment also resolves the
 * recipient, falling back to the auto-linker, and checks configured limits and the sender's
 * balance through the economy manager. It then defers the reply, runs the transfer on the Bukkit
 * main thread and finishes through the interaction hook. Several commands reply only with an
 * under-development notice.
 */
package com.solridex.plugin.discord;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.data.Transaction;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Handles Discord slash commands interactions
 */
public class DiscordCommandHandler extends ListenerAdapter {

    /**
     * Shared plugin handle. Every economy call, config lookup and feature check goes through it,
     * and it is the owner passed to the Bukkit scheduler in handlePay.
     */
    private final SolriDexPlugin plugin;
    /**
     * Taken from the plugin in the constructor, so messages written here land in the plugin's own
     * log.
     */
    private final Logger logger;
    /**
     * Maps Discord IDs to Minecraft UUIDs and turns one-time codes into links. It is used by
     * getLinkedUUID, handlePay and handleLink.
     */
    private final DiscordAccountLinker accountLinker;
    /**
     * Sends in-game messages to players and records payments made from Discord.
     */
    private final DiscordNotificationManager notificationManager;
    /**
     * Consulted only in handlePay, when the payment target has no stored link.
     */
    private final DiscordAutoLinker autoLinker;

    /**
     * All collaborators are injected, so the handler creates none of them and keeps no state
     * beyond these references.
     */
    public DiscordCommandHandler(SolriDexPlugin plugin, DiscordAccountLinker accountLinker,
            DiscordNotificationManager notificationManager, DiscordAutoLinker autoLinker) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accountLinker = accountLinker;
        this.notificationManager = notificationManager;
        this.autoLinker = autoLinker;
    }

    /**
     * JDA calls this for each slash command. The switch matches the exact registered command name,
     * so renaming a command on Discord means changing its case here. Any name not listed gets a
     * private error, so no interaction is left unanswered.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String command = event.getName();

        switch (command) {
            case "saldo" -> handleBalance(event);
            case "pagar" -> handlePay(event);
            case "vincular" -> handleLink(event);
            case "historico" -> handleHistory(event);
            case "top" -> handleTop(event);
            case "stats" -> handleStats(event);
            case "banco" -> handleBank(event);
            case "emprestimo" -> handleLoan(event);
            case "diario" -> handleDaily(event);
            case "conquistas" -> handleAchievements(event);
            case "solicitar" -> handleRequest(event);
            case "ecoadmin" -> handleAdmin(event);
            default -> event.reply("❌ Command not recognized!").setEphemeral(true).queue();
        }
    }

    // ==================== USER COMMANDS ====================

    private void handleBalance(SlashCommandInteractionEvent event) {
        // Null means the caller's Discord ID has no linked Minecraft account.
        UUID playerUUID = getLinkedUUID(event);

        if (playerUUID == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Account Not Linked",
                    "Your Discord account is not linked! Use `/vincular <code>` after generating the code in Minecraft with `/linkdiscord`"))
                    .setEphemeral(true).queue();
            return;
        }

        // Bukkit returns an OfflinePlayer for any UUID, whether or not that player is online.
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        double balance = plugin.getEconomyManager().getBalance(player);
        PlayerAccount account = plugin.getEconomyManager().getAccount(player);

        // Stays null unless the account exists and the "bank-system" feature is on.
        // DiscordEmbedBuilder.balance then leaves out the bank field entirely instead of showing
        // an empty one.
        String bankBalance = null;
        if (account != null && plugin.isFeatureEnabled("bank-system")) {
            bankBalance = plugin.getEconomyManager().formatBalance(account.getBankBalance());
        }

        var embed = DiscordEmbedBuilder.balance(
                player.getName(),
                plugin.getEconomyManager().formatBalance(balance),
                bankBalance);

        // The reply is ephemeral, so only the caller sees the balance.
        event.replyEmbeds(embed).setEphemeral(true).queue();
    }

    /**
     * Checks run in a fixed order: sender link, recipient link (with auto-link fallback), amount
     * range, self-payment, and finally balance including the fee. Each failure replies privately
     * and returns before anything is deferred or scheduled. Only when every check passes is the
     * reply deferred and the transfer queued on the main thread.
     */
    private void handlePay(SlashCommandInteractionEvent event) {
        UUID senderUUID = getLinkedUUID(event);

        if (senderUUID == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Account Not Linked",
                    "You need to link your account first! Use `/linkdiscord` in Minecraft to generate a code."))
                    .setEphemeral(true).queue();
            return;
        }

        // Get parameters
        var targetDiscordUser = event.getOption("usuario").getAsUser();
        // The Discord ID is the lookup key for linking. The username serves only the auto-link
        // attempt and the messages below.
        String targetDiscordID = targetDiscordUser.getId();
        String targetDiscordUsername = targetDiscordUser.getName();
        double amount = event.getOption("valor").getAsDouble();

        // Try to get the Minecraft UUID
        UUID targetUUID = accountLinker.getMinecraftUUID(targetDiscordID);

        // If not linked, try automatic linking
        if (targetUUID == null) {
            // Fallback lookup from the target's Discord ID and username. A non-null result means a
            // link was found or made, and the payment continues with that UUID.
            targetUUID = autoLinker.tryAutoLink(targetDiscordID, targetDiscordUsername);

            if (targetUUID == null) {
                // Automatic linking failed or feature is disabled
                event.replyEmbeds(DiscordEmbedBuilder.error("Unlinked User",
                        String.format(
                                "User **%s** does not have a linked Minecraft account!\n\n"
                                        + "**To link:**\n"
                                        + "1. The user must join the Minecraft server\n"
                                        + "2. Use the command `/linkdiscord`\n"
                                        + "3. Copy the generated code\n"
                                        + "4. Use `/vincular codigo:CODIGO` here on Discord\n\n"
                                        + "**Tip:** If the Minecraft name is the same as the Discord name, linking may happen automatically!",
                                targetDiscordUsername)))
                        .setEphemeral(true).queue();
                return;
            } else {
                // Automatic linking succeeded!
                logger.info(String.format("[AutoLink] Automatic linking completed for %s during payment",
                        targetDiscordUsername));
            }
        }

        // Validate amount
        double maxTransfer = plugin.getConfig().getDouble("discord.limits.max-transfer", 5000.0);
        // Limits come from config, with defaults of 1.0 and 5000.0, and both bounds are inclusive.
        // With the defaults, 5000 passes while 0.5 or 5000.01 is rejected.
        double minTransfer = plugin.getConfig().getDouble("discord.limits.min-transfer", 1.0);

        if (amount < minTransfer || amount > maxTransfer) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Invalid Amount",
                    String.format("The value must be between %s and %s",
                            plugin.getEconomyManager().formatBalance(minTransfer),
                            plugin.getEconomyManager().formatBalance(maxTransfer))))
                    .setEphemeral(true).queue();
            return;
        }

        OfflinePlayer sender = Bukkit.getOfflinePlayer(senderUUID);
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetUUID);

        // Compared after both UUIDs are resolved. This also catches a user who mentions themselves
        // or an account linked to their own player.
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Error", "You cannot pay yourself!"))
                    .setEphemeral(true).queue();
            return;
        }

        // Calculate fee
        double fee = plugin.getEconomyManager().getTransactionFee(amount);
        // The sender must cover the fee on top of the amount. For a payment of 100 with a fee of
        // 2, hasBalance is asked about 102, and the error message quotes both that total and the
        // current balance.
        double totalRequired = amount + fee;

        if (!plugin.getEconomyManager().hasBalance(sender, totalRequired)) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Insufficient Balance",
                    String.format("You need %s (amount + fee) but only have %s",
                            plugin.getEconomyManager().formatBalance(totalRequired),
                            plugin.getEconomyManager().formatBalance(
                                    plugin.getEconomyManager().getBalance(sender)))))
                    .setEphemeral(true).queue();
            return;
        }

        // Defer reply (transaction might take a moment)
        event.deferReply().setEphemeral(false).queue();

        // Perform transaction on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Runs in the scheduled task on the server's main thread, and the boolean from
            // transferBalance alone decides which embed is sent. Because the interaction was
            // already deferred, every answer from here on goes through event.getHook() rather than
            // event.reply.
            boolean success = plugin.getEconomyManager().transferBalance(sender, target, amount);

            if (success) {
                // Success embed
                var embed = DiscordEmbedBuilder.transaction(
                        sender.getName(),
                        target.getName(),
                        plugin.getEconomyManager().formatBalance(amount),
                        plugin.getEconomyManager().formatBalance(fee),
                        plugin.getEconomyManager()
                                .formatBalance(plugin.getEconomyManager().getBalance(sender)));

                // The deferred reply was made non-ephemeral, so the whole channel sees the
                // completed payment.
                event.getHook().sendMessageEmbeds(embed).queue();

                // Send in-game notification if configured
                if (plugin.getConfig().getBoolean("discord.transactions.notify-ingame", true)) {
                    // Goes to the recipient's UUID. The config flag defaults to true when the key
                    // is absent.
                    notificationManager.notifyInGame(target.getUniqueId(),
                            String.format("You received %s from %s via Discord!",
                                    plugin.getEconomyManager().formatBalance(amount),
                                    sender.getName()));
                }

                // Log the transaction
                notificationManager.logTransaction(sender.getName(), target.getName(), amount, "Discord");

                // Reached only on success, after the embed, the optional notification and the
                // transaction record.
                logger.info(String.format("[Discord] %s paid %s to %s",
                        sender.getName(),
                        plugin.getEconomyManager().formatBalance(amount),
                        target.getName()));
            } else {
                // Uses the same hook, so the failure message replaces the deferred "thinking"
                // state. No retry is attempted here; the user is told to try again.
                event.getHook().sendMessageEmbeds(DiscordEmbedBuilder.error("Transaction Error",
                        "Could not complete the transaction. Try again."))
                        .queue();
            }
        });
    }

    /**
     * Turns a one-time code into a link for the calling Discord user. Unlike the other user
     * handlers, it is meant for unlinked callers, so it does not use getLinkedUUID.
     */
    private void handleLink(SlashCommandInteractionEvent event) {
        String discordID = event.getUser().getId();
        String linkCode = event.getOption("codigo").getAsString();

        // Checked before the code is looked up, so an already-linked caller is turned away without
        // consumeLinkCode ever being called.
        if (accountLinker.isDiscordLinked(discordID)) {
            event.replyEmbeds(DiscordEmbedBuilder.warning("Already Linked",
                    "Your Discord account is already linked to a Minecraft account!"))
                    .setEphemeral(true).queue();
            return;
        }

        // Null covers every code the linker does not accept, whether unknown or expired.
        UUID playerUUID = accountLinker.consumeLinkCode(linkCode);
        if (playerUUID == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Invalid or Expired Code",
                    "The provided code is invalid or has already expired!\n\n"
                            + "**How to link:**\n"
                            + "1. In Minecraft, use `/linkdiscord`\n"
                            + "2. Copy the generated code (e.g.: ABC-123)\n"
                            + "3. Use `/vincular codigo:ABC-123` here on Discord\n\n"
                            + "**Note:** Codes expire in 5 minutes!"))
                    .setEphemeral(true).queue();
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        // A UUID with no join history and no current session is refused, so only players the
        // server has seen can be linked.
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Player Not Found",
                    "Could not find a player with this code!"))
                    .setEphemeral(true).queue();
            return;
        }

        // Stores the link together with the player's current name.
        accountLinker.linkAccounts(playerUUID, discordID, player.getName());

        event.replyEmbeds(DiscordEmbedBuilder.success("Account Linked!",
                String.format(
                        "✅ Your Discord account was successfully linked to the **%s** account!\n\n"
                                + "🎮 You can now use all economy commands directly from Discord!\n\n"
                                + "**Available commands:**\n"
                                + "• `/balance` - View your balance\n"
                                + "• `/pay` - Send money\n"
                                + "• `/history` - View transactions\n"
                                + "• `/stats` - View statistics\n"
                                + "• And much more!",
                        player.getName())))
                .setEphemeral(true).queue();

        // Notify to player in game
        notificationManager.notifyInGame(playerUUID,
                "§a✓ Your account was successfully linked to Discord!");
    }

    /**
     * Shows up to ten transactions for the caller. It requires a link first and the
     * "transaction-history" feature second, and answers in that order.
     */
    private void handleHistory(SlashCommandInteractionEvent event) {
        UUID playerUUID = getLinkedUUID(event);

        if (playerUUID == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Account Not Linked",
                    "You need to link your account first!"))
                    .setEphemeral(true).queue();
            return;
        }

        if (!plugin.isFeatureEnabled("transaction-history")) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Feature Disabled",
                    "Transaction history is disabled on the server!"))
                    .setEphemeral(true).queue();
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        // The limit of 10 is passed to the economy manager and repeated in the loop bound below.
        List<Transaction> transactions = plugin.getEconomyManager().getPlayerTransactions(playerUUID, 10);

        if (transactions.isEmpty()) {
            event.replyEmbeds(DiscordEmbedBuilder.info("Empty History",
                    "You do not have any recorded transactions yet!"))
                    .setEphemeral(true).queue();
            return;
        }

        // Build history embed
        var builder = DiscordEmbedBuilder.historyBuilder(player.getName(), 1, 1);
        // The footer always says page 1 of 1. Math.min keeps the loop inside the list when fewer
        // than ten transactions come back.
        for (int i = 0; i < Math.min(10, transactions.size()); i++) {
            Transaction t = transactions.get(i);
            // Marked outgoing only when this player is the sender. A null sender counts as
            // incoming.
            String emoji = t.getFromPlayer() != null && t.getFromPlayer().equals(playerUUID) ? "📤" : "📥";
            String otherParty = "System";

            // The other party is the sender if that isn't this player, otherwise the receiver if
            // that isn't this player, otherwise it stays "System". For example, sender = this
            // player and receiver = B gives 📤 and B, while sender = null and receiver = this
            // player gives 📥 and System.
            if (t.getFromPlayer() != null && !t.getFromPlayer().equals(playerUUID)) {
                otherParty = Bukkit.getOfflinePlayer(t.getFromPlayer()).getName();
            } else if (t.getToPlayer() != null && !t.getToPlayer().equals(playerUUID)) {
                otherParty = Bukkit.getOfflinePlayer(t.getToPlayer()).getName();
            }

            // Each transaction becomes one non-inline field, so entries stack vertically. The
            // field title is the emoji plus the enum constant name.
            builder.addField(
                    emoji + " " + t.getType().name(),
                    String.format("**%s** - %s\n%s",
                            plugin.getEconomyManager().formatBalance(t.getAmount()),
                            otherParty,
                            t.getReason()),
                    false);
        }

        event.replyEmbeds(builder.build()).setEphemeral(true).queue();
    }

    private void handleTop(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "The ranking command is still under development!"))
                .setEphemeral(true).queue();
    }

    /**
     * Requires both a link and an existing economy account, each checked with its own error reply,
     * before building a custom embed.
     */
    private void handleStats(SlashCommandInteractionEvent event) {
        UUID playerUUID = getLinkedUUID(event);

        if (playerUUID == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Account Not Linked",
                    "You need to link your account first!"))
                    .setEphemeral(true).queue();
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        PlayerAccount account = plugin.getEconomyManager().getAccount(player);

        if (account == null) {
            event.replyEmbeds(DiscordEmbedBuilder.error("Account Not Found",
                    "Could not find your account!"))
                    .setEphemeral(true).queue();
            return;
        }

        // These RGB values match DiscordEmbedBuilder's private INFO_COLOR, which cannot be reached
        // from here.
        var builder = DiscordEmbedBuilder.custom(
                new java.awt.Color(52, 152, 219),
                "📊 Statistics for " + player.getName());

        builder.addField("Total Balance", plugin.getEconomyManager().formatBalance(account.getBalance()), true);
        builder.addField("Bank Balance", plugin.getEconomyManager().formatBalance(account.getBankBalance()), true);

        builder.addField("Account Created", "Ativa", true);

        event.replyEmbeds(builder.build()).setEphemeral(true).queue();
    }

    private void handleBank(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "Banking commands via Discord are still under development!"))
                .setEphemeral(true).queue();
    }

    private void handleLoan(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "Loan commands via Discord are still under development!"))
                .setEphemeral(true).queue();
    }

    private void handleDaily(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "The daily reward command via Discord is still under development!"))
                .setEphemeral(true).queue();
    }

    private void handleAchievements(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "The achievements command via Discord is still under development!"))
                .setEphemeral(true).queue();
    }

    private void handleRequest(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "Payment request commands via Discord are still under development!"))
                .setEphemeral(true).queue();
    }

    // ==================== ADMIN COMMANDS ====================

    private void handleAdmin(SlashCommandInteractionEvent event) {
        event.replyEmbeds(DiscordEmbedBuilder.info("Under Development",
                "Administrative commands via Discord are still under development!"))
                .setEphemeral(true).queue();
    }

    // ==================== HELPER METHODS ====================

    private UUID getLinkedUUID(SlashCommandInteractionEvent event) {
        // The single place where the caller's Discord user ID becomes a Minecraft UUID. The
        // balance, pay, history and stats handlers treat a null return as "not linked" and stop
        // there.
        String discordID = event.getUser().getId();
        return accountLinker.getMinecraftUUID(discordID);
    }
}
