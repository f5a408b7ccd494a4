/*
 * Handles the /pay command, in which a player sends money to another player who is online or has
 * joined before, and suggests names and amounts while typing. onCommand checks the sender, the
 * argument count, the target, the amount format and the configured minimum and maximum. It then
 * asks the economy manager for a fee and requires the sender to hold the amount plus the fee
 * before calling transferBalance with the amount alone. On success it prints a receipt to the
 * sender and, when the recipient is online, a matching notice with an action bar and a sound.
 * Every path returns true, so Bukkit never prints the command's usage text.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PayCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;

    public PayCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away because the payer's balance is looked up
        // through a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c§l✖ §cOnly players can use this command!");
            return true;
        }

        // Exactly two arguments are required, so a trailing note or extra word fails with the
        // usage line rather than being ignored.
        if (args.length != 2) {
            sender.sendMessage("§c§l✖ §cCorrect usage: §e/pay <player> <amount>");
            return true;
        }

        Player player = (Player) sender;
        String targetName = args[0];
        String amountStr = args[1];

        // Check if target is valid
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // Names the server has never seen are refused, while online players pass even when
        // hasPlayedBefore is false, which covers someone in their first session.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage("§c§l✖ §cPlayer §e" + targetName + " §chas never played on this server!");
            return true;
        }

        // The comparison is by UUID, so typing one's own name in different capitalisation is still
        // caught.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§c§l✖ §cYou cannot pay yourself!");
            return true;
        }

        // Parse amount
        double amount;
        try {
            // For example, "12.5" parses to 12.5, while "12,5" or "ten" lands in the catch.
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l✖ §cInvalid value! Use numbers only.");
            return true;
        }

        // Zero and negatives are stopped here, before the configured limits, so a minimum
        // configured at or below zero cannot let them through.
        if (amount <= 0) {
            player.sendMessage("§c§l✖ §cThe value must be greater than zero!");
            return true;
        }

        // Check minimum amount
        double minTransfer = plugin.getConfig().getDouble("economy.min-transfer", 1.0);
        // With the default minimum of 1.0, an amount of 0.5 is refused, and the message shows the
        // minimum as formatted by the economy manager.
        if (amount < minTransfer) {
            player.sendMessage("§c§l✖ §cThe minimum transfer value is " + plugin.getEconomyManager().formatBalance(minTransfer) + "!");
            return true;
        }

        // Check maximum amount
        double maxTransfer = plugin.getConfig().getDouble("economy.max-transfer", 10000.0);
        // Both limits are read from the config on every call, so a config reload applies without
        // re-registering the command; the default cap is 10000.0.
        if (amount > maxTransfer) {
            player.sendMessage("§c§l✖ §cThe maximum transfer value is " + plugin.getEconomyManager().formatBalance(maxTransfer) + "!");
            return true;
        }

        // Calculate and check fee
        double fee = plugin.getEconomyManager().getTransactionFee(amount);
        // The balance check uses the sum: 100 with a fee of 2 needs 102, while transferBalance
        // below receives only 100.
        double totalRequired = amount + fee;

        // On a shortfall, the current balance and the required total are shown, with the fee line
        // only when the fee is positive.
        if (!plugin.getEconomyManager().hasBalance(player, totalRequired)) {
            double currentBalance = plugin.getEconomyManager().getBalance(player);
            
            player.sendMessage("");
            player.sendMessage("  §c§l✖ INSUFFICIENT BALANCE");
            player.sendMessage("");
            player.sendMessage("  §f┃ §7Your balance: §c" + plugin.getEconomyManager().formatBalance(currentBalance));
            player.sendMessage("  §f┃ §7Required: §e" + plugin.getEconomyManager().formatBalance(totalRequired));
            
            if (fee > 0) {
                player.sendMessage("  §f┃ §7Fee: §c" + plugin.getEconomyManager().formatBalance(fee));
            }
            
            player.sendMessage("");
            return true;
        }

        // Execute the payment
        boolean success = plugin.getEconomyManager().transferBalance(player, target, amount);

        // transferBalance reports the outcome as a boolean; on false, only a short error is sent
        // and the recipient hears nothing.
        if (success) {
            // Success message for sender
            player.sendMessage("");
            player.sendMessage("§8§m                                                                  ");
            player.sendMessage("");
            player.sendMessage("  §a§l✓ §2§lPAYMENT COMPLETED SUCCESSFULLY");
            player.sendMessage("");
            player.sendMessage("§8§m                                                                  ");
            player.sendMessage("");
            player.sendMessage("  §f┃ §7Amount Sent");
            player.sendMessage("  §f┃ §a§l" + plugin.getEconomyManager().formatBalance(amount));
            player.sendMessage("");
            
            // getName can return null for an offline player, so the name typed in the command is
            // shown instead.
            String displayTargetName = target.getName() != null ? target.getName() : targetName;
            player.sendMessage("  §f┃ §7Recipient: §f" + displayTargetName);
            
            if (fee > 0) {
                player.sendMessage("  §f┃ §7Fee: §c-" + plugin.getEconomyManager().formatBalance(fee));
            }
            
            // The balance is read again after the transfer, so the receipt shows what the economy
            // manager now holds.
            var newBalance = plugin.getEconomyManager().formatBalance(
                plugin.getEconomyManager().getBalance(player)
            );
            
            player.sendMessage("  §f┃ §7New Balance: §a" + newBalance);
            player.sendMessage("");
            player.sendMessage("§8§m                                                                  ");

            // Notify the recipient if online
            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                // getPlayer is still checked for null before use, even after isOnline returned
                // true.
                if (targetPlayer != null) {
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("§8§m                                                                  ");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §a§l✓ §2§lPAYMENT RECEIVED");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("§8§m                                                                  ");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §f┃ §7Amount Received");
                    targetPlayer.sendMessage("  §f┃ §a§l+" + plugin.getEconomyManager().formatBalance(amount));
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §f┃ §7Sender: §f" + player.getName());
                    
                    // The balance is read through the OfflinePlayer target, the same object that
                    // was passed to transferBalance.
                    var receiverNewBalance = plugin.getEconomyManager().formatBalance(
                        plugin.getEconomyManager().getBalance(target)
                    );
                    
                    targetPlayer.sendMessage("  §f┃ §7New Balance: §a" + receiverNewBalance);
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("§8§m                                                                  ");
                    
                    // Send the message in the action bar
                    targetPlayer.sendActionBar("§a§l+§a§l" + plugin.getEconomyManager().formatBalance(amount) + " §7from §f" + player.getName());
                    
                    // Play sound for the recipient
                    targetPlayer.playSound(targetPlayer.getLocation(), "entity.experience_orb.pickup", 1.0f, 1.0f);
                }
            }
            
            // Show action bar for sender
            player.sendActionBar("§c§l-§c§l" + plugin.getEconomyManager().formatBalance(amount + fee) + " §7to §f" + displayTargetName);
            
            // Play success sound
            player.playSound(player.getLocation(), "entity.player.levelup", 0.5f, 1.0f);

        } else {
            player.sendMessage("§c§l✖ §cError making payment! Try again.");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A new list is built on each call, and argument positions beyond the second get no
        // suggestions.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Suggest online player names
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Matching ignores case and skips the sender, so typing "st" offers every other
                // online name starting with "st" or "ST".
                if (!player.equals(sender) && player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            // Suggest some common amounts
            List<String> amounts = List.of("10", "50", "100", "500", "1000");
            for (String amount : amounts) {
                // This is a plain prefix match on the text: "1" offers 10, 100 and 1000, and an
                // empty second argument offers all five.
                if (amount.startsWith(args[1])) {
                    completions.add(amount);
                }
            }
        }

        return completions;
    }
}
