package com.solridex.plugin.discord;

import com.solridex.plugin.SolriDexPlugin;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Automatically links Discord and Minecraft accounts
 * when the Discord username matches a Minecraft player name.
 */
public class DiscordAutoLinker {
    
    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final DiscordAccountLinker accountLinker;
    
    
    public DiscordAutoLinker(SolriDexPlugin plugin, DiscordAccountLinker accountLinker) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accountLinker = accountLinker;
    }
    
    /**
     * Tries to automatically link a Discord account to a Minecraft player.
     * 
     * @param discordID The Discord user ID
     * @param discordUsername The Discord username
     * @return The UUID of the linked player, or null if not found or not linked
     */
    public UUID tryAutoLink(String discordID, String discordUsername) {
        // Check if already linked
        if (accountLinker.isDiscordLinked(discordID)) {
            return accountLinker.getMinecraftUUID(discordID);
        }
        
        // Try to find online player
        Player onlinePlayer = findOnlinePlayer(discordUsername);
        if (onlinePlayer != null) {
            return attemptLink(discordID, discordUsername, onlinePlayer.getUniqueId(), onlinePlayer.getName());
        }
        
        // Try to find offline player
        OfflinePlayer offlinePlayer = findOfflinePlayer(discordUsername);
        if (offlinePlayer != null) {
            return attemptLink(discordID, discordUsername, offlinePlayer.getUniqueId(), offlinePlayer.getName());
        }
        
        return null;
    }
    
    /**
     * Tries to find an online player that matches the Discord username.
     */
    private Player findOnlinePlayer(String discordUsername) {
        String cleanUsername = cleanUsername(discordUsername);
        
        // Try exact match
        Player exactMatch = Bukkit.getPlayer(cleanUsername);
        if (exactMatch != null && exactMatch.isOnline()) {
            return exactMatch;
        }
        
        // Try case-insensitive match
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(cleanUsername)) {
                return player;
            }
        }
        
        return null;
    }
    
    /**
     * Tries to find an offline player that matches the Discord username.
     */
    private OfflinePlayer findOfflinePlayer(String discordUsername) {
        String cleanUsername = cleanUsername(discordUsername);
        
        // Try exact match
        OfflinePlayer exactMatch = Bukkit.getOfflinePlayer(cleanUsername);
        if (exactMatch.hasPlayedBefore()) {
            return exactMatch;
        }
        
        // Try case-insensitive match
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.getName() != null && player.getName().equalsIgnoreCase(cleanUsername)) {
                return player;
            }
        }
        
        return null;
    }
    
    /**
     * Attempts to create the link between Discord and Minecraft.
     */
    private UUID attemptLink(String discordID, String discordUsername, UUID minecraftUUID, String minecraftName) {
        // Check if account is already linked
        if (accountLinker.isLinked(minecraftUUID)) {
            String existingDiscordID = accountLinker.getDiscordID(minecraftUUID);
            if (!existingDiscordID.equals(discordID)) {
                logger.warning(String.format(
                    "[AutoLink] Link attempt for %s (Discord: %s) failed - already linked to another Discord account",
                    minecraftName, discordUsername
                ));
                return null;
            }
            return minecraftUUID;
        }
        
        // Check if auto-link is enabled
        if (!plugin.getConfig().getBoolean("discord.auto-link.enabled", true)) {
            return null;
        }
        
        // Check if it requires manual confirmation
        boolean requireConfirmation = plugin.getConfig().getBoolean("discord.auto-link.require-confirmation", false);
        
        if (requireConfirmation) {
            // Log that confirmation is required
            logger.info(String.format(
                "[AutoLink] Automatic linking requires confirmation: %s <-> %s (Discord: %s)",
                minecraftName, minecraftUUID, discordUsername
            ));
            return null; // Don't link automatically
        }
        
        // Create the link automatically
        accountLinker.linkAccounts(minecraftUUID, discordID, minecraftName);
        
        logger.info(String.format(
            "[AutoLink] \u2713 Automatic linking successful: %s (Minecraft) <-> %s (Discord)",
            minecraftName, discordUsername
        ));
        
        // Notify player if online
        Player player = Bukkit.getPlayer(minecraftUUID);
        if (player != null && player.isOnline()) {
            player.sendMessage("");
            player.sendMessage("\u00a78\u00a7m                                                                  ");
            player.sendMessage("");
            player.sendMessage("  \u00a7a\u00a7l\u2713 \u00a72\u00a7lACCOUNT AUTOMATICALLY LINKED");
            player.sendMessage("");
            player.sendMessage("  \u00a7f\u2713 Your account was linked to Discord: \u00a7e" + discordUsername);
            player.sendMessage("  \u00a7f\u2713 Now you can use economy commands on Discord!");
            player.sendMessage("");
            player.sendMessage("\u00a78\u00a7m                                                                  ");
            player.sendMessage("");
        }
        
        return minecraftUUID;
    }
    
    /**
     * Cleans the Discord username by removing leading/trailing spaces
     * and special characters.
     */
    private String cleanUsername(String username) {
        // Remove special characters and spaces
        return username.replaceAll("[^a-zA-Z0-9_]", "").trim();
    }
    
    /**
     * Checks if two usernames are similar (useful for fuzzy matching).
     */
    private boolean isSimilar(String name1, String name2) {
        String clean1 = cleanUsername(name1).toLowerCase();
        String clean2 = cleanUsername(name2).toLowerCase();
        
        // Exact match
        if (clean1.equals(clean2)) {
            return true;
        }
        
        // Contains match (one contains the other)
        if (clean1.contains(clean2) || clean2.contains(clean1)) {
            return true;
        }
        
        return false;
    }
}
