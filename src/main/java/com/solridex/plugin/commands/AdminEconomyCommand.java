/*
 * Runs the admin economy subcommands give, remove, set, reset and reload, and offers tab
 * completion for them. onCommand checks the permission, lowercases the first argument and hands
 * off to one handler per subcommand. Each balance handler follows the same order: check the
 * argument count, resolve the named player, parse and range-check the amount, call the plugin's
 * economy manager, then report to the sender and, if the target is online, to the target. Both the
 * balance handlers and the reload handler reach the economy manager through
 * plugin.getEconomyManager(), and the reset handler also reads the plugin config.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /economyadmin subcommands and their tab completion. Every path first requires the
 * solridex.admin permission.
 */
public class AdminEconomyCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;

    public AdminEconomyCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never falls back to printing the command's usage text.
     * A missing or unknown subcommand shows the help screen instead of an error.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("solridex.admin")) {
            sender.sendMessage("§c§l✖ §cYou don't have permission to use this command!");
            return true;
        }

        if (args.length == 0) {
            sendAdminHelp(sender);
            return true;
        }

        // Lowercasing makes "GIVE" and "Give" both match. The switch also accepts "take",
        // "resetar" and "recarregar", which tab completion never offers.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "give" -> handleGiveCommand(sender, args);
            case "remove", "take" -> handleTakeCommand(sender, args);
            case "set" -> handleSetCommand(sender, args);
            case "reset", "resetar" -> handleResetCommand(sender, args);
            case "reload", "recarregar" -> handleReloadCommand(sender);
            default -> sendAdminHelp(sender);
        }

        return true;
    }

    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §c§l⚔ §4§lADMINISTRATIVE COMMANDS §c§l⚔");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §c/economyadmin give §8<§7player§8> <§7amount§8>");
        sender.sendMessage("    §8→ §7Add money to the account");
        sender.sendMessage("");
        sender.sendMessage("  §c/economyadmin remove §8<§7player§8> <§7amount§8>");
        sender.sendMessage("    §8→ §7Remove money from the account");
        sender.sendMessage("");
        sender.sendMessage("  §c/economyadmin set §8<§7player§8> <§7amount§8>");
        sender.sendMessage("    §8→ §7Set a specific balance");
        sender.sendMessage("");
        sender.sendMessage("  §c/economyadmin reset §8<§7player§8>");
        sender.sendMessage("    §8→ §7Reset the account to its starting balance");
        sender.sendMessage("");
        sender.sendMessage("  §c/economyadmin reload");
        sender.sendMessage("    §8→ §7Reload settings");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
    }

    /**
     * Expects exactly three arguments, as in "give Steve 250", so extra trailing words are
     * rejected rather than ignored.
     */
    private void handleGiveCommand(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage("§c§l✖ §cCorrect usage: §e/ecoadmin give <player> <amount>");
            return;
        }

        // getOfflinePlayer returns an object even for a name that has never joined, so the check
        // below is what rejects unknown names. isOnline is included because a player on their
        // first session has not yet "played before".
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l✖ §cPlayer §e" + args[1] + " §chas never played on this server!");
            return;
        }

        double amount;
        try {
            // Anything Double.parseDouble accepts passes, so "2.5" and "1e3" (that is, 1000) are
            // both valid amounts.
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§c§l✖ §cInvalid value! Use numbers only.");
            return;
        }

        // Give and remove need a strictly positive amount, while set allows zero. So "give Steve
        // 0" is refused here.
        if (amount <= 0) {
            sender.sendMessage("§c§l✖ §cThe value must be greater than zero!");
            return;
        }

        // The reported new balance is read back from getBalance after the call, not computed here.
        boolean success = plugin.getEconomyManager().addBalance(target, amount);
        if (success) {
            sender.sendMessage("");
            sender.sendMessage("  §a§l✓ §2OPERATION COMPLETED");
            sender.sendMessage("");
            sender.sendMessage("  §f┃ §7Added: §a+" + plugin.getEconomyManager().formatBalance(amount));
            // getName can be null for an offline player, in which case the name exactly as typed
            // is shown.
            String targetDisplayName = target.getName() != null ? target.getName() : args[1];
            sender.sendMessage("  §f┃ §7Player: §f" + targetDisplayName);
            String newBalance = plugin.getEconomyManager().formatBalance(plugin.getEconomyManager().getBalance(target));
            sender.sendMessage("  §f┃ §7New Balance: §a" + newBalance);
            sender.sendMessage("");

            // Notify target player if online
            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                if (targetPlayer != null) {
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §a§l✓ §2You received §a§l" + plugin.getEconomyManager().formatBalance(amount));
                    targetPlayer.sendMessage("  §7by an administrator!");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendActionBar("§a§l+" + plugin.getEconomyManager().formatBalance(amount) + " §7(Admin)");
                }
            }
        } else {
            sender.sendMessage("§c§l✖ §cError adding money!");
        }
    }

    /**
     * Mirrors handleGiveCommand step for step, but calls removeBalance and reports the deduction.
     * When removeBalance returns false, the sender is only told to check the player's balance.
     */
    private void handleTakeCommand(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage("§c§l✖ §cCorrect usage: §e/ecoadmin remove <player> <amount>");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l✖ §cPlayer §e" + args[1] + " §chas never played on this server!");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§c§l✖ §cInvalid value! Use numbers only.");
            return;
        }

        if (amount <= 0) {
            sender.sendMessage("§c§l✖ §cThe value must be greater than zero!");
            return;
        }

        // Whether a removal larger than the current balance is refused is decided inside
        // removeBalance, and this handler only reports its boolean result.
        boolean success = plugin.getEconomyManager().removeBalance(target, amount);

        if (success) {
            sender.sendMessage("");
            sender.sendMessage("  §a§l✓ §2OPERATION COMPLETED");
            sender.sendMessage("");
            sender.sendMessage("  §f┃ §7Removed: §c-" + plugin.getEconomyManager().formatBalance(amount));
            String targetDisplayName = target.getName() != null ? target.getName() : args[1];
            sender.sendMessage("  §f┃ §7Player: §f" + targetDisplayName);
            String newBalance = plugin.getEconomyManager().formatBalance(plugin.getEconomyManager().getBalance(target));
            sender.sendMessage("  §f┃ §7New Balance: §a" + newBalance);
            sender.sendMessage("");

            // Notify target player if online
            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                if (targetPlayer != null) {
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §c§l✖ §4" + plugin.getEconomyManager().formatBalance(amount) + " §cwas removed");
                    targetPlayer.sendMessage("  §7from your account by an administrator!");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendActionBar("§c§l-" + plugin.getEconomyManager().formatBalance(amount) + " §7(Admin)");
                }
            }
        } else {
            sender.sendMessage("§c§l✖ §cError removing money! Check whether the player has enough balance.");
        }
    }

    /**
     * Unlike give and remove, set accepts zero. For example, "set Steve 0" reaches setBalance,
     * while "set Steve -5" stops at the negative check.
     */
    private void handleSetCommand(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage("§c§l✖ §cCorrect usage: §e/ecoadmin set <player> <amount>");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l✖ §cPlayer §e" + args[1] + " §chas never played on this server!");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§c§l✖ §cInvalid value! Use numbers only.");
            return;
        }

        if (amount < 0) {
            sender.sendMessage("§c§l✖ §cThe value cannot be negative!");
            return;
        }

        boolean success = plugin.getEconomyManager().setBalance(target, amount);

        if (success) {
            sender.sendMessage("");
            sender.sendMessage("  §a§l✓ §2OPERATION COMPLETED");
            sender.sendMessage("");
            // The sender and target are both shown the requested amount rather than a balance read
            // back from the manager.
            sender.sendMessage("  §f┃ §7Set Balance: §e" + plugin.getEconomyManager().formatBalance(amount));
            String targetDisplayName = target.getName() != null ? target.getName() : args[1];
            sender.sendMessage("  §f┃ §7Player: §f" + targetDisplayName);
            sender.sendMessage("");

            // Notify target player if online
            if (target.isOnline()) {
                Player targetPlayer = target.getPlayer();
                if (targetPlayer != null) {
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §e§l⚠ §6Your balance was set to");
                    targetPlayer.sendMessage("  §e§l" + plugin.getEconomyManager().formatBalance(amount));
                    targetPlayer.sendMessage("  §7by an administrator!");
                    targetPlayer.sendMessage("");
                    targetPlayer.sendActionBar("§e§lBalance: " + plugin.getEconomyManager().formatBalance(amount) + " §7(Admin)");
                }
            }
        } else {
            sender.sendMessage("§c§l✖ §cError setting balance!");
        }
    }

    /**
     * Takes exactly two arguments, because the amount comes from the config rather than from the
     * command.
     */
    private void handleResetCommand(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage("§c§l✖ §cCorrect usage: §e/ecoadmin reset <player>");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l✖ §cPlayer §e" + args[1] + " §chas never played on this server!");
            return;
        }

        // The config is read on every reset, so a value changed and reloaded with the reload
        // subcommand takes effect on the next reset. If the key is absent, 100.0 is used.
        double startingBalance = plugin.getConfig().getDouble("economy.starting-balance", 100.0);
        boolean success = plugin.getEconomyManager().setBalance(target, startingBalance);

        if (success) {
            sender.sendMessage("");
            sender.sendMessage("  §a§l✓ §2ACCOUNT RESET");
            sender.sendMessage("");
            String targetDisplayName = target.getName() != null ? target.getName() : args[1];
            sender.sendMessage("  §f┃ §7Player: §f" + targetDisplayName);
            sender.sendMessage("  §f┃ §7Starting Balance: §a" + plugin.getEconomyManager().formatBalance(startingBalance));
            sender.sendMessage("");

            // Notify target player if online
            if (target.isOnline()) {
                // Unlike the other handlers, the reset notice to the target sends no action bar
                // message.
                Player targetPlayer = target.getPlayer();
                if (targetPlayer != null) {
                    targetPlayer.sendMessage("");
                    targetPlayer.sendMessage("  §e§l⚠ §6Your account was reset!");
                    targetPlayer.sendMessage("  §7Starting balance restored.");
                    targetPlayer.sendMessage("");
                }
            }
        } else {
            sender.sendMessage("§c§l✖ §cError resetting account!");
        }
    }

    /**
     * Reloads the config first, then asks the economy manager to save all data. The success
     * message is sent unconditionally, because saveAllData returns nothing that is checked here.
     */
    private void handleReloadCommand(CommandSender sender) {
        plugin.reloadConfig();
        plugin.getEconomyManager().saveAllData();

        sender.sendMessage("");
        sender.sendMessage("  §a§l✓ §2SETTINGS RELOADED");
        sender.sendMessage("  §7All data has been saved.");
        sender.sendMessage("");
    }

    /**
     * The suggestions depend on the argument position: subcommands first, then player names, then
     * preset amounts. Senders without the admin permission get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!sender.hasPermission("solridex.admin")) {
            return completions;
        }

        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("give", "remove", "set", "reset", "reload");
            for (String sub : subcommands) {
                // Matching is a case-insensitive prefix test, so typing "r" offers "remove",
                // "reset" and "reload".
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            // Include all players (online and offline)
            OfflinePlayer[] offlinePlayers = Bukkit.getOfflinePlayers();
            for (OfflinePlayer player : offlinePlayers) {
                // Players whose stored name is null are skipped, so only named accounts are
                // suggested.
                if (player.getName() != null && player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 3 && !args[0].equalsIgnoreCase("reset") && !args[0].equalsIgnoreCase("reload")) {
            List<String> amounts = Arrays.asList("100", "500", "1000", "5000", "10000");
            for (String amount : amounts) {
                // The prefix test is case-sensitive. For example, typing "1" offers 100, 1000 and
                // 10000, while "5" offers 500 and 5000.
                if (amount.startsWith(args[2])) {
                    completions.add(amount);
                }
            }
        }

        return completions;
    }
}
