/*
 * Sends economy events to Discord as direct messages to linked players and as embeds in configured
 * log and announcement channels. The JDA client arrives later through setJDA, and until then, or
 * whenever discord.enabled is false, every send method returns without doing anything. Each notify
 * and log method checks its own config toggle, builds an embed with DiscordEmbedBuilder and with
 * amounts formatted by the economy manager, then passes it to a send method. The DM send methods
 * look up the player's Discord ID through the account linker. notifyInGame instead messages the
 * player on the Minecraft server.
 */
package com.solridex.plugin.discord;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Achievement;

import java.util.UUID;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Manages sending Discord notifications
 * Sends private messages and messages to configured channels
 */
public class DiscordNotificationManager {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final DiscordAccountLinker accountLinker;
    /**
     * Set only by setJDA once the bot is ready; it is null before that or when setup failed, which
     * every send method checks.
     */
    private JDA jda;

    public DiscordNotificationManager(SolriDexPlugin plugin, DiscordAccountLinker accountLinker) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accountLinker = accountLinker;
    }

    /**
     * Set JDA instance (called after Discord initialization)
     */
    public void setJDA(JDA jda) {
        this.jda = jda;
    }

    /**
     * Send private message (DM) to player
     * 
     * @param minecraftUUID Player's Minecraft UUID
     * @param message Message to be sent
     */
    public void sendDirectMessage(UUID minecraftUUID, String message) {
        // Players with no linked Discord ID are skipped without any log.
        if (!isEnabled() || jda == null) return;

        String discordID = accountLinker.getDiscordID(minecraftUUID);
        if (discordID == null) return;

        try {
            // complete() blocks this thread on the user lookup, and only that lookup runs inside
            // the try; opening the private channel and sending the message are queued and finish
            // later.
            User user = jda.retrieveUserById(discordID).complete();
            if (user != null) {
                user.openPrivateChannel()
                    .queue(channel -> channel.sendMessage(message).queue());
            }
        } catch (Exception e) {
            logger.warning("[SolriDex] Error sending Discord DM: " + e.getMessage());
        }
    }

    /**
     * Send embed message to player's DM
     */
    public void sendDirectMessageEmbed(UUID minecraftUUID, MessageEmbed embed) {
        if (!isEnabled() || jda == null) return;

        String discordID = accountLinker.getDiscordID(minecraftUUID);
        if (discordID == null) return;

        try {
            // Follows the same lookup-then-queue order as sendDirectMessage, but sends an embed
            // instead of plain text.
            User user = jda.retrieveUserById(discordID).complete();
            if (user != null) {
                user.openPrivateChannel()
                    .queue(channel -> channel.sendMessageEmbeds(embed).queue());
            }
        } catch (Exception e) {
            logger.warning("[SolriDex] Error sending Discord DM: " + e.getMessage());
        }
    }

    /**
     * Send message to logs channel
     */
    public void sendToLogChannel(MessageEmbed embed) {
        if (!isEnabled() || jda == null) return;

        // A channel ID of 0, the default when the key is missing, means no log channel is set. An
        // ID the bot cannot see gives a null channel and is skipped.
        long channelId = plugin.getConfig().getLong("discord.channels.logs", 0);
        if (channelId == 0) return;

        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                channel.sendMessageEmbeds(embed).queue();
            }
        } catch (Exception e) {
            logger.warning("[SolriDex] Error sending message in logs channel: " + e.getMessage());
        }
    }

    /**
     * Send message to announcements channel
     */
    public void sendToAnnouncementChannel(MessageEmbed embed) {
        if (!isEnabled() || jda == null) return;

        // The same rule that 0 means off applies here, read from discord.channels.announcements.
        long channelId = plugin.getConfig().getLong("discord.channels.announcements", 0);
        if (channelId == 0) return;

        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                channel.sendMessageEmbeds(embed).queue();
            }
        } catch (Exception e) {
            logger.warning("[SolriDex] Error sending message in announcements channel: " + e.getMessage());
        }
    }

    /**
     * Sends a payment received notification
     */
    public void notifyTransactionReceived(OfflinePlayer receiver, OfflinePlayer sender, double amount) {
        // This toggle defaults to true, so a config without the key still sends the DM.
        if (!plugin.getConfig().getBoolean("discord.notifications.dm-on-receive", true)) return;

        String formattedAmount = plugin.getEconomyManager().formatBalance(amount);
        MessageEmbed embed = DiscordEmbedBuilder.success(
                "Payment Received",
                String.format("You received **%s** from **%s**!", formattedAmount, sender.getName())
        );

        sendDirectMessageEmbed(receiver.getUniqueId(), embed);
    }

    /**
     * Sends a payment request notification
     */
    public void notifyPaymentRequest(OfflinePlayer receiver, OfflinePlayer sender, 
                                     double amount, String reason, String requestId) {
        if (!plugin.getConfig().getBoolean("discord.notifications.dm-on-request", true)) return;

        String formattedAmount = plugin.getEconomyManager().formatBalance(amount);
        MessageEmbed embed = DiscordEmbedBuilder.paymentRequest(
                sender.getName(),
                receiver.getName(),
                formattedAmount,
                reason,
                requestId
        );

        sendDirectMessageEmbed(receiver.getUniqueId(), embed);
    }

    /**
     * Sends an unlocked achievement notification
     */
    public void notifyAchievement(Player player, Achievement achievement) {
        if (!plugin.getConfig().getBoolean("discord.notifications.dm-on-achievement", true)) return;

        MessageEmbed embed = DiscordEmbedBuilder.achievement(
                achievement.getName(),
                achievement.getDescription(),
                plugin.getEconomyManager().formatBalance(achievement.getReward())
        );

        sendDirectMessageEmbed(player.getUniqueId(), embed);

        // The embed built for the DM is reused for the announcement. This toggle defaults to
        // false, so channel announcements need an explicit opt-in.
        if (plugin.getConfig().getBoolean("discord.notifications.channel-announce-achievements", false)) {
            sendToAnnouncementChannel(embed);
        }
    }

    /**
     * Notifies the player that the daily reward is available
     */
    public void notifyDailyRewardReady(UUID minecraftUUID, String playerName) {
        // Unlike the other DM toggles, this one defaults to false, so the reminder is off unless
        // the config enables it.
        if (!plugin.getConfig().getBoolean("discord.notifications.dm-on-daily-ready", false)) return;

        MessageEmbed embed = DiscordEmbedBuilder.info(
                "Daily Reward Available",
                String.format("Hello **%s**! Your daily reward is available. Use `/diario` to collect it!", playerName)
        );
        sendDirectMessageEmbed(minecraftUUID, embed);
    }

    /**
     * Log transaction to logs channel
     */
    public void logTransaction(String sender, String receiver, double amount, String source) {
        // Defaults to true, so every call reaches the log channel unless the key is set to false.
        if (!plugin.getConfig().getBoolean("discord.logs.log-all-transactions", true)) return;

        String formattedAmount = plugin.getEconomyManager().formatBalance(amount);
        MessageEmbed embed = DiscordEmbedBuilder.transaction(
                sender,
                receiver,
                formattedAmount,
                plugin.getEconomyManager().formatBalance(0.0),
                "N/A"
        );

        sendToLogChannel(embed);
    }

    /**
     * Notifies the player in Minecraft
     */
    public void notifyInGame(UUID minecraftUUID, String message) {
        Player player = plugin.getServer().getPlayer(minecraftUUID);
        if (player != null && player.isOnline()) {
            player.sendMessage("\u00a78[\u00a79Discord\u00a78] \u00a7f" + message);
        }
    }

    /**
     * Check if Discord is enabled
     */
    private boolean isEnabled() {
        // Rereads the config on each call instead of using DiscordIntegration's flag, so it can
        // return true after setup failed; the jda null checks stop sends in that case.
        return plugin.getConfig().getBoolean("discord.enabled", false);
    }
}
