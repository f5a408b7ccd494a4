/*
 * Answers three Discord slash commands against the Minecraft economy: showing a balance, paying
 * another player, and linking a Discord account to a Minecraft UUID. onSlashCommandInteraction
 * dispatches by command name. Each handler resolves the caller's Minecraft account through the
 * account linker, checks the options, calls the economy manager and replies once. Error replies
 * are ephemeral so only the caller sees them, while a successful payment is posted openly in the
 * channel.
 */
package com.solridex.plugin.discord;

import com.solridex.plugin.SolriDexPlugin;

import java.util.UUID;
import java.util.logging.Logger;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Discord transaction listener
 * Processes Discord slash commands
 */
public class DiscordTransactionListener extends ListenerAdapter {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final DiscordAccountLinker accountLinker;

    public DiscordTransactionListener(SolriDexPlugin plugin, DiscordAccountLinker accountLinker) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accountLinker = accountLinker;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Any other command name falls through with no reply from this listener.
        switch (event.getName()) {
            case "saldo" -> handleBalance(event);
            case "pagar" -> handlePay(event);
            case "vincular" -> handleLink(event);
        }
    }

    /**
     * Handle /saldo command
     */
    private void handleBalance(SlashCommandInteractionEvent event) {
        String discordID = event.getUser().getId();
        
        // Get linked Minecraft account
        UUID minecraftUUID = accountLinker.getMinecraftUUID(discordID);
        // Each branch of every handler ends in exactly one reply, which is how the interaction
        // gets acknowledged.
        if (minecraftUUID == null) {
            event.reply("\u274c Your Discord account is not linked to any Minecraft account!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Get player balance
        OfflinePlayer player = Bukkit.getOfflinePlayer(minecraftUUID);
        double balance = plugin.getEconomyManager().getBalance(player);

        String message = String.format("\ud83d\udcb0 Your balance: **%s**", plugin.getEconomyManager().formatBalance(balance));
        event.reply(message)
                .setEphemeral(true)
                .queue();
    }

    /**
     * Handle /pagar command
     */
    private void handlePay(SlashCommandInteractionEvent event) {
        String discordID = event.getUser().getId();
        
        // Get sender's Minecraft account
        UUID senderUUID = accountLinker.getMinecraftUUID(discordID);
        if (senderUUID == null) {
            event.reply("\u274c Your Discord account is not linked to any Minecraft account!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Get parameters
        String targetPlayerName = event.getOption("usuario").getAsString();
        double amount = event.getOption("valor").getAsDouble();
        
        // Zero and negative amounts are refused before any player lookup, so transferBalance never
        // receives them.
        if (amount <= 0) {
            event.reply("\u274c The value must be greater than zero!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        OfflinePlayer sender = Bukkit.getOfflinePlayer(senderUUID);
        // A lookup by name can return a player who has never joined; the check below treats such a
        // target as not found unless they are online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetPlayerName);

        // Check if player exists
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            event.reply("\u274c Player not found!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Check if has balance
        double fee = plugin.getEconomyManager().getTransactionFee(amount);
        double totalRequired = amount + fee;
        
        if (!plugin.getEconomyManager().hasBalance(sender, totalRequired)) {
            event.reply(String.format("\u274c Insufficient balance! You have %s but need %s",
                    plugin.getEconomyManager().formatBalance(plugin.getEconomyManager().getBalance(sender)),
                    plugin.getEconomyManager().formatBalance(totalRequired)))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Transfer balance
        boolean success = plugin.getEconomyManager().transferBalance(sender, target, amount);
        
        // The new balance in the reply is read after the transfer, and the reply is not ephemeral,
        // so the whole channel sees the payment.
        if (success) {
            String message = String.format("\u2705 Payment completed successfully!\n**Amount:** %s\n**Recipient:** %s\n**Fee:** %s\n**New balance:** %s",
                    plugin.getEconomyManager().formatBalance(amount),
                    target.getName(),
                    plugin.getEconomyManager().formatBalance(fee),
                    plugin.getEconomyManager().formatBalance(plugin.getEconomyManager().getBalance(sender)));
            
            event.reply(message)
                    .setEphemeral(false)
                    .queue();
            
            // %s%.2f puts the currency symbol directly before the amount rounded to two decimals,
            // so 12.5 logs as the symbol followed by 12.50.
            logger.info(String.format("[SolriDex Discord] %s (Discord: %s) paid %s%.2f to %s",
                    sender.getName(), discordID, plugin.getEconomyManager().getCurrencySymbol(), amount, target.getName()));
        } else {
            event.reply("\u274c Error completing the transaction!")
                    .setEphemeral(true)
                    .queue();
        }
    }

    /**
     * Handle /vincular command
     */
    private void handleLink(SlashCommandInteractionEvent event) {
        String discordID = event.getUser().getId();
        
        // Get linking code
        String linkCode = event.getOption("codigo").getAsString();
        
        // Validate code format
        if (!isValidLinkCode(linkCode)) {
            event.reply("\u274c Invalid linking code!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Get Minecraft UUID from code
        UUID minecraftUUID = extractUUIDFromCode(linkCode);
        // A string can pass the length-and-dash check and still fail parsing, for example 36
        // characters with a single dash, which ends here.
        if (minecraftUUID == null) {
            event.reply("\u274c Error processing the code!")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Link accounts
        OfflinePlayer player = Bukkit.getOfflinePlayer(minecraftUUID);
        // Links the caller's Discord ID to the UUID read from the code and stores the player's
        // current name with it.
        accountLinker.linkAccounts(minecraftUUID, discordID, player.getName());

        event.reply(String.format("\u2705 Account linked successfully! Welcome, %s!", player.getName()))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Validates the linking code format
     */
    private boolean isValidLinkCode(String code) {
        // Simple format: full UUID
        return code != null && code.length() == 36 && code.contains("-");
    }

    /**
     * Extracts the UUID from the linking code
     */
    private UUID extractUUIDFromCode(String code) {
        try {
            // fromString rejects malformed text with IllegalArgumentException, which becomes null
            // so handleLink can reply with an error.
            return UUID.fromString(code);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
