/*
 * Shows a player's balance, either the sender's own or another named player's, who may be offline,
 * and completes online player names. onCommand picks the target from the argument count, and
 * showBalance fetches the account through the economy manager. showBalance uses
 * sender.equals(target) to choose between a personal view with spending hints and an action bar,
 * and an inspection view with online status.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BalanceCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;

    public BalanceCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the sender's own balance is shown. Console and other non-player
        // senders are refused here because they have no account of their own.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§c§l[!] §cOnly players can use this command without arguments!");
                return true;
            }

            showBalance(sender, player);
            return true;
        }

        if (args.length == 1) {
            // Viewing your own balance needs no permission in this class. Naming a player requires
            // solridex.balance.others.
            if (!sender.hasPermission("solridex.balance.others")) {
                sender.sendMessage("§c§l[!] §cYou don't have permission to view other players' balances!");
                return true;
            }

            // Allows viewing offline players
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                sender.sendMessage("§c§l[!] §cPlayer §e" + args[0] + " §chas never played on this server!");
                return true;
            }

            showBalance(sender, target);
            return true;
        }

        // Two or more arguments always end up here, with the usage message.
        sender.sendMessage("§c§l[!] §cCorrect usage: §e/balance [player]");
        return true;
    }

    private void showBalance(CommandSender sender, OfflinePlayer target) {
        // The account comes from getOrCreateAccount rather than getBalance, and its balance is
        // read once and reused for every line below.
        PlayerAccount account = plugin.getEconomyManager().getOrCreateAccount(target);
        double balance = account.getBalance();

        // The layout is chosen by sender.equals(target) rather than by how many arguments were
        // given.
        if (sender.equals(target)) {
            // Viewing own balance
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            sender.sendMessage("  §6§l⚡ §e§lYOUR BALANCE §6§l⚡");
            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            sender.sendMessage("  §f┃ §7Current Balance");
            sender.sendMessage("  §f┃ §a§l" + plugin.getEconomyManager().formatBalance(balance));
            sender.sendMessage("");

            // The bands are checked in order, and anything below 50 (including negatives) counts
            // as low. A balance from 50 up to just under 1000 prints no hint. For example, 500
            // shows only the amount, while 1500 shows the "financially healthy" line.
            if (balance == 0) {
                sender.sendMessage("  §f┃ §c⚠ §7You're out of money!");
                sender.sendMessage("  §f┃ §7How about working or asking for help?");
            } else if (balance < 50) {
                sender.sendMessage("  §f┃ §e⚠ §7Your balance is low.");
                sender.sendMessage("  §f┃ §7Watch your spending!");
            } else if (balance >= 1000 && balance < 10000) {
                sender.sendMessage("  §f┃ §a✓ §7You are financially healthy!");
                sender.sendMessage("  §f┃ §7Keep it up!");
            } else if (balance >= 10000) {
                sender.sendMessage("  §f┃ §6★ §7You're rich!");
                sender.sendMessage("  §f┃ §7How about helping other players?");
            }

            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");

            // Only a Player can receive an action bar, so the cast is guarded.
            if (sender instanceof Player) {
                ((Player) sender).sendActionBar("§a§l" + plugin.getEconomyManager().formatBalance(balance));
            }
        } else {
            // Viewing other player's balance
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            // An offline player with no stored name is shown under a fixed fallback label.
            String targetDisplayName = target.getName() != null ? target.getName() : "Desconhecido";
            sender.sendMessage("  §b§l◆ §3§lBALANCE OF " + targetDisplayName.toUpperCase() + " §b§l◆");
            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            sender.sendMessage("  §f┃ §7Player: §f" + targetDisplayName);
            sender.sendMessage("  §f┃ §7Balance: §a§l" + plugin.getEconomyManager().formatBalance(balance));

            String status = target.isOnline() ? "§a● Online" : "§8● Offline";
            sender.sendMessage("  §f┃ §7Status: " + status);

            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Suggestions appear only for the single-argument form, and only to senders who could
        // actually use it. Matching is a case-insensitive prefix test.
        if (args.length == 1 && sender.hasPermission("solridex.balance.others")) {
            // Only online players are suggested
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }

        return completions;
    }
}
