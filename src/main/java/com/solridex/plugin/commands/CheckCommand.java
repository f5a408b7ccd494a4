/*
 * Handles the /check command for paper checks: it rejects non-players, sends each subcommand to a
 * handler, and leaves creating, cashing and cancelling to CheckManager. The view, list and help
 * handlers only read check data and print formatted chat output, with EconomyManager formatting
 * the amounts. The admin subcommands run only after the permission check in onCommand. Tab
 * completion suggests subcommands, common amounts and the sender's own active check codes, all
 * filtered by what has been typed.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Check;
import com.solridex.plugin.economy.CheckManager;
import com.solridex.plugin.economy.EconomyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CheckCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;
    private final CheckManager checkManager;
    private final EconomyManager economyManager;

    public CheckCommand(SolriDexPlugin plugin, CheckManager checkManager) {
        this.plugin = plugin;
        this.checkManager = checkManager;
        // The economy manager is fetched once here, so the plugin must have created it before this
        // command object is built.
        this.economyManager = plugin.getEconomyManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler below works with a Player (UUID, messages), so console and command-block
        // senders stop here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Subcommands are matched in lower case, so "/check CASH x" works, but the code arguments
        // after them are passed on unchanged.
        switch (args[0].toLowerCase()) {
            case "create":
                if (args.length < 2) {
                    player.sendMessage("§c§l[Check] §cUsage: /check create <amount> [memo]");
                    return true;
                }
                handleCreateCheck(player, args);
                break;

            case "cash":
                if (args.length < 2) {
                    player.sendMessage("§c§l[Check] §cUsage: /check cash <code>");
                    return true;
                }
                handleCashCheck(player, args[1]);
                break;

            case "cancel":
                if (args.length < 2) {
                    player.sendMessage("§c§l[Check] §cUsage: /check cancel <code>");
                    return true;
                }
                handleCancelCheck(player, args[1]);
                break;

            case "view":
            case "info":
                if (args.length < 2) {
                    player.sendMessage("§c§l[Check] §cUsage: /check view <code>");
                    return true;
                }
                handleViewCheck(player, args[1]);
                break;

            case "list":
                showMyChecks(player);
                break;

            case "help":
                showHelp(player);
                break;

            case "admin":
                if (!player.hasPermission("solridex.admin")) {
                    player.sendMessage("§c§l[Check] §cYou don't have permission!");
                    return true;
                }
                handleAdminCommand(player, args);
                break;

            // Any unknown first word is treated as a check code, so "/check AB12" behaves like
            // "/check cash AB12"; a mistyped subcommand therefore reaches cashCheck as a code.
            default:
                // Verificar se é um código de cheque direto
                handleCashCheck(player, args[0]);
                break;
        }

        // The method always returns true, so Bukkit never prints the plugin.yml usage text; every
        // error message comes from the branches above.
        return true;
    }

    private void handleCreateCheck(Player player, String[] args) {
        double amount;
        try {
            // Only the format is checked here. This method only rejects amounts that are not above
            // zero; any other limits on the amount are left to createCheck.
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Check] §cInvalid value! Use numbers only.");
            return;
        }

        if (amount <= 0) {
            player.sendMessage("§c§l[Check] §cThe value must be greater than zero!");
            return;
        }

        // Coletar memo (opcional)
        String memo = null;
        // The memo is every word after the amount, joined by single spaces: "create 100 rent for
        // May" gives "rent for May". With no extra words the memo stays null rather than empty.
        if (args.length > 2) {
            StringBuilder memoBuilder = new StringBuilder();
            for (int i = 2; i < args.length; i++) {
                memoBuilder.append(args[i]);
                if (i < args.length - 1) memoBuilder.append(" ");
            }
            memo = memoBuilder.toString();
        }

        checkManager.createCheck(player, amount, memo);
    }

    private void handleCashCheck(Player player, String checkCode) {
        // Cashing and cancelling have no checks or messages of their own here; CheckManager
        // reports the result to the player.
        checkManager.cashCheck(player, checkCode);
    }

    private void handleCancelCheck(Player player, String checkCode) {
        checkManager.cancelCheck(player, checkCode);
    }

    private void handleViewCheck(Player player, String checkCode) {
        // Any player can view any check by its code, not only checks they issued.
        Check check = checkManager.findCheckByCode(checkCode);

        if (check == null) {
            player.sendMessage("§c§l[Check] §cCheck not found! Code: §e" + checkCode);
            return;
        }

        // A new formatter is made on each call because SimpleDateFormat keeps internal state and
        // is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l      📜 CHECK INFORMATION");
        player.sendMessage("");
        player.sendMessage("  §7Code: §e" + check.getCheckCode());
        player.sendMessage("  §7Amount: §a" + economyManager.formatBalance(check.getAmount()));
        player.sendMessage("  §7Issued by: §f" + check.getIssuerName());
        player.sendMessage("  §7Issue date: §f" + sdf.format(new Date(check.getCreatedTime())));

        if (check.getMemo() != null && !check.getMemo().isEmpty()) {
            player.sendMessage("  §7Memo: §f" + check.getMemo());
        }

        player.sendMessage("");

        // The status branches are tried in order, valid first. A check that matches none of the
        // three prints no status line at all.
        if (check.isValid()) {
            player.sendMessage("  §7Status: §a§lVALID");
            player.sendMessage("");
            player.sendMessage("  §eUse /check cash " + check.getCheckCode());
        } else if (check.isCashed()) {
            player.sendMessage("  §7Status: §c§lALREADY CASHED");
            player.sendMessage("  §7Cashed by: §f" + check.getCashedByName());
            player.sendMessage("  §7Date: §f" + sdf.format(new Date(check.getCashedTime())));
        } else if (check.isCancelled()) {
            player.sendMessage("  §7Status: §e§lCANCELLED/EXPIRED");
        }

        player.sendMessage("§8§m                                           ");
    }

    private void showMyChecks(Player player) {
        // Two lookups are made: the active list gives the count and the total, and the issued
        // list, which holds every state, fills the numbered lines.
        List<Check> activeChecks = checkManager.getPlayerActiveChecks(player.getUniqueId());
        List<Check> allChecks = checkManager.getPlayerIssuedChecks(player.getUniqueId());

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l           📋 YOUR CHECKS");
        player.sendMessage("");

        if (allChecks.isEmpty()) {
            player.sendMessage("  §7You haven't issued any checks.");
            player.sendMessage("");
            player.sendMessage("  §eUse /check create <amount> [memo]");
        } else {
            player.sendMessage("  §7Active checks: §e" + activeChecks.size());
            player.sendMessage("");

            int count = 0;
            for (Check check : allChecks) {
                // At most ten checks are listed. With 13 issued checks, ten lines print, then "...
                // and 3 more checks" (13 − 10).
                if (count >= 10) {
                    player.sendMessage("  §7... and " + (allChecks.size() - 10) + " more checks");
                    break;
                }

                String status;
                // Markers: green dot for valid, red tick for cashed, yellow cross for anything
                // else, such as cancelled or expired.
                if (check.isValid()) {
                    status = "§a●";
                } else if (check.isCashed()) {
                    status = "§c✓";
                } else {
                    status = "§e✗";
                }

                player.sendMessage("  " + status + " §7[§e" + check.getCheckCode() + "§7] §a" +
                        economyManager.formatBalance(check.getAmount()) +
                        (check.getMemo() != null && !check.getMemo().isEmpty() ?
                                " §7- §f" + check.getMemo() : ""));
                count++;
            }

            if (!activeChecks.isEmpty()) {
                // The total adds up only active checks, so cashed or cancelled amounts never count
                // toward money still out.
                double totalActive = activeChecks.stream().mapToDouble(Check::getAmount).sum();
                player.sendMessage("");
                player.sendMessage("  §7Total active checks: §e" + economyManager.formatBalance(totalActive));
            }
        }

        player.sendMessage("§8§m                                           ");
    }

    private void showHelp(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l         📜 CHECK COMMANDS");
        player.sendMessage("");
        player.sendMessage("  §e/check create <amount> [memo]");
        player.sendMessage("    §8→ §7Issue a new check");
        player.sendMessage("");
        player.sendMessage("  §e/check cash <code>");
        player.sendMessage("    §8→ §7Cash a check and receive its value");
        player.sendMessage("");
        player.sendMessage("  §e/check cancel <code>");
        player.sendMessage("    §8→ §7Cancel a check you issued");
        player.sendMessage("");
        player.sendMessage("  §e/check view <code>");
        player.sendMessage("    §8→ §7View check information");
        player.sendMessage("");
        player.sendMessage("  §e/check list");
        player.sendMessage("    §8→ §7View your issued checks");
        player.sendMessage("");
        // The limits, fee and validity are read from CheckManager each time, so help always shows
        // its current settings.
        player.sendMessage("  §7Minimum amount: §e" + economyManager.formatBalance(checkManager.getMinCheckAmount()));
        player.sendMessage("  §7Maximum amount: §e" + economyManager.formatBalance(checkManager.getMaxCheckAmount()));
        player.sendMessage("  §7Issuance fee: §c" + checkManager.getCheckFee() + "%");
        player.sendMessage("  §7Validity: §f" + checkManager.getCheckExpirationDays() + " days");
        player.sendMessage("§8§m                                           ");
    }

    /**
     * The caller has already checked the solridex.admin permission. args[0] is "admin", so the
     * admin subcommand is at index 1 and its arguments start at 2.
     */
    private void handleAdminCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§c§l[Check Admin] §cUsage:");
            player.sendMessage("§c  /check admin create <amount> [memo] §7- Create admin check");
            player.sendMessage("§c  /check admin cancel <code> §7- Cancel any check");
            player.sendMessage("§c  /check admin info §7- View statistics");
            player.sendMessage("§c  /check admin clear §7- Clear expired checks");
            return;
        }

        switch (args[1].toLowerCase()) {
            case "create":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Check Admin] §cUsage: /check admin create <amount> [memo]");
                    return;
                }
                try {
                    // The admin path parses the amount without the "greater than zero" test used
                    // in handleCreateCheck; the value goes straight to adminCreateCheck.
                    double amount = Double.parseDouble(args[2]);
                    String memo = null;
                    // The memo starts at index 3 because "admin" and "create" come before the
                    // amount: "admin create 500 event prize" gives "event prize".
                    if (args.length > 3) {
                        StringBuilder memoBuilder = new StringBuilder();
                        for (int i = 3; i < args.length; i++) {
                            memoBuilder.append(args[i]);
                            if (i < args.length - 1) memoBuilder.append(" ");
                        }
                        memo = memoBuilder.toString();
                    }

                    // adminCreateCheck returns the new Check directly, so its code can be shown to
                    // the admin right away.
                    Check check = checkManager.adminCreateCheck(amount, memo);
                    player.sendMessage("§a§l[Check Admin] §aCheck created! Code: §e" + check.getCheckCode());
                    player.sendMessage("§7Amount: §a" + economyManager.formatBalance(check.getAmount()));
                } catch (NumberFormatException e) {
                    player.sendMessage("§c§l[Check Admin] §cInvalid value!");
                }
                break;

            case "cancel":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Check Admin] §cUsage: /check admin cancel <code>");
                    return;
                }
                checkManager.adminCancelCheck(args[2]);
                // The confirmation is sent whatever adminCancelCheck did, so it cannot tell the
                // admin whether the code existed.
                player.sendMessage("§a§l[Check Admin] §aCheck cancelled (if it existed)!");
                break;

            // "stats" is accepted as an alias but is not offered in tab completion.
            case "info":
            case "stats":
                player.sendMessage("");
                player.sendMessage("§a§l[Check Admin] §aStatistics:");
                player.sendMessage("§7  Active checks: §e" + checkManager.getActiveCheckCount());
                player.sendMessage("§7  Total active value: §a" +
                        economyManager.formatBalance(checkManager.getTotalActiveCheckValue()));
                break;

            case "clear":
                // The admin is told the checks were cleared without a count, because
                // clearExpiredChecks returns nothing here.
                checkManager.clearExpiredChecks();
                player.sendMessage("§a§l[Check Admin] §aExpired/used checks cleared!");
                break;

            default:
                player.sendMessage("§c§l[Check Admin] §cInvalid subcommand!");
                break;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // "admin" can be added.
            List<String> subcommands = Arrays.asList("create", "cash", "cancel", "view", "list", "help");
            if (sender.hasPermission("solridex.admin")) {
                subcommands = new ArrayList<>(subcommands);
                subcommands.add("admin");
            }

            for (String sub : subcommands) {
                // Prefix matching ignores case: typing "C" offers create, cash and cancel.
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        }
        else if (args.length == 2) {
            // For the second word, the suggestions depend on the subcommand. Only create, the
            // code-taking subcommands and admin get any; list and help get none.
            String sub = args[0].toLowerCase();
            if (sub.equals("create")) {
                // Sugestões de valores comuns
                completions.addAll(Arrays.asList("10", "50", "100", "500", "1000", "5000"));
            }
            else if (sub.equals("cash") || sub.equals("cancel") ||
                    sub.equals("view") || sub.equals("info")) {
                // Listar cheques do jogador para cash/cancel/view
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Only the sender's own active checks are offered as codes, even for view,
                    // which accepts any code.
                    List<Check> checks = checkManager.getPlayerActiveChecks(player.getUniqueId());
                    for (Check check : checks) {
                        if (check.getCheckCode().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(check.getCheckCode());
                        }
                    }
                }
            }
            else if (sub.equals("admin") && sender.hasPermission("solridex.admin")) {
                completions.addAll(Arrays.asList("create", "cancel", "info", "clear"));
            }
        }
        else if (args.length == 3 && args[0].equalsIgnoreCase("admin") &&
                args[1].equalsIgnoreCase("create")) {
            // Amount suggestions for "/check admin create" start at 100, while the player list at
            // index 2 starts at 10.
            completions.addAll(Arrays.asList("100", "500", "1000", "5000", "10000"));
        }

        // A final filter matches every suggestion against the last typed word: with "create 5" it
        // keeps 50, 500 and 5000. The first-level list is filtered twice, with the same result.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
