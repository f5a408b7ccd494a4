/*
 * Runs a one-loan-per-player system from the /loan command. onCommand fetches the sender's account
 * and routes the first argument, lowercased, to take, pay or info; no argument means info. Taking
 * a loan credits the wallet and records the principal, the debt with interest added once up front,
 * and the time taken. Paying draws that debt down through the account. Loan state lives on the
 * PlayerAccount, and each successful take or pay is followed by an asynchronous save from the
 * economy manager.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.economy.EconomyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LoanCommand implements CommandExecutor, TabCompleter {

    private final SolriDexPlugin plugin;
    private final EconomyManager economyManager;
    /**
     * Upper bound for one loan, inclusive: a request exactly equal to it is accepted.
     */
    private final double maxLoanAmount;
    /**
     * Interest as a percentage, applied once to the principal when the loan is taken, not per day.
     */
    private final double interestRate;

    public LoanCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.economyManager = plugin.getEconomyManager();
        // Config is read only here, so later edits to loans.max-amount or loans.interest-rate do
        // not reach this instance until it is built again.
        this.maxLoanAmount = plugin.getConfig().getDouble("loans.max-amount", 5000.0);
        this.interestRate = plugin.getConfig().getDouble("loans.interest-rate", 10.0);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        // getOrCreateAccount is called before the arguments are checked, so it runs on every /loan
        // use, even one with a bad subcommand.
        PlayerAccount account = economyManager.getOrCreateAccount(player);

        if (args.length == 0) {
            showLoanInfo(player, account);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so TAKE and Take both reach the take
        // branch.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "take":
                // The amount argument is required; anything after it is ignored.
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /loan take <amount>");
                    return true;
                }
                handleTakeLoan(player, account, args[1]);
                break;
                
            case "pay":
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /loan pay <amount>");
                    return true;
                }
                handlePayLoan(player, account, args[1]);
                break;
                
            case "info":
                showLoanInfo(player, account);
                break;
                
            default:
                // Unknown subcommands get usage text, and the method still returns true, so Bukkit
                // shows no usage message of its own.
                player.sendMessage("§c✖ Invalid subcommand!");
                player.sendMessage("§e⚡ Use: /loan [take|pay|info]");
                break;
        }

        return true;
    }

    private void showLoanInfo(Player player, PlayerAccount account) {
        String symbol = economyManager.getCurrencySymbol();
        
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§c§l        💰 LOAN SYSTEM");
        player.sendMessage("");
        
        if (account.hasActiveLoan()) {
            // toDays truncates, so 47 hours since the loan shows as 1 day.
            long daysSinceLoan = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - account.getLoanTakenTime());
            player.sendMessage("  §7Active loan: §c" + symbol + String.format("%.2f", account.getLoanAmount()));
            player.sendMessage("  §7Current debt: §e" + symbol + String.format("%.2f", account.getLoanDebt()));
            player.sendMessage("  §7Days since loan: §f" + daysSinceLoan);
            player.sendMessage("");
            player.sendMessage("  §e/loan pay <amount>");
        } else {
            player.sendMessage("  §7You have no active loans");
            player.sendMessage("");
            player.sendMessage("  §7Maximum amount: §a" + symbol + String.format("%.2f", maxLoanAmount));
            player.sendMessage("  §7Interest rate: §c" + interestRate + "%");
            player.sendMessage("");
            player.sendMessage("  §e/loan take <amount>");
        }
        
        player.sendMessage("§8§m                                           ");
    }

    private void handleTakeLoan(Player player, PlayerAccount account, String amountStr) {
        // Only one loan at a time: the existing debt must be cleared before a new loan can be
        // taken.
        if (account.hasActiveLoan()) {
            player.sendMessage("§c✖ You already have an active loan!");
            player.sendMessage("§7Pay your current debt before taking another loan.");
            return;
        }

        try {
            double amount = Double.parseDouble(amountStr);
            
            // parseDouble accepts strings such as NaN and Infinity, so they are rejected here; NaN
            // would otherwise slip past both comparisons below.
            if (Double.isNaN(amount) || Double.isInfinite(amount)) {
                player.sendMessage("§c✖ Invalid value! Use numbers only.");
                return;
            }
            
            if (amount <= 0) {
                player.sendMessage("§c✖ The value must be greater than zero!");
                return;
            }

            if (amount > maxLoanAmount) {
                player.sendMessage("§c✖ The maximum loan value is " + economyManager.formatBalance(maxLoanAmount));
                return;
            }

            // With the default 10% rate, a 1000 loan gives 1000 × 1.1 = 1100 owed.
            double debtWithInterest = amount * (1 + interestRate / 100.0);
            
            // All loan fields and the wallet credit are applied to the account before the save is
            // requested.
            account.setLoanAmount(amount);
            account.setLoanDebt(debtWithInterest);
            account.setLoanTakenTime(System.currentTimeMillis());
            account.addBalance(amount);
            
            economyManager.saveDataAsync();
            
            player.sendMessage("§8§m                                           ");
            player.sendMessage("§a§l✓ LOAN APPROVED");
            player.sendMessage("");
            player.sendMessage("  §7Loan amount: §a" + economyManager.formatBalance(amount));
            player.sendMessage("  §7Total to pay: §e" + economyManager.formatBalance(debtWithInterest));
            player.sendMessage("  §7Interest rate: §c" + interestRate + "%");
            player.sendMessage("");
            player.sendMessage("  §7The money was added to your wallet");
            player.sendMessage("§8§m                                           ");
            
            player.sendActionBar("§a✓ Loan of " + economyManager.formatBalance(amount) + " approved!");
            
        } catch (NumberFormatException e) {
            // Reached when the amount is not a number at all, such as 10k.
            player.sendMessage("§c✖ Invalid value! Use numbers only.");
        }
    }

    private void handlePayLoan(Player player, PlayerAccount account, String amountStr) {
        if (!account.hasActiveLoan()) {
            player.sendMessage("§c✖ You don't have any active loans!");
            return;
        }

        try {
            double paymentAmount;
            
            // all and tudo, in any letter case, both pay the whole current debt; tab completion
            // suggests only tudo.
            if (amountStr.equalsIgnoreCase("all") || amountStr.equalsIgnoreCase("tudo")) {
                paymentAmount = account.getLoanDebt();
            } else {
                paymentAmount = Double.parseDouble(amountStr);
            }
            
            if (Double.isNaN(paymentAmount) || Double.isInfinite(paymentAmount)) {
                player.sendMessage("§c✖ Invalid value! Use numbers only or 'all'.");
                return;
            }
            
            if (paymentAmount <= 0) {
                player.sendMessage("§c✖ The value must be greater than zero!");
                return;
            }

            // The balance check uses the requested amount before it is capped, so asking to pay
            // 500 against a 300 debt needs 500 available even though at most 300 is paid.
            if (!account.hasBalance(paymentAmount)) {
                player.sendMessage("§c✖ You don't have enough balance!");
                player.sendMessage("§7Available balance: §e" + economyManager.formatBalance(account.getBalance()));
                return;
            }

            // A request above the debt pays only the debt, and that capped figure is what the
            // player sees as paid.
            double actualPayment = Math.min(paymentAmount, account.getLoanDebt());
            
            // payLoan decides whether the payment goes through; on false, nothing is saved and
            // only an error line is shown.
            if (account.payLoan(actualPayment)) {
                economyManager.saveDataAsync();
                
                // Read after payLoan so it reflects the reduced debt; zero or below counts as paid
                // off.
                boolean fullyPaid = account.getLoanDebt() <= 0;
                
                player.sendMessage("§8§m                                           ");
                player.sendMessage("§a§l✓ PAYMENT COMPLETED");
                player.sendMessage("");
                player.sendMessage("  §7Amount paid: §e" + economyManager.formatBalance(actualPayment));
                
                if (fullyPaid) {
                    player.sendMessage("  §a§l✓ LOAN PAID OFF!");
                    player.sendMessage("");
                    player.sendMessage("  §7Congratulations! You are debt-free!");
                } else {
                    player.sendMessage("  §7Remaining debt: §c" + economyManager.formatBalance(account.getLoanDebt()));
                }
                
                player.sendMessage("§8§m                                           ");
                
                if (fullyPaid) {
                    player.sendActionBar("§a§l✓ LOAN PAID OFF!");
                } else {
                    player.sendActionBar("§a✓ Paid " + economyManager.formatBalance(actualPayment));
                }
            } else {
                player.sendMessage("§c✖ Error making payment!");
            }
            
        } catch (NumberFormatException e) {
            player.sendMessage("§c✖ Invalid value! Use numbers only or 'all'.");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes to the three subcommands, and the second offers tudo only
        // after pay. Suggestions are not filtered by what the player has already typed.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            completions.addAll(Arrays.asList("take", "pay", "info"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("pay")) {
            completions.add("tudo");
        }
        
        return completions;
    }
}
