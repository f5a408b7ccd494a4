/*
 * Handles the economy command and its tab completion. onCommand reads the first argument
 * case-insensitively and sends it to one of four message builders, each of which writes a framed
 * block of colored lines to the sender. The info, top and stats builders read live values from the
 * plugin's economy manager and config each time they run, so the output always reflects current
 * state and nothing is cached. Tab completion offers subcommand words for the first argument only.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class EconomyCommand implements CommandExecutor, TabCompleter {

    /**
     * Held only to reach the economy manager and config; the command keeps no other state between
     * calls.
     */
    private final SolriDexPlugin plugin;

    public EconomyCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or help, shows the help text. Unknown subcommands also fall through to it
        // below, so every path returns true and Bukkit never prints the command's usage line.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelpMessage(sender);
            return true;
        }

        // Lowercased so INFO or Info still matches the lowercase case labels below.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "info" -> sendInfoMessage(sender);
            // top and ranking are two names for the same listing.
            case "top", "ranking" -> sendTopMessage(sender);
            case "stats" -> sendStatsMessage(sender);
            default -> sendHelpMessage(sender);
        }

        return true;
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §6§l⚡ §e§lNEW ECONOMY §6§l⚡");
        sender.sendMessage("  §7Advanced Economy System");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §e§l▸ §fAvailable Commands");
        sender.sendMessage("");
        sender.sendMessage("  §a/balance §8[§7player§8]");
        sender.sendMessage("    §8→ §7View current balance");
        sender.sendMessage("");
        sender.sendMessage("  §a/pay §8<§7player§8> <§7amount§8>");
        sender.sendMessage("    §8→ §7Send money");
        sender.sendMessage("");
        sender.sendMessage("  §a/history");
        sender.sendMessage("    §8→ §7View transaction history");
        sender.sendMessage("");
        sender.sendMessage("  §a/economy §8<§7info§8|§7top§8|§7stats§8>");
        sender.sendMessage("    §8→ §7System information");
        sender.sendMessage("");

        // Admin commands are only listed for senders holding solridex.admin. This affects the
        // listing only, not who may run them.
        if (sender.hasPermission("solridex.admin")) {
            sender.sendMessage("  §c§l▸ §fAdmin Commands");
            sender.sendMessage("");
            sender.sendMessage("  §c/economyadmin give §8<§7player§8> <§7amount§8>");
            sender.sendMessage("  §c/economyadmin remove §8<§7player§8> <§7amount§8>");
            sender.sendMessage("  §c/economyadmin set §8<§7player§8> <§7amount§8>");
            sender.sendMessage("  §c/economyadmin reset §8<§7player§8>");
            sender.sendMessage("  §c/economyadmin reload");
            sender.sendMessage("");
        }

        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
    }

    private void sendInfoMessage(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §b§l◆ §3§lSYSTEM INFORMATION §b§l◆");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §f┃ §7Currency: §b" + plugin.getEconomyManager().getCurrencyName());
        sender.sendMessage("  §f┃ §7Symbol: §b" + plugin.getEconomyManager().getCurrencySymbol());
        // The starting balance is read from config on every call and falls back to 100.0 when
        // economy.starting-balance is absent. The economy manager then formats it the same way it
        // formats any balance.
        sender.sendMessage("  §f┃ §7Starting Balance: §a" + plugin.getEconomyManager().formatBalance(plugin.getConfig().getDouble("economy.starting-balance", 100.0)));
        sender.sendMessage("  §f┃ §7Compatibility: §aVault API");
        sender.sendMessage("  §f┃ §7Version: §e5.1.0");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
    }

    private void sendTopMessage(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §6§l★ §e§lWEALTH RANKING §6§l★");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");

        // Asks the manager for ten accounts and shows the list exactly as returned, so the list's
        // own order decides each rank on screen.
        List<PlayerAccount> top = plugin.getEconomyManager().getTopAccounts(10);

        if (top.isEmpty()) {
            sender.sendMessage("  §7No players in the ranking yet.");
        } else {
            for (int i = 0; i < top.size(); i++) {
                PlayerAccount account = top.get(i);
                String medal = "";
                String color = "§f";

                // The first three entries get a medal glyph in gold, gray and red, with the name
                // in the same color. From the fourth entry on, a plain number replaces the medal
                // and the name stays white; for example, index 3 prints 4. before the name.
                if (i == 0) {
                    medal = "§6§l⚜ ";
                    color = "§6";
                } else if (i == 1) {
                    medal = "§7§l⚜ ";
                    color = "§7";
                } else if (i == 2) {
                    medal = "§c§l⚜ ";
                    color = "§c";
                } else {
                    medal = "§8" + (i + 1) + ". ";
                }

                sender.sendMessage("  " + medal + color + account.getPlayerName() + " §8→ §a" + plugin.getEconomyManager().formatBalance(account.getBalance()));
            }
        }

        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
    }

    private void sendStatsMessage(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §d§l◈ §5§lSERVER STATISTICS §d§l◈");
        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
        sender.sendMessage("  §f┃ §7Total Accounts: §e" + plugin.getEconomyManager().getTotalAccounts());
        // The total money goes through the same formatter as single balances, so both use the same
        // currency display.
        sender.sendMessage("  §f┃ §7Money in Circulation: §a" + plugin.getEconomyManager().formatBalance(plugin.getEconomyManager().getTotalMoney()));

        // Divide by at least one so an empty server shows zero instead of failing
        String avgBalance = plugin.getEconomyManager().formatBalance(
                plugin.getEconomyManager().getTotalMoney() / Math.max(1, plugin.getEconomyManager().getTotalAccounts())
        );
        sender.sendMessage("  §f┃ §7Average per Player: §b" + avgBalance);

        sender.sendMessage("");
        sender.sendMessage("§8§m                                                                  ");
        sender.sendMessage("");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument position is completed; every later position gets an empty list.
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("help", "info", "top", "stats");
            for (String sub : subCommands) {
                // The prefix match ignores case, so typing T suggests top, and an empty first
                // argument suggests all four words. ranking is accepted by onCommand but is never
                // suggested here.
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        }

        // An empty list, rather than null, gives the client no suggestions instead of Bukkit's
        // default player-name completion.
        return completions;
    }
}
