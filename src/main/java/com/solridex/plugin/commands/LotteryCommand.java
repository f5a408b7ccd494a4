/*
 * Runs the player-facing /lottery command: onCommand checks that the sender is a player, then
 * dispatches on the first argument to display methods, purchase handlers or admin actions. Every
 * handler reads round state and settings from the LotteryManager and formats money through the
 * EconomyManager taken from the plugin. Purchases check input and balance here, then call the
 * manager, treating a null ticket as a refused purchase. Admin actions are gated by the same
 * permission node that tab completion uses to offer "admin". onTabComplete suggests subcommands
 * and numbers, filtered by the prefix of the last typed argument.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.LotteryTicket;
import com.solridex.plugin.economy.EconomyManager;
import com.solridex.plugin.economy.LotteryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both the executor and the tab completer, so one instance serves both roles and shares
 * the same manager references.
 */
public class LotteryCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    private final LotteryManager lotteryManager;
    private final EconomyManager economyManager;
    
    public LotteryCommand(SolriDexPlugin plugin, LotteryManager lotteryManager) {
        this.plugin = plugin;
        this.lotteryManager = lotteryManager;
        // The economy manager is fetched once at construction, so the plugin must already hold its
        // EconomyManager when this command is created; a later replacement would not be seen here.
        this.economyManager = plugin.getEconomyManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Consoles and command blocks are rejected, because every handler below needs a Player for
        // messages, balance checks and UUID lookups.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // A bare /lottery shows the same screen as "/lottery info".
        if (args.length == 0) {
            showLotteryInfo(player);
            return true;
        }
        
        // The subcommand is lowercased so that "BUY" or "Tickets" still match the case labels.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "buy":
                // handleBuyTicket reads args[1] without checking its length, so this guard must
                // stay ahead of that call.
                if (args.length < 2) {
                    player.sendMessage("§c§l[Lottery] §cUsage: /lottery buy <random|numbers>");
                    player.sendMessage("§7Example: /lottery buy random");
                    player.sendMessage("§7Example: /lottery buy 1 5 12 18 25");
                    return true;
                }
                handleBuyTicket(player, args);
                break;
                
            // "/lottery random" is a shortcut that takes the same path as "/lottery buy random".
            case "random":
                handleBuyRandom(player);
                break;
                
            case "tickets":
                showPlayerTickets(player);
                break;
                
            case "info":
                showLotteryInfo(player);
                break;
                
            case "history":
                showHistory(player);
                break;
                
            case "rules":
                showRules(player);
                break;
                
            case "admin":
                // The permission is checked here and not inside handleAdminCommand, so any other
                // caller of that method would skip the check.
                if (!player.hasPermission("solridex.admin")) {
                    player.sendMessage("§c§l[Lottery] §cYou don't have permission!");
                    return true;
                }
                handleAdminCommand(player, args);
                break;
                
            // Any unrecognised subcommand falls back to the help list rather than an error.
            default:
                showHelp(player);
                break;
        }
        
        // Returning true in every case stops Bukkit from also printing the usage text from
        // plugin.yml.
        return true;
    }
    
    private void showLotteryInfo(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                                    ");
        player.sendMessage("§6§l           🎰 SERVER LOTTERY");
        player.sendMessage("");
        player.sendMessage("§8§m                                                    ");
        player.sendMessage("");
        player.sendMessage("  §7Current round: §e#" + lotteryManager.getCurrentRound());
        player.sendMessage("  §7Jackpot: §a§l" + economyManager.formatBalance(lotteryManager.getCurrentJackpot()));
        player.sendMessage("  §7Next draw: §e" + lotteryManager.getTimeUntilDraw());
        player.sendMessage("  §7Tickets sold: §f" + lotteryManager.getCurrentRoundTicketCount());
        player.sendMessage("");
        player.sendMessage("  §7Ticket price: §e" + economyManager.formatBalance(lotteryManager.getTicketPrice()));
        player.sendMessage("  §7Numbers per ticket: §f" + lotteryManager.getNumbersPerTicket());
        player.sendMessage("  §7Numbers from 1 to §f" + lotteryManager.getMaxNumber());
        player.sendMessage("");
        
        // A null result means no winning numbers are available yet, and the "Last result" line is
        // then left out.
        int[] lastWinning = lotteryManager.getLastWinningNumbers();
        if (lastWinning != null) {
            player.sendMessage("  §7Last result: §e" + lotteryManager.formatNumbers(lastWinning));
        }
        
        player.sendMessage("");
        player.sendMessage("  §e/lottery buy random §7- Buy ticket");
        player.sendMessage("  §e/lottery tickets §7- View your tickets");
        player.sendMessage("§8§m                                                    ");
    }
    
    private void handleBuyTicket(Player player, String[] args) {
        // "random" in the first number slot diverts to the random purchase before any count or
        // parse checks run.
        if (args[1].equalsIgnoreCase("random")) {
            handleBuyRandom(player);
            return;
        }
        
        int numbersPerTicket = lotteryManager.getNumbersPerTicket();
        int maxNumber = lotteryManager.getMaxNumber();
        
        // Check if the correct amount of numbers was provided
        if (args.length < numbersPerTicket + 1) {
            // args[0] is "buy", so N numbers need N+1 entries. With 5 per ticket, "/lottery buy 1
            // 5 12" has 4 entries, fewer than 6, and is rejected. Entries beyond the first N are
            // ignored.
            player.sendMessage("§c§l[Lottery] §cYou must choose " + numbersPerTicket + " numbers!");
            player.sendMessage("§7Example: /lottery buy 1 5 12 18 25");
            return;
        }
        
        // Parse the numbers
        int[] numbers = new int[numbersPerTicket];
        try {
            for (int i = 0; i < numbersPerTicket; i++) {
                // Parsing and range checking happen together, so the first bad entry ends the
                // purchase. A non-integer such as "x" throws and is caught below, and 0 or any
                // value above maxNumber is caught by the range test.
                numbers[i] = Integer.parseInt(args[i + 1]);
                
                if (numbers[i] < 1 || numbers[i] > maxNumber) {
                    player.sendMessage("§c§l[Lottery] §cNumbers must be between 1 and " + maxNumber + "!");
                    return;
                }
            }
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Lottery] §cInvalid numbers! Use numbers only.");
            return;
        }
        
        // Check for duplicate numbers
        for (int i = 0; i < numbers.length; i++) {
            // This compares each pair once. For "3 7 7 1 9", i=1 and j=2 match and the purchase
            // stops, before any balance check or manager call.
            for (int j = i + 1; j < numbers.length; j++) {
                if (numbers[i] == numbers[j]) {
                    player.sendMessage("§c§l[Lottery] §cYou cannot repeat numbers!");
                    return;
                }
            }
        }
        
        // Check balance
        if (!economyManager.hasBalance(player, lotteryManager.getTicketPrice())) {
            // The balance is tested here only against the current ticket price. The purchase
            // itself is left entirely to buyTicket.
            player.sendMessage("§c§l[Lottery] §cYou don't have enough balance!");
            player.sendMessage("§7Price: §e" + economyManager.formatBalance(lotteryManager.getTicketPrice()));
            return;
        }
        
        // Buy the ticket
        LotteryTicket ticket = lotteryManager.buyTicket(player, numbers);
        
        // The manager gives no reason for a null result. The message only suggests the per-player
        // limit as one likely cause.
        if (ticket == null) {
            player.sendMessage("§c§l[Lottery] §cCould not purchase the ticket!");
            player.sendMessage("§7Make sure you have not reached the ticket limit.");
            return;
        }
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l   ✓ TICKET PURCHASED SUCCESSFULLY");
        player.sendMessage("");
        player.sendMessage("  §7Your numbers: §e" + ticket.getNumbersAsString());
        player.sendMessage("  §7Round: §f#" + ticket.getLotteryRound());
        // The price shown is the one stored on the returned ticket, not a fresh read of the
        // current ticket price.
        player.sendMessage("  §7Price: §c" + economyManager.formatBalance(ticket.getTicketPrice()));
        player.sendMessage("");
        player.sendMessage("  §7Current jackpot: §a" + economyManager.formatBalance(lotteryManager.getCurrentJackpot()));
        player.sendMessage("  §7Next draw: §e" + lotteryManager.getTimeUntilDraw());
        player.sendMessage("§8§m                                           ");
    }
    
    /**
     * Shares the balance check, null handling and receipt layout with handleBuyTicket. Only the
     * choice of numbers is left to the manager.
     */
    private void handleBuyRandom(Player player) {
        // Check balance
        if (!economyManager.hasBalance(player, lotteryManager.getTicketPrice())) {
            player.sendMessage("§c§l[Lottery] §cYou don't have enough balance!");
            player.sendMessage("§7Price: §e" + economyManager.formatBalance(lotteryManager.getTicketPrice()));
            return;
        }
        
        // Buy random ticket
        LotteryTicket ticket = lotteryManager.buyRandomTicket(player);
        
        if (ticket == null) {
            player.sendMessage("§c§l[Lottery] §cCould not purchase the ticket!");
            player.sendMessage("§7Make sure you have not reached the ticket limit.");
            return;
        }
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l   ✓ RANDOM TICKET PURCHASED");
        player.sendMessage("");
        player.sendMessage("  §7Your numbers: §e§l" + ticket.getNumbersAsString());
        player.sendMessage("  §7Round: §f#" + ticket.getLotteryRound());
        player.sendMessage("  §7Price: §c" + economyManager.formatBalance(ticket.getTicketPrice()));
        player.sendMessage("");
        player.sendMessage("  §7Current jackpot: §a" + economyManager.formatBalance(lotteryManager.getCurrentJackpot()));
        player.sendMessage("  §7Next draw: §e" + lotteryManager.getTimeUntilDraw());
        player.sendMessage("§8§m                                           ");
    }
    
    private void showPlayerTickets(Player player) {
        // Looks up tickets by UUID for the current round only, so tickets from earlier rounds
        // never appear here.
        List<LotteryTicket> tickets = lotteryManager.getPlayerCurrentRoundTickets(player.getUniqueId());
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l        🎫 YOUR TICKETS");
        player.sendMessage("");
        
        if (tickets.isEmpty()) {
            player.sendMessage("  §7You have no tickets for this round.");
            player.sendMessage("");
            player.sendMessage("  §eUse /lottery buy random");
        } else {
            player.sendMessage("  §7Current round: §e#" + lotteryManager.getCurrentRound());
            player.sendMessage("");
            
            // The counter numbers tickets by their position in the returned list for display only.
            // It is not an identifier kept by the manager.
            int count = 1;
            for (LotteryTicket ticket : tickets) {
                player.sendMessage("  §7Ticket #" + count + ": §e" + ticket.getNumbersAsString());
                count++;
            }
            
            player.sendMessage("");
            // Shows the count against the per-player maximum, e.g. "3/5".
            player.sendMessage("  §7Total tickets: §f" + tickets.size() + "/" + lotteryManager.getMaxTicketsPerPlayer());
        }
        
        player.sendMessage("§8§m                                           ");
    }
    
    private void showHistory(Player player) {
        List<int[]> history = lotteryManager.getWinningHistory();
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l     📜 RESULT HISTORY");
        player.sendMessage("");
        
        if (history.isEmpty()) {
            player.sendMessage("  §7No draw has been held yet.");
        } else {
            // Walks from the end of the list, newest first, and shows at most 10 entries. Round
            // labels are computed rather than stored, so the last entry is assumed to belong to
            // the previous round. With current round 7 and 3 entries, they are labelled #6, #5 and
            // #4.
            for (int i = 0; i < Math.min(10, history.size()); i++) {
                int[] winning = history.get(history.size() - 1 - i);
                player.sendMessage("  §7Round #" + (lotteryManager.getCurrentRound() - 1 - i) + ": §e" + lotteryManager.formatNumbers(winning));
            }
        }
        
        player.sendMessage("§8§m                                           ");
    }
    
    private void showRules(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l         📋 LOTTERY RULES");
        player.sendMessage("");
        player.sendMessage("  §e1. §fBuy tickets by choosing " + lotteryManager.getNumbersPerTicket() + " numbers");
        player.sendMessage("     §7from 1 to " + lotteryManager.getMaxNumber());
        player.sendMessage("");
        player.sendMessage("  §e2. §fMaximum of " + lotteryManager.getMaxTicketsPerPlayer() + " tickets per round");
        player.sendMessage("");
        player.sendMessage("  §e3. §fThe draw happens automatically");
        player.sendMessage("");
        player.sendMessage("  §e4. §fPrizes:");
        // The prize tiers count down from numbersPerTicket. With 5 numbers they read 5, 4 and 3
        // matches. The percentages are fixed text here and are not read from the manager.
        player.sendMessage("     §a• " + lotteryManager.getNumbersPerTicket() + " matches: §6Jackpot!");
        player.sendMessage("     §a• " + (lotteryManager.getNumbersPerTicket() - 1) + " matches: §e25% of the jackpot");
        player.sendMessage("     §a• " + (lotteryManager.getNumbersPerTicket() - 2) + " matches: §e10% of the jackpot");
        player.sendMessage("");
        player.sendMessage("  §e5. §fIf nobody wins, the jackpot accumulates!");
        player.sendMessage("§8§m                                           ");
    }
    
    private void showHelp(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l        🎰 LOTTERY COMMANDS");
        player.sendMessage("");
        player.sendMessage("  §e/lottery §7- View lottery information");
        player.sendMessage("  §e/lottery buy random §7- Random ticket");
        player.sendMessage("  §e/lottery buy <n1> <n2>... §7- Choose numbers");
        player.sendMessage("  §e/lottery tickets §7- View your tickets");
        player.sendMessage("  §e/lottery history §7- View previous results");
        player.sendMessage("  §e/lottery rules §7- View rules");
        player.sendMessage("§8§m                                           ");
    }
    
    /**
     * args[1] chooses the action and args[2] carries the amount for the jackpot actions.
     */
    private void handleAdminCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§c§l[Lottery Admin] §cUsage:");
            player.sendMessage("§c  /lottery admin draw §7- Force draw");
            player.sendMessage("§c  /lottery admin jackpot <amount> §7- Set jackpot");
            player.sendMessage("§c  /lottery admin add <amount> §7- Add to jackpot");
            return;
        }
        
        switch (args[1].toLowerCase()) {
            // Each action accepts two spellings. Tab completion offers "sorteio", "jackpot" and
            // "adicionar", so both forms must stay in these cases.
            case "sorteio":
            case "draw":
                lotteryManager.forceDraw();
                player.sendMessage("§a§l[Lottery Admin] §aDraw forced!");
                break;
                
            case "jackpot":
            case "setjackpot":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Lottery Admin] §cUsage: /lottery admin jackpot <amount>");
                    return;
                }
                try {
                    // Double.parseDouble accepts forms such as "2500" or "2.5e3". Text it rejects
                    // lands in the catch, and the jackpot is then left unchanged.
                    double amount = Double.parseDouble(args[2]);
                    lotteryManager.setJackpot(amount);
                    player.sendMessage("§a§l[Lottery Admin] §aJackpot set to §e" + economyManager.formatBalance(amount));
                } catch (NumberFormatException e) {
                    player.sendMessage("§c§l[Lottery Admin] §cInvalid value!");
                }
                break;
                
            case "adicionar":
            case "add":
                if (args.length < 3) {
                    player.sendMessage("§c§l[Lottery Admin] §cUsage: /lottery admin add <amount>");
                    return;
                }
                try {
                    double amount = Double.parseDouble(args[2]);
                    lotteryManager.addToJackpot(amount);
                    player.sendMessage("§a§l[Lottery Admin] §aAdded §e" + economyManager.formatBalance(amount) + " §ato the jackpot");
                    // The jackpot is read again after the add, so the total shown is whatever the
                    // manager holds after the update.
                    player.sendMessage("§7New jackpot: §e" + economyManager.formatBalance(lotteryManager.getCurrentJackpot()));
                } catch (NumberFormatException e) {
                    player.sendMessage("§c§l[Lottery Admin] §cInvalid value!");
                }
                break;
                
            default:
                player.sendMessage("§c§l[Lottery Admin] §cInvalid subcommand!");
                break;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Starts empty. The argument counts and subcommands not matched below therefore get no
        // suggestions.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // "admin" is appended.
            List<String> subcommands = Arrays.asList("buy", "random", "tickets", "info", "history", "rules");
            
            if (sender.hasPermission("solridex.admin")) {
                subcommands = new ArrayList<>(subcommands);
                subcommands.add("admin");
            }
            
            for (String sub : subcommands) {
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            // Suggests "random" plus the numbers 1 to 10, capped at maxNumber. With maxNumber 6,
            // only 1 to 6 are offered.
            completions.add("random");
            // Sugere alguns números
            for (int i = 1; i <= Math.min(10, lotteryManager.getMaxNumber()); i++) {
                completions.add(String.valueOf(i));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            // Offers one spelling per admin action. The other spelling ("draw", "setjackpot",
            // "add") still works when typed.
            completions.addAll(Arrays.asList("sorteio", "jackpot", "adicionar"));
        }
        
        // A final prefix filter on the last argument applies to every branch. For args ["buy",
        // "1"] it keeps "1" and "10". For the first argument it repeats the filter already applied
        // above.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
