/*
 * Handles the /fine command and its tab completion, turning each subcommand into calls on
 * FineManager and printing the results as colour-coded chat blocks. onCommand picks a handler from
 * the first argument, and runs any admin-permission and argument-count checks before calling it.
 * Handlers for paying, pardoning, issuing and clearing fines delegate the state change to
 * FineManager. The viewing handlers only read fines and format amounts through EconomyManager.
 * onTabComplete suggests the same subcommand names plus fine codes or online player names, then
 * filters everything against the word being typed.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Fine;
import com.solridex.plugin.economy.EconomyManager;
import com.solridex.plugin.economy.FineManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando /fine - Sistema de multas
 */
public class FineCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    private final FineManager fineManager;
    /**
     * Taken from the plugin in the constructor rather than passed in; it is used here only to
     * format money amounts for display.
     */
    private final EconomyManager economyManager;
    
    public FineCommand(SolriDexPlugin plugin, FineManager fineManager) {
        this.plugin = plugin;
        this.fineManager = fineManager;
        // Read once at construction, so the plugin's economy manager must already exist when this
        // command is created; a later replacement would not be seen here.
        this.economyManager = plugin.getEconomyManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // A bare /fine shows a player their own fines; the console has no fines of its own, so it
        // gets the help page instead.
        if (args.length == 0) {
            if (sender instanceof Player) {
                showPlayerFines((Player) sender);
            } else {
                showHelp(sender);
            }
            return true;
        }
        
        // Lower-casing makes subcommand names case-insensitive, while the default branch below
        // still passes the original args[0] on unchanged as a fine code.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "pay":
                // Paying needs a Player, because FineManager's payment calls take the paying
                // Player.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cOnly players can use this command!");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine pay <code|all>");
                    return true;
                }
                handlePayFine((Player) sender, args[1]);
                break;
                
            case "list":
                // From the console, list falls back to the server-wide list of active fines, with
                // no permission check on this path.
                if (sender instanceof Player) {
                    showPlayerFines((Player) sender);
                } else {
                    showAllFines(sender);
                }
                break;
                
            case "view":
            case "info":
                if (args.length < 2) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine view <code>");
                    return true;
                }
                // The lookup is by code alone, so any sender can see the details of any fine whose
                // code they know, not just their own.
                handleViewFine(sender, args[1]);
                break;
                
            case "apply":
                // Each admin subcommand checks the permission before the argument count, so a
                // sender without permission gets the permission error even if the arguments are
                // incomplete.
                if (!sender.hasPermission("solridex.admin")) {
                    sender.sendMessage("§c§l[Fine] §cYou don't have permission!");
                    return true;
                }
                // Three words are needed: the subcommand, the player name and the amount; any
                // words after those become the reason.
                if (args.length < 3) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine apply <player> <amount> [reason]");
                    return true;
                }
                handleApplyFine(sender, args);
                break;
                
            case "pardon":
                if (!sender.hasPermission("solridex.admin")) {
                    sender.sendMessage("§c§l[Fine] §cYou don't have permission!");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine pardon <code>");
                    return true;
                }
                handlePardonFine(sender, args[1]);
                break;
                
            case "player":
                if (!sender.hasPermission("solridex.admin")) {
                    sender.sendMessage("§c§l[Fine] §cYou don't have permission!");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine player <name>");
                    return true;
                }
                handleViewPlayerFines(sender, args[1]);
                break;
                
            case "all":
                if (!sender.hasPermission("solridex.admin")) {
                    sender.sendMessage("§c§l[Fine] §cYou don't have permission!");
                    return true;
                }
                showAllFines(sender);
                break;
                
            case "clear":
                if (!sender.hasPermission("solridex.admin")) {
                    sender.sendMessage("§c§l[Fine] §cYou don't have permission!");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§c§l[Fine] §cUsage: /fine clear <player>");
                    return true;
                }
                handleClearPlayerFines(sender, args[1]);
                break;
                
            case "help":
                showHelp(sender);
                break;
                
            default:
                // Talvez o usuário tentou usar o código diretamente
                if (sender instanceof Player) {
                    handlePayFine((Player) sender, args[0]);
                } else {
                    showHelp(sender);
                }
                break;
        }
        
        return true;
    }
    
    // ==========================================
    // JOGADOR - Comandos para qualquer jogador
    // ==========================================
    
    /**
     * Paga uma multa (ou todas, com "tudo"/"all")
     */
    private void handlePayFine(Player player, String arg) {
        // "tudo" and "all" are matched case-insensitively; any other text goes to payFine
        // unchanged. No message is sent here, so any feedback about the payment has to come from
        // FineManager.
        if (arg.equalsIgnoreCase("tudo") || arg.equalsIgnoreCase("all")) {
            fineManager.payAllFines(player);
        } else {
            fineManager.payFine(player, arg);
        }
    }
    
    /**
     * Visualiza uma multa específica
     */
    private void handleViewFine(CommandSender sender, String fineCode) {
        // A null result means no fine has this code; the not-found message echoes the code exactly
        // as typed.
        Fine fine = fineManager.findFineByCode(fineCode);
        
        if (fine == null) {
            sender.sendMessage("§c§l[Fine] §cFine not found! Code: §e" + fineCode);
            return;
        }
        
        // The pattern gives day/month/year and 24-hour time, such as 05/03/2024 14:07; the stored
        // times are passed to new Date, which reads them as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        
        sender.sendMessage("");
        sender.sendMessage("§8§m                                           ");
        sender.sendMessage("§c§l       ⚠ FINE INFORMATION");
        sender.sendMessage("");
        sender.sendMessage("  §7Code: §e" + fine.getFineCode());
        sender.sendMessage("  §7Amount: §c" + economyManager.formatBalance(fine.getAmount()));
        sender.sendMessage("  §7Player: §f" + fine.getTargetName());
        sender.sendMessage("  §7Issued by: §f" + fine.getIssuerName());
        sender.sendMessage("  §7Date: §f" + sdf.format(new Date(fine.getIssuedTime())));
        sender.sendMessage("  §7Reason: §f" + fine.getReason());
        sender.sendMessage("");
        
        // The status checks run in order: active first, then paid, then pardoned. A fine that
        // matches none of them gets no status line at all.
        if (fine.isActive()) {
            double totalWithFee = fineManager.calculateTotalWithLateFee(fine);
            sender.sendMessage("  §7Status: §c§lPENDING");
            // The extra line appears only when the late-fee total is strictly greater than the
            // base amount, so a fine with no fee yet shows just one value.
            if (totalWithFee > fine.getAmount()) {
                sender.sendMessage("  §7Value with fine: §c" + economyManager.formatBalance(totalWithFee));
            }
        } else if (fine.isPaid()) {
            sender.sendMessage("  §7Status: §a§lPAID");
            sender.sendMessage("  §7Paid on: §f" + sdf.format(new Date(fine.getPaidTime())));
        } else if (fine.isPardoned()) {
            sender.sendMessage("  §7Status: §e§lFORGIVEN");
            sender.sendMessage("  §7Forgiven by: §f" + fine.getPardonedByName());
            sender.sendMessage("  §7Forgiven on: §f" + sdf.format(new Date(fine.getPardonedTime())));
        }
        
        sender.sendMessage("§8§m                                           ");
    }
    
    /**
     * Mostra as multas pendentes do jogador
     */
    private void showPlayerFines(Player player) {
        // Only active fines are listed, while the debt shown below comes from a separate
        // getPlayerTotalDebt call rather than from summing this list.
        List<Fine> activeFines = fineManager.getPlayerActiveFines(player.getUniqueId());
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l           ⚠ YOUR FINES");
        player.sendMessage("");
        
        if (!activeFines.isEmpty()) {
            double totalDebt = fineManager.getPlayerTotalDebt(player.getUniqueId());
            
            player.sendMessage("  §7Pending fines: §c" + activeFines.size());
            player.sendMessage("  §7Total debt: §c§l" + economyManager.formatBalance(totalDebt));
            player.sendMessage("");
            
            int count = 0;
            for (Fine fine : activeFines) {
                // At most five fines are printed; with 8 active fines, five are listed and then
                // "... and 3 more fines" is shown, and the loop stops.
                if (count >= 5) {
                    player.sendMessage("  §7... and " + (activeFines.size() - 5) + " more fines");
                    break;
                }
                
                double total = fineManager.calculateTotalWithLateFee(fine);
                // A red asterisk marks fines whose current total, after the late fee, is above
                // their base amount; the total printed is that fee-inclusive value.
                String feeIndicator = total > fine.getAmount() ? " §c*" : "";
                
                player.sendMessage("  §c● §7[§e" + fine.getFineCode() + "§7] §c" + 
                    economyManager.formatBalance(total) + feeIndicator);
                player.sendMessage("    §7Reason: §f" + truncate(fine.getReason(), 30));
                count++;
            }
            
            player.sendMessage("");
            player.sendMessage("  §eUse /fine pay <code> §7to pay");
            player.sendMessage("  §eUse /fine pay all §7to pay all");
        } else {
            player.sendMessage("  §aYou don't have any pending fines!");
            player.sendMessage("");
            player.sendMessage("  §7Keep it up! 👍");
        }
        
        player.sendMessage("§8§m                                           ");
    }
    
    // ==========================================
    // ADMIN - Comandos para administradores
    // ==========================================
    
    /**
     * Mostra todas as multas pendentes
     */
    private void showAllFines(CommandSender sender) {
        // The server-wide list prints each fine's base amount, not its late-fee total, unlike the
        // player's own view.
        List<Fine> allFines = fineManager.getAllActiveFines();
        
        sender.sendMessage("");
        sender.sendMessage("§8§m                                           ");
        sender.sendMessage("§c§l        ⚠ ALL ACTIVE FINES");
        sender.sendMessage("");
        
        if (!allFines.isEmpty()) {
            sender.sendMessage("  §7Total fines: §c" + allFines.size());
            sender.sendMessage("  §7Total amount: §c" + 
                economyManager.formatBalance(fineManager.getTotalUnpaidFines()));
            sender.sendMessage("");
            
            int count = 0;
            for (Fine fine : allFines) {
                // Caps the output at ten entries; with 14 active fines, ten are listed and then
                // "... and 4 more fines".
                if (count >= 10) {
                    sender.sendMessage("  §7... and " + (allFines.size() - 10) + " more fines");
                    break;
                }
                
                sender.sendMessage("  §c● §f" + fine.getTargetName() + " §7[§e" + fine.getFineCode() + "§7]");
                sender.sendMessage("    §c" + economyManager.formatBalance(fine.getAmount()) + 
                    " §7- §f" + truncate(fine.getReason(), 25));
                count++;
            }
        } else {
            sender.sendMessage("  §aNo active fines on the server!");
        }
        
        sender.sendMessage("§8§m                                           ");
    }
    
    /**
     * Aplica uma multa
     */
    private void handleApplyFine(CommandSender sender, String[] args) {
        String targetName = args[1];
        // Bukkit.getPlayer only finds players who are online, so fines can be issued only to
        // online players, and the name must resolve to one of them.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            sender.sendMessage("§c§l[Fine] §cPlayer not found or offline!");
            return;
        }
        
        double amount;
        try {
            // parseDouble accepts decimals and exponent forms such as "2.5" or "1e3"; text that is
            // not a number is rejected with a message and no fine is issued.
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§c§l[Fine] §cInvalid value! Use numbers only.");
            return;
        }
        
        if (amount <= 0) {
            sender.sendMessage("§c§l[Fine] §cThe value must be greater than zero!");
            return;
        }
        
        // Montar o motivo
        String reason = "No reason specified";
        if (args.length > 3) {
            StringBuilder sb = new StringBuilder();
            // Joins the remaining words with single spaces; for /fine apply Bob 100 spam in chat,
            // args[3..5] become "spam in chat".
            for (int i = 3; i < args.length; i++) {
                sb.append(args[i]);
                if (i < args.length - 1) sb.append(" ");
            }
            reason = sb.toString();
        }
        
        String issuerName = sender instanceof Player ? sender.getName() : "Console";
        // The console has no UUID, so issuer ID is null and the name "Console" is recorded
        // instead.
        UUID issuerId = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        
        Fine fine = fineManager.issueFine(issuerId, issuerName, target, amount, reason);
        
        // A null return from issueFine is the only failure signal checked here; on success the
        // code FineManager generated is shown to the issuer.
        if (fine != null) {
            sender.sendMessage("");
            sender.sendMessage("§a§l[Fine] §aFine applied successfully!");
            sender.sendMessage("§7  Code: §e" + fine.getFineCode());
            sender.sendMessage("§7  Player: §f" + target.getName());
            sender.sendMessage("§7  Amount: §c" + economyManager.formatBalance(fine.getAmount()));
            sender.sendMessage("§7  Reason: §f" + reason);
        } else {
            sender.sendMessage("§c§l[Fine] §cError applying fine!");
        }
    }
    
    /**
     * Perdoa uma multa
     */
    private void handlePardonFine(CommandSender sender, String fineCode) {
        String pardonerName = sender instanceof Player ? sender.getName() : "Console";
        // As with issuing, the console pardons with a null ID and the name "Console".
        UUID pardonerId = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        
        if (fineManager.pardonFine(pardonerId, pardonerName, fineCode)) {
            // The code is echoed in upper case whatever the sender typed. A false result from
            // pardonFine is reported as not found or already resolved.
            sender.sendMessage("§a§l[Fine] §aFine §e" + fineCode.toUpperCase() + " §aforgiven successfully!");
        } else {
            sender.sendMessage("§c§l[Fine] §cFine not found or already resolved!");
        }
    }
    
    /**
     * Mostra as multas de um jogador específico
     */
    private void handleViewPlayerFines(CommandSender sender, String playerName) {
        // getOfflinePlayer by name returns an object even for unknown names, so the next check
        // treats a name as real only if the player is online or has joined before.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l[Fine] §cPlayer not found!");
            return;
        }
        
        // The full history drives the listing and the total count, while the separate active list
        // is used only for the active count and to decide whether to show current debt.
        List<Fine> fines = fineManager.getPlayerAllFines(target.getUniqueId());
        List<Fine> activeFines = fineManager.getPlayerActiveFines(target.getUniqueId());
        
        sender.sendMessage("");
        sender.sendMessage("§8§m                                           ");
        sender.sendMessage("§c§l      ⚠ FINES OF " + target.getName().toUpperCase());
        sender.sendMessage("");
        
        if (!fines.isEmpty()) {
            sender.sendMessage("  §7Active fines: §c" + activeFines.size());
            sender.sendMessage("  §7Total history: §f" + fines.size());
            
            if (!activeFines.isEmpty()) {
                sender.sendMessage("  §7Current debt: §c" + 
                    economyManager.formatBalance(fineManager.getPlayerTotalDebt(target.getUniqueId())));
            }
            
            sender.sendMessage("");
            
            int count = 0;
            for (Fine fine : fines) {
                // Lists at most ten fines from the full history, paid and pardoned ones included.
                if (count >= 10) {
                    sender.sendMessage("  §7... and " + (fines.size() - 10) + " more fines");
                    break;
                }
                
                // Any fine that is neither active nor paid is labelled FORGIVEN, so the label
                // follows the same active, then paid order as the detail view.
                String status = fine.isActive() ? "§c[PENDING]" : 
                               (fine.isPaid() ? "§a[PAID]" : "§e[FORGIVEN]");
                
                sender.sendMessage("  " + status + " §7[§e" + fine.getFineCode() + "§7] §f" + 
                    economyManager.formatBalance(fine.getAmount()));
                count++;
            }
        } else {
            sender.sendMessage("  §7This player has no fines.");
        }
        
        sender.sendMessage("§8§m                                           ");
    }
    
    /**
     * Limpa todas as multas de um jogador
     */
    private void handleClearPlayerFines(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§c§l[Fine] §cPlayer not found!");
            return;
        }
        
        // The count is read before clearing so the confirmation can report how many fines were
        // removed; once adminClearPlayerFines has run, the active list would no longer give that
        // number.
        int count = fineManager.getPlayerActiveFines(target.getUniqueId()).size();
        
        // With nothing active, adminClearPlayerFines is never called and the sender gets a notice
        // instead.
        if (count == 0) {
            sender.sendMessage("§e§l[Fine] §eThis player has no active fines!");
            return;
        }
        
        fineManager.adminClearPlayerFines(target.getUniqueId());
        
        sender.sendMessage("§a§l[Fine] §aAll §e" + count + " §afines for §f" + target.getName() + " §ahave been forgiven!");
    }
    
    /**
     * Mostra ajuda
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§8§m                                           ");
        sender.sendMessage("§c§l          ⚠ FINE COMMANDS");
        sender.sendMessage("");
        sender.sendMessage("  §e/fine §7- View your pending fines");
        sender.sendMessage("  §e/fine pay <code> §7- Pay a fine");
        sender.sendMessage("  §e/fine pay all §7- Pay all fines");
        sender.sendMessage("  §e/fine view <code> §7- View details");
        
        // The admin section is shown only to senders with solridex.admin, the same permission
        // onCommand checks for those subcommands.
        if (sender.hasPermission("solridex.admin")) {
            sender.sendMessage("");
            sender.sendMessage("  §c§l▸ §fAdmin Commands");
            sender.sendMessage("");
            sender.sendMessage("  §c/fine apply <player> <amount> [reason]");
            sender.sendMessage("    §8→ §7Fine a player");
            sender.sendMessage("  §c/fine pardon <code>");
            sender.sendMessage("    §8→ §7Forgive a fine");
            sender.sendMessage("  §c/fine player <name>");
            sender.sendMessage("    §8→ §7View a player's fines");
            sender.sendMessage("  §c/fine all");
            sender.sendMessage("    §8→ §7View all active fines");
            sender.sendMessage("  §c/fine clear <player>");
            sender.sendMessage("    §8→ §7Forgive all fines for a player");
        }
        
        sender.sendMessage("§8§m                                           ");
    }
    
    /**
     * Trunca uma string
     */
    private String truncate(String text, int maxLength) {
        // A null text becomes an empty string, so callers can pass a fine's reason directly.
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        // Keeps maxLength - 3 characters and adds "...", so the result is exactly maxLength long;
        // a 40-character reason with a limit of 30 becomes 27 characters plus "...". maxLength
        // must be at least 3.
        return text.substring(0, maxLength - 3) + "...";
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
            // the addAll below would throw UnsupportedOperationException on it.
            List<String> subcommands = new ArrayList<>(Arrays.asList("pay", "list", "view", "help"));
            
            if (sender.hasPermission("solridex.admin")) {
                subcommands.addAll(Arrays.asList("apply", "pardon", "player", "all", "clear"));
            }
            
            for (String sub : subcommands) {
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            
            // Códigos de multas do jogador
            if (sender instanceof Player) {
                // The player's own active fine codes are offered as first words too, matching
                // onCommand's default branch, which pays a code typed directly.
                for (Fine fine : fineManager.getPlayerActiveFines(((Player) sender).getUniqueId())) {
                    if (fine.getFineCode().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(fine.getFineCode());
                    }
                }
            }
            
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            
            if (sub.equals("pay")) {
                // "tudo" is added without a prefix check; the final filter below removes it when
                // it does not match what has been typed.
                completions.add("tudo");
                if (sender instanceof Player) {
                    for (Fine fine : fineManager.getPlayerActiveFines(((Player) sender).getUniqueId())) {
                        if (fine.getFineCode().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(fine.getFineCode());
                        }
                    }
                }
            } else if (sub.equals("view") || sub.equals("info") ||
                       sub.equals("pardon")) {
                // Admins are offered every active fine code on the server; other players only
                // their own, and the console without the permission gets nothing.
                if (sender.hasPermission("solridex.admin")) {
                    for (Fine fine : fineManager.getAllActiveFines()) {
                        if (fine.getFineCode().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(fine.getFineCode());
                        }
                    }
                } else if (sender instanceof Player) {
                    for (Fine fine : fineManager.getPlayerActiveFines(((Player) sender).getUniqueId())) {
                        if (fine.getFineCode().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(fine.getFineCode());
                        }
                    }
                }
            } else if (sub.equals("apply") || sub.equals("give") ||
                       sub.equals("player") ||
                       sub.equals("clear")) {
                // Only online players are suggested, which fits apply, since handleApplyFine
                // accepts only online targets.
                if (sender.hasPermission("solridex.admin")) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(p.getName());
                        }
                    }
                }
            }
            
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if ((sub.equals("apply") || sub.equals("give"))
                    && sender.hasPermission("solridex.admin")) {
                // Fixed sample amounts, narrowed by the final filter; typing "5" leaves "50",
                // "500" and "5000".
                completions.addAll(Arrays.asList("50", "100", "500", "1000", "5000"));
            }
        }
        
        // Applies the prefix filter once more against the last argument, covering the entries
        // added without a check. Entries that were already checked pass again unchanged.
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .collect(Collectors.toList());
    }
}
