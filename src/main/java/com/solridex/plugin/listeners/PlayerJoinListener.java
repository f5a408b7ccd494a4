package com.solridex.plugin.listeners;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.economy.EconomyManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens for player join events to create economy accounts
 */
public class PlayerJoinListener implements Listener {

    private final SolriDexPlugin plugin;

    public PlayerJoinListener(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Create account if it doesn't exist
        PlayerAccount account = plugin.getEconomyManager().getAccount(player.getUniqueId());

        // A null lookup is the only case treated as a first join. Existing accounts just get their
        // last-seen time refreshed and see no welcome.
        if (account == null) {
            // New player, create account
            plugin.getEconomyManager().createAccount(player.getUniqueId(), player.getName());

            // Send welcome message
            player.sendMessage("§a§l[New Economy] §aWelcome to the server!");
            
            // Get formatted starting balance from the config
            EconomyManager economyManager = plugin.getEconomyManager();
            FileConfiguration config = plugin.getConfig();
            // The amount shown comes from config, falling back to 100.0 when the key is absent. It
            // is not read back from the account just created.
            double startingBalance = config.getDouble("economy.starting-balance", 100.0);
            String formattedBalance = economyManager.formatBalance(startingBalance);
            
            player.sendMessage("§e§l» §eYou received §a" + formattedBalance + " §eas your starting balance!");
            player.sendMessage("§e§l» §eUse §b/balance §eto view your current balance");
            player.sendMessage("§e§l» §eUse §b/economy ajuda §eto view all commands");
        } else {
            // Update last seen time
            account.updateLastSeen();
        }

        // Unpaid fines are auto-paid or the player is reminded of them
        plugin.getFineManager().handlePlayerJoin(player);
    }
}
