/*
 * Handles the /bank command, which lets a player move money between the wallet balance and the
 * bank balance of their PlayerAccount. onCommand turns away non-players, gets the sender's account
 * from EconomyManager, then dispatches on the first argument to the info screen or to the deposit
 * and withdraw handlers. Each handler parses the amount, validates it, calls the account's
 * transfer method, and asks the manager to save only when that call reports success. Tab
 * completion suggests only the subcommand names for the first argument.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.economy.EconomyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /bank - Gerencia o banco do jogador
 */
public class BankCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    private final EconomyManager economyManager;
    
    public BankCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
        // The manager is fetched once, when the command is built, so the plugin's economy manager
        // must already be available at that point.
        this.economyManager = plugin.getEconomyManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true marks the command as handled, so Bukkit does not also print the usage
        // text from the plugin description.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        // The account lookup runs before any argument is checked, so it also happens for an
        // invalid subcommand.
        PlayerAccount account = economyManager.getOrCreateAccount(player);
        
        if (args.length == 0) {
            showBankInfo(player, account);
            return true;
        }
        
        // Lowercasing lets "Deposit" or "WITHDRAW" match. Only args[0] and args[1] are ever read,
        // and any extra arguments are ignored.
        String sub = args[0].toLowerCase();
        
        switch (sub) {
            case "deposit":
                // The length check keeps args[1] from throwing ArrayIndexOutOfBoundsException when
                // the amount is missing.
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /bank deposit <amount>");
                    return true;
                }
                handleDeposit(player, account, args[1]);
                break;
                
            case "withdraw":
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /bank withdraw <amount>");
                    return true;
                }
                handleWithdraw(player, account, args[1]);
                break;
                
            case "info":
                showBankInfo(player, account);
                break;
                
            default:
                player.sendMessage("§c✖ Invalid subcommand!");
                player.sendMessage("§e⚡ Use: /bank [deposit|withdraw|info]");
                break;
        }
        
        return true;
    }
    
    private void showBankInfo(Player player, PlayerAccount account) {
        String symbol = economyManager.getCurrencySymbol();
        
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l           ⚡ CENTRAL BANK ⚡");
        player.sendMessage("");
        // String.format without a locale uses the default locale, so 1234.5 shows as "1234.50", or
        // with a comma as the decimal separator on some locales.
        player.sendMessage("  §7Wallet: §a" + symbol + String.format("%.2f", account.getBalance()));
        player.sendMessage("  §7Bank: §e" + symbol + String.format("%.2f", account.getBankBalance()));
        player.sendMessage("  §7Total: §6" + symbol + String.format("%.2f", account.getTotalWealth()));
        player.sendMessage("");
        player.sendMessage("  §7Interest: §a+0.5% §7per day");
        player.sendMessage("");
        player.sendMessage("  §e/bank deposit <amount>");
        player.sendMessage("  §e/bank withdraw <amount>");
        player.sendMessage("§8§m                                           ");
    }
    
    private void handleDeposit(Player player, PlayerAccount account, String amountStr) {
        try {
            // parseDouble trims surrounding whitespace and accepts exponent forms, so "1e3"
            // becomes 1000.
            double amount = Double.parseDouble(amountStr);
            
            // Rejecting zero and negatives stops a negative deposit from moving money the other
            // way.
            if (amount <= 0) {
                player.sendMessage("§c✖ The value must be greater than zero!");
                return;
            }
            
            // The wallet is checked here so the player can be shown the available balance. The
            // result of depositToBank is still checked below in case the account refuses the
            // transfer.
            if (!account.hasBalance(amount)) {
                player.sendMessage("§c✖ You don't have enough balance!");
                player.sendMessage("§7Available balance: §e" + economyManager.formatBalance(account.getBalance()));
                return;
            }
            
            if (account.depositToBank(amount)) {
                // The save is requested only after a successful transfer, so failed or rejected
                // attempts cause no write.
                economyManager.saveDataAsync();
                
                player.sendMessage("§8§m                                           ");
                player.sendMessage("§a§l✓ DEPOSIT COMPLETED");
                player.sendMessage("");
                player.sendMessage("  §7Deposited value: §e" + economyManager.formatBalance(amount));
                player.sendMessage("  §7New bank balance: §a" + economyManager.formatBalance(account.getBankBalance()));
                player.sendMessage("§8§m                                           ");
                
                // Action bar
                player.sendActionBar("§a✓ Deposited " + economyManager.formatBalance(amount));
            } else {
                player.sendMessage("§c✖ Error making deposit!");
            }
            
        } catch (NumberFormatException e) {
            player.sendMessage("§c✖ Invalid value! Use numbers only.");
        }
    }
    
    private void handleWithdraw(Player player, PlayerAccount account, String amountStr) {
        try {
            double amount = Double.parseDouble(amountStr);
            
            if (amount <= 0) {
                player.sendMessage("§c✖ The value must be greater than zero!");
                return;
            }
            
            // This compares against the bank balance, not the wallet. With 50 in the bank, 50 is
            // allowed and 50.01 is rejected.
            if (amount > account.getBankBalance()) {
                player.sendMessage("§c✖ You don't have enough balance in the bank!");
                player.sendMessage("§7Bank balance: §e" + economyManager.formatBalance(account.getBankBalance()));
                return;
            }
            
            if (account.withdrawFromBank(amount)) {
                economyManager.saveDataAsync();
                
                player.sendMessage("§8§m                                           ");
                player.sendMessage("§a§l✓ WITHDRAWAL COMPLETED");
                player.sendMessage("");
                player.sendMessage("  §7Amount withdrawn: §e" + economyManager.formatBalance(amount));
                // After a withdrawal the money sits in the wallet, so this shows getBalance, the
                // figure the info screen labels Wallet.
                player.sendMessage("  §7New balance: §a" + economyManager.formatBalance(account.getBalance()));
                player.sendMessage("§8§m                                           ");
                
                // Action bar
                player.sendActionBar("§a✓ Withdrawn " + economyManager.formatBalance(amount));
            } else {
                player.sendMessage("§c✖ Error making withdrawal!");
            }
            
        } catch (NumberFormatException e) {
            // The catch covers only amounts that cannot be parsed. Validation failures return
            // earlier with their own messages.
            player.sendMessage("§c✖ Invalid value! Use numbers only.");
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Later arguments, such as the amount, get an empty list rather than null, which stops
        // Bukkit from suggesting player names.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("deposit", "withdraw", "info"));
        }
        
        return completions;
    }
}
