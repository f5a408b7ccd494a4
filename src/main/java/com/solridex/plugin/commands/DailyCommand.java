/*
 * Grants a currency reward at most once per 24 hours, sized as a configured base amount plus a
 * per-day bonus times the player's consecutive-claim streak. The player's account holds the last
 * claim time and the streak. A claim checks the cooldown first, then updates the streak, credits
 * the balance, records the time and requests an asynchronous save, before reporting the breakdown
 * in chat and on the action bar.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.economy.EconomyManager;

import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for daily reward
 */
public class DailyCommand implements CommandExecutor {
    
    private final SolriDexPlugin plugin;
    private final EconomyManager economyManager;
    private final double baseReward;
    private final double streakBonus;
    
    public DailyCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.economyManager = plugin.getEconomyManager();
        // Both values are read once at construction, with defaults of 100 and 10, so later config
        // changes do not reach an existing instance.
        this.baseReward = plugin.getConfig().getDouble("daily-rewards.base-amount", 100.0);
        this.streakBonus = plugin.getConfig().getDouble("daily-rewards.streak-bonus", 10.0);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        PlayerAccount account = economyManager.getOrCreateAccount(player);
        
        long currentTime = System.currentTimeMillis();
        // A stored time of zero or less is treated as never having claimed, which skips both the
        // cooldown and the streak-continuation check.
        long lastReward = account.getLastDailyReward();
        long timeSinceLastReward = currentTime - lastReward;
        // toHours truncates, so 23h59m counts as 23 and is still on cooldown. Anything under 49
        // hours counts as at most 48 and keeps the streak going.
        long hoursSinceLastReward = TimeUnit.MILLISECONDS.toHours(timeSinceLastReward);
        
        // Check if 24 hours have passed since last reward
        if (lastReward > 0 && hoursSinceLastReward < 24) {
            // Time left until the 24 hour cooldown ends
            long timeRemaining = TimeUnit.HOURS.toMillis(24) - timeSinceLastReward;
            // For example, a claim made 20h30m ago leaves 3h30m, giving hoursRemaining 3 and,
            // after the modulo, minutesRemaining 30.
            long hoursRemaining = TimeUnit.MILLISECONDS.toHours(timeRemaining);
            long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(timeRemaining) % 60;
            
            player.sendMessage("§8§m                                           ");
            player.sendMessage("§c§l✖ REWARD ALREADY COLLECTED");
            player.sendMessage("");
            player.sendMessage("  §7You have already collected your daily reward!");
            player.sendMessage("  §7Come back in: §e" + hoursRemaining + "h " + minutesRemaining + "m");
            player.sendMessage("");
            player.sendMessage("  §7Current streak: §a" + account.getLoginStreak() + " days");
            player.sendMessage("§8§m                                           ");
            return true;
        }
        
        // Update streak
        if (lastReward > 0 && hoursSinceLastReward <= 48) {
            // Within 48 hours, continue streak
            account.incrementLoginStreak();
        } else if (lastReward > 0) {
            // More than 48 hours, reset streak
            account.resetLoginStreak();
            account.setLoginStreak(1);
        } else {
            // First login
            account.setLoginStreak(1);
        }
        
        // Calculate total reward
        int streak = account.getLoginStreak();
        // The streak is updated before this line, so with the defaults a first claim pays 100 + 1
        // × 10 = 110 and a fifth consecutive day pays 150.
        double reward = baseReward + (streak * streakBonus);
        
        // Give reward
        account.addBalance(reward);
        // Recording the claim time after crediting starts the next 24-hour cooldown from this
        // moment.
        account.setLastDailyReward(currentTime);
        // The changed account is saved through the economy manager's asynchronous save, so the
        // command does not wait on storage.
        economyManager.saveDataAsync();
        
        // Message
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l✓ DAILY REWARD COLLECTED!");
        player.sendMessage("");
        player.sendMessage("  §7Base reward: §e" + economyManager.formatBalance(baseReward));
        player.sendMessage("  §7Streak bonus: §a" + economyManager.formatBalance(streak * streakBonus));
        player.sendMessage("  §7Total received: §6§l" + economyManager.formatBalance(reward));
        player.sendMessage("");
        player.sendMessage("  §7Current streak: §a§l" + streak + " days");
        // This shows only the per-day increment, not the next day's total.
        player.sendMessage("  §7Next bonus: §e+" + economyManager.formatBalance(streakBonus));
        player.sendMessage("");
        player.sendMessage("  §7Come back tomorrow to keep your streak!");
        player.sendMessage("§8§m                                           ");
        
        // Action bar notification
        player.sendActionBar("§a✓ Daily reward: " + economyManager.formatBalance(reward) + " §7(Streak: " + streak + ")");
        
        return true;
    }
}
