/*
 * Handles the /bounty chat command and its tab completion for players. onCommand turns away
 * senders that are not players, then picks a branch from the lowercased first argument. Each
 * branch either checks a target name and amount and passes the work to BountyManager, or reads
 * bounties from it and prints a framed chat panel with amounts formatted by EconomyManager. An
 * unknown first word followed by at least one more argument is treated as a place request.
 * onTabComplete suggests subcommands, online player names, sample amounts or bounty targets
 * according to argument position, then filters everything by the prefix being typed.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Bounty;
import com.solridex.plugin.economy.BountyManager;
import com.solridex.plugin.economy.EconomyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comandos do sistema de recompensas (bounty)
 */
public class BountyCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;
    private final BountyManager bountyManager;
    /**
     * Taken from the plugin once in the constructor, so the plugin must already hold its economy
     * manager when this command is built; here it is used only to format amounts for display.
     */
    private final EconomyManager economyManager;

    public BountyCommand(SolriDexPlugin plugin, BountyManager bountyManager) {
        this.plugin = plugin;
        this.bountyManager = bountyManager;
        this.economyManager = plugin.getEconomyManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch needs a Player for messages and UUID lookups, so other senders get a
        // message instead. Returning true stops Bukkit from also printing the command's usage
        // text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        // A bare /bounty prints the same panel as /bounty list.
        if (args.length == 0) {
            showBountyList(player);
            return true;
        }

        // Lowercased so that PLACE or Place still match the case labels; aliases such as add or
        // info share a branch by falling through to the next label.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "place":
            case "add":
                // These length checks let the handlers read args[1] and args[2] without their own
                // bounds checks.
                if (args.length < 3) {
                    player.sendMessage("§c§l[Bounty] §cUsage: /bounty place <player> <amount> [reason]");
                    return true;
                }
                handlePlaceBounty(player, args);
                break;

            case "increase":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Bounty] §cUsage: /bounty increase <player> <amount>");
                    return true;
                }
                handleIncreaseBounty(player, args);
                break;

            case "view":
            case "info":
                if (args.length < 2) {
                    player.sendMessage("§c§l[Bounty] §cUsage: /bounty view <player>");
                    return true;
                }
                handleViewBounty(player, args[1]);
                break;

            case "list":
                showBountyList(player);
                break;

            case "top":
            case "ranking":
                showTopBounties(player);
                break;

            case "mine":
                showMyBounties(player);
                break;

            case "history":
                showHistory(player);
                break;

            case "help":
                showHelp(player);
                break;

            // The admin branch is gated by the same permission that onTabComplete uses to offer
            // the admin word.
            case "admin":
                if (!player.hasPermission("solridex.admin")) {
                    player.sendMessage("§c§l[Bounty] §cYou don't have permission!");
                    return true;
                }
                handleAdminCommand(player, args);
                break;

            default:
                // Tentar colocar bounty diretamente
                if (args.length >= 2) {
                    // Any other first word with at least one more argument is read as a target
                    // name. For example, /bounty Steve 500 becomes [place, Steve, 500], so
                    // handlePlaceBounty finds the name at index 1 and the amount at index 2. A
                    // single unknown word such as /bounty Steve shows help instead.
                    String[] newArgs = new String[args.length + 1];
                    newArgs[0] = "place";
                    System.arraycopy(args, 0, newArgs, 1, args.length);
                    handlePlaceBounty(player, newArgs);
                } else {
                    showHelp(player);
                }
                break;
        }

        // Always true, because every path sends its own error or usage message.
        return true;
    }

    /**
     * Colocar uma recompensa em um jogador
     */
    private void handlePlaceBounty(Player player, String[] args) {
        String targetName = args[1];
        // Bukkit.getPlayer finds only online players, so a new bounty needs the target online.
        // Increase and view also accept offline players who have joined before.
        Player target = Bukkit.getPlayer(targetName);

        if (target == null) {
            player.sendMessage("§c§l[Bounty] §cPlayer not found or offline!");
            return;
        }

        double amount;
        try {
            // Text that is not a number, such as "abc", returns early with a message. Java number
            // forms such as 1e3 parse, in that case to 1000.
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Bounty] §cInvalid value! Use numbers only.");
            return;
        }

        // Zero and negative amounts stop here; for example, -50 is refused before the manager is
        // called.
        if (amount <= 0) {
            player.sendMessage("§c§l[Bounty] §cThe value must be greater than zero!");
            return;
        }

        // Razão opcional
        String reason = null;
        // Words after the amount are joined with single spaces. For example, [place, Steve, 500,
        // stole, my, sword] gives the reason "stole my sword". With no extra words the reason
        // stays null and placeBounty receives null.
        if (args.length > 3) {
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                sb.append(args[i]);
                if (i < args.length - 1) sb.append(" ");
            }
            reason = sb.toString();
        }

        // Criar recompensa
        bountyManager.placeBounty(player, target, amount, reason);
    }

    /**
     * Aumentar recompensa existente
     */
    private void handleIncreaseBounty(Player player, String[] args) {
        String targetName = args[1];
        // getOfflinePlayer returns an object for any name, so hasPlayedBefore or isOnline is
        // needed to reject names that never joined the server.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage("§c§l[Bounty] §cPlayer not found!");
            return;
        }

        // The bounty check runs before the amount is parsed. A target without a bounty therefore
        // gets the hint to use place, even when the amount typed is invalid.
        if (!bountyManager.hasBounty(target.getUniqueId())) {
            player.sendMessage("§c§l[Bounty] §cThis player has no active bounty!");
            player.sendMessage("§7Use §e/bounty place <player> <amount> §7to create a new one.");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Bounty] §cInvalid value!");
            return;
        }

        if (amount <= 0) {
            player.sendMessage("§c§l[Bounty] §cThe value must be greater than zero!");
            return;
        }

        // Passed by UUID because the target may be offline.
        bountyManager.increaseBounty(player, target.getUniqueId(), amount);
    }

    /**
     * Visualizar bounty de um jogador
     */
    private void handleViewBounty(Player player, String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            player.sendMessage("§c§l[Bounty] §cPlayer not found!");
            return;
        }

        // A null result means the target has no active bounty.
        Bounty bounty = bountyManager.getBounty(target.getUniqueId());

        if (bounty == null) {
            player.sendMessage("§7§l[Bounty] §7This player has no active bounty.");
            return;
        }

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l      💰 BOUNTY - " + bounty.getTargetName());
        player.sendMessage("");
        player.sendMessage("  §7Amount: §a§l" + economyManager.formatBalance(bounty.getAmount()));
        player.sendMessage("  §7Placed by: §f" + bounty.getPlacerName());
        player.sendMessage("  §7Reason: §f" + bounty.getReason());
        // The age in whole hours is turned into text by formatTime.
        player.sendMessage("  §7Active for: §e" + formatTime(bounty.getAgeInHours()));
        player.sendMessage("");
        player.sendMessage("  §c§oKill this player to collect the bounty!");
        player.sendMessage("§8§m                                           ");
    }

    /**
     * Mostrar lista de bounties ativos
     */
    private void showBountyList(Player player) {
        List<Bounty> bounties = bountyManager.getActiveBounties();

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l          💀 ACTIVE BOUNTIES");
        player.sendMessage("");

        if (bounties.isEmpty()) {
            player.sendMessage("  §7No active bounties at the moment.");
            player.sendMessage("");
            player.sendMessage("  §eUse /bounty place <player> <amount>");
        } else {
            // The pool total comes from the manager rather than being summed over the list below.
            player.sendMessage("  §7Total pool: §a" + economyManager.formatBalance(bountyManager.getTotalBountyPool()));
            player.sendMessage("");

            // At most ten entries are printed. With 14 bounties, the eleventh pass prints "... and
            // 4 more bounties" and stops.
            int count = 0;
            for (Bounty bounty : bounties) {
                if (count >= 10) {
                    player.sendMessage("  §7... and " + (bounties.size() - 10) + " more bounties");
                    break;
                }

                String status = "";
                // getPlayer returns null for offline targets, which get a red dot; online targets
                // get a green dot.
                Player targetPlayer = Bukkit.getPlayer(bounty.getTargetId());
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    status = " §a●";
                } else {
                    status = " §c●";
                }

                player.sendMessage("  §f" + bounty.getTargetName() + status + " §7- §a" + economyManager.formatBalance(bounty.getAmount()));
                count++;
            }
        }

        player.sendMessage("");
        player.sendMessage("  §e/bounty view <player> §7- View details");
        player.sendMessage("§8§m                                           ");
    }

    /**
     * Mostrar top bounties
     */
    private void showTopBounties(Player player) {
        // The manager's list decides the order and size. rank only counts from 1 over whatever
        // list comes back.
        List<Bounty> topBounties = bountyManager.getTopBounties(10);

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l       🏆 TOP 10 BOUNTIES");
        player.sendMessage("");

        if (topBounties.isEmpty()) {
            player.sendMessage("  §7No active bounties at the moment.");
        } else {
            int rank = 1;
            for (Bounty bounty : topBounties) {
                String medal = "";
                String color = "§f";

                // Ranks 1 to 3 get a medal and their own colour. From rank 4 on, a grey #n prefix
                // goes before the default white name.
                if (rank == 1) {
                    medal = "§6§l🥇 ";
                    color = "§6";
                } else if (rank == 2) {
                    medal = "§7§l🥈 ";
                    color = "§7";
                } else if (rank == 3) {
                    medal = "§c§l🥉 ";
                    color = "§c";
                } else {
                    medal = "§8#" + rank + " ";
                }

                player.sendMessage("  " + medal + color + bounty.getTargetName() + " §7- §a" + economyManager.formatBalance(bounty.getAmount()));
                rank++;
            }
        }

        player.sendMessage("§8§m                                           ");
    }

    /**
     * Mostrar meus bounties
     */
    private void showMyBounties(Player player) {
        List<Bounty> myBounties = bountyManager.getPlayerPlacedBounties(player.getUniqueId());

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§e§l      💰 YOUR ACTIVE BOUNTIES");
        player.sendMessage("");

        if (myBounties.isEmpty()) {
            player.sendMessage("  §7You haven't placed any bounties.");
        } else {
            // Sums the bounties this player placed. For example, amounts of 500 and 1500 are shown
            // as 2000 total invested.
            double total = 0;
            for (Bounty bounty : myBounties) {
                player.sendMessage("  §f" + bounty.getTargetName() + " §7- §a" + economyManager.formatBalance(bounty.getAmount()));
                total += bounty.getAmount();
            }
            player.sendMessage("");
            player.sendMessage("  §7Total invested: §e" + economyManager.formatBalance(total));
        }

        // Verificar se há bounty em cima do jogador
        Bounty onMe = bountyManager.getBounty(player.getUniqueId());
        if (onMe != null) {
            player.sendMessage("");
            player.sendMessage("  §c§l⚠ There is a bounty of " + economyManager.formatBalance(onMe.getAmount()) + " on you!");
        }

        player.sendMessage("§8§m                                           ");
    }

    /**
     * Mostrar históricos
     */
    private void showHistory(Player player) {
        List<Bounty> history = bountyManager.getPlayerBountyHistory(player.getUniqueId());

        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§e§l       📜 YOUR BOUNTY HISTORY");
        player.sendMessage("");

        if (history.isEmpty()) {
            player.sendMessage("  §7You have no bounty history.");
        } else {
            int count = 0;
            for (Bounty bounty : history) {
                // Same ten-entry cap as the active list. With 12 entries, "... and 2 more entries"
                // follows the tenth.
                if (count >= 10) {
                    player.sendMessage("  §7... and " + (history.size() - 10) + " more entries");
                    break;
                }

                String status;
                // Any entry not marked claimed is labelled expired.
                if (bounty.isClaimed()) {
                    status = "§a[COLLECTED]";
                } else {
                    status = "§e[EXPIRED]";
                }

                String role;
                // Roles are tested in order: placer, then target, then claimer. A player who both
                // placed and collected a bounty is shown as the placer. The placer and claimer ids
                // are null-checked before equals, while the target id is compared directly.
                if (bounty.getPlacerId() != null && bounty.getPlacerId().equals(player.getUniqueId())) {
                    role = "§7You → §f" + bounty.getTargetName();
                } else if (bounty.getTargetId().equals(player.getUniqueId())) {
                    role = "§f" + bounty.getPlacerName() + " §7→ §fYou";
                } else if (bounty.getClaimerId() != null && bounty.getClaimerId().equals(player.getUniqueId())) {
                    role = "§aYou collected §7from §f" + bounty.getTargetName();
                } else {
                    role = "§f" + bounty.getPlacerName() + " §7→ §f" + bounty.getTargetName();
                }

                player.sendMessage("  " + status + " " + role + " §7- §e" + economyManager.formatBalance(bounty.getAmount()));
                count++;
            }
        }

        player.sendMessage("§8§m                                           ");
    }

    /**
     * Mostrar ajuda
     */
    private void showHelp(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l          💀 BOUNTY COMMANDS");
        player.sendMessage("");
        player.sendMessage("  §e/bounty §7- List active bounties");
        player.sendMessage("  §e/bounty place <player> <amount> [reason]");
        player.sendMessage("    §8→ §7Place a bounty on someone");
        player.sendMessage("  §e/bounty increase <player> <amount>");
        player.sendMessage("    §8→ §7Increase an existing bounty");
        player.sendMessage("  §e/bounty view <player> §7- View details");
        player.sendMessage("  §e/bounty top §7- View highest bounties");
        player.sendMessage("  §e/bounty mine §7- View your bounties");
        player.sendMessage("  §e/bounty history §7- View history");
        player.sendMessage("");
        // The minimum, maximum and fee are read from BountyManager each time help is shown, so the
        // text follows its current values.
        player.sendMessage("  §7Minimum amount: §e" + economyManager.formatBalance(bountyManager.getMinBountyAmount()));
        player.sendMessage("  §7Maximum amount: §e" + economyManager.formatBalance(bountyManager.getMaxBountyAmount()));
        // The tax value is printed with a % sign after it, exactly as the manager returns it.
        player.sendMessage("  §7Fee: §c" + bountyManager.getBountyTax() + "%");
        player.sendMessage("§8§m                                           ");
    }

    /**
     * Comandos de admin
     */
    private void handleAdminCommand(Player player, String[] args) {
        // args[0] is "admin" here, so the admin subcommand is at index 1 and its target at index
        // 2.
        if (args.length < 2) {
            player.sendMessage("§c§l[Bounty Admin] §cUsage:");
            player.sendMessage("§c  /bounty admin remove <player> §7- Remove bounty");
            player.sendMessage("§c  /bounty admin set <player> <amount> §7- Set value");
            player.sendMessage("§c  /bounty admin clear §7- Clear all (with refund)");
            return;
        }

        String subcommand = args[1].toLowerCase();

        switch (subcommand) {
            case "remove":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Bounty Admin] §cUsage: /bounty admin remove <player>");
                    return;
                }
                // Unlike the player commands, there is no hasPlayedBefore check. The UUID from
                // getOfflinePlayer goes straight to removeBounty, and its boolean result picks the
                // message.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                if (bountyManager.removeBounty(target.getUniqueId(), true)) {
                    player.sendMessage("§a§l[Bounty Admin] §aBounty removed from §f" + target.getName());
                } else {
                    player.sendMessage("§c§l[Bounty Admin] §cPlayer has no active bounty!");
                }
                break;

            case "set":
                if (args.length < 4) {
                    player.sendMessage("§c§l[Bounty Admin] §cUsage: /bounty admin set <player> <amount>");
                    return;
                }
                OfflinePlayer setTarget = Bukkit.getOfflinePlayer(args[2]);
                try {
                    // A parse failure is caught so that only the invalid-value message is sent. On
                    // success the message repeats the parsed amount and the name from
                    // getOfflinePlayer.
                    double amount = Double.parseDouble(args[3]);
                    bountyManager.adminSetBounty(setTarget.getUniqueId(), setTarget.getName(), amount, "Admin bounty");
                    player.sendMessage("§a§l[Bounty Admin] §aBounty for §e" + economyManager.formatBalance(amount) + " §aset to §f" + setTarget.getName());
                } catch (NumberFormatException e) {
                    player.sendMessage("§c§l[Bounty Admin] §cInvalid value!");
                }
                break;

            case "clear":
                // Runs at once with no confirmation step, then reports success without checking a
                // result.
                bountyManager.clearAllBounties(true);
                player.sendMessage("§a§l[Bounty Admin] §aAll bounties have been removed!");
                break;

            default:
                player.sendMessage("§c§l[Bounty Admin] §cInvalid subcommand!");
                break;
        }
    }

    /**
     * Formatar tempo em horas para texto legível
     */
    private String formatTime(long hours) {
        // Takes whole hours only. For example, 0 gives the under-an-hour text, 1 gives "1 hora", 5
        // gives "5 horas", and 50 gives "2 dias" because 50 / 24 truncates to 2.
        if (hours < 1) return "menos de 1 hora";
        if (hours < 24) return hours + " hora" + (hours > 1 ? "s" : "");
        long days = hours / 24;
        return days + " dia" + (days > 1 ? "s" : "");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first position mixes subcommands with online player names, matching the shortcut in
        // onCommand where a name can come first.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("place", "increase", "view", "list", "top", "mine", "history", "help");
            if (sender.hasPermission("solridex.admin")) {
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // before admin is added.
                subcommands = new ArrayList<>(subcommands);
                subcommands.add("admin");
            }

            for (String sub : subcommands) {
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }

            // Adicionar nomes de jogadores online
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender's own name is never suggested.
                if (!p.equals(sender) && p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // The aliases add and info are not offered at position one but are recognised here,
            // the same as in onCommand.
            if (sub.equals("place") || sub.equals("add") ||
                sub.equals("increase") ||
                sub.equals("view") || sub.equals("info")) {
                // Sugerir nomes de jogadores
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!p.equals(sender) && p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            } else if (sub.equals("admin") && sender.hasPermission("solridex.admin")) {
                // Added without a prefix check; the filter at the end narrows them to what is
                // being typed.
                completions.addAll(Arrays.asList("remove", "set", "clear"));
            }
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            // Sample amounts for place and increase; the final filter keeps only those starting
            // with the typed digits.
            if (sub.equals("place") || sub.equals("add") ||
                sub.equals("increase")) {
                // Sugerir valores comuns
                completions.addAll(Arrays.asList("100", "500", "1000", "5000", "10000"));
            } else if (sub.equals("admin") && sender.hasPermission("solridex.admin")) {
                // Sugerir nomes de jogadores para admin
                if (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("set")) {
                    // Admin remove and set suggest only players who have active bounties, so
                    // setting a bounty on a new target means typing the full name.
                    for (Bounty b : bountyManager.getActiveBounties()) {
                        if (b.getTargetName().toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(b.getTargetName());
                        }
                    }
                }
            }
        }

        // A final filter on the last argument. For example, typing 5 at the amount position keeps
        // 500 and 5000, and lists added without a prefix check are narrowed the same way.
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .collect(Collectors.toList());
    }
}
