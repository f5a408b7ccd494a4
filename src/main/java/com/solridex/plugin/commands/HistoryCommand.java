/*
 * Lets a player read their recent money movements in chat. onCommand asks the economy manager for
 * up to 10 of the player's transactions. It prints each one as outgoing or incoming, depending on
 * which side of the transaction holds the player's UUID. Each entry shows the date, a formatted
 * amount, the other party's name and a readable type label from getTransactionTypeDisplay. Console
 * senders are turned away, and tab completion offers nothing.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HistoryCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    /**
     * The pattern gives day/month/year and 24-hour time, and it formats in the JVM's default time
     * zone, so the times shown follow the server clock rather than the player's.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    
    public HistoryCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c§l✖ §cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        // The 10 here is the only cap on how many entries appear; the footer repeats it as fixed
        // text even when fewer come back.
        List<Transaction> transactions = plugin.getEconomyManager().getPlayerTransactions(player.getUniqueId(), 10);
        
        if (transactions.isEmpty()) {
            player.sendMessage("§c§l✖ §cYou do not have any transaction history yet!");
            return true;
        }
        
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        player.sendMessage("  §e§l⟐ §6§lTRANSACTION HISTORY §e§l⟐");
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        
        for (Transaction transaction : transactions) {
            String date = dateFormat.format(new Date(transaction.getTimestamp()));
            String type = getTransactionTypeDisplay(transaction.getType());
            String amount = plugin.getEconomyManager().formatBalance(transaction.getAmount());
            
            // A null UUID on either side of a transaction is shown as SYSTEM instead of a player
            // name.
            String fromName = "SYSTEM";
            String toName = "SYSTEM";
            
            if (transaction.getFromPlayer() != null) {
                OfflinePlayer from = Bukkit.getOfflinePlayer(transaction.getFromPlayer());
                fromName = from.getName();
            }
            
            if (transaction.getToPlayer() != null) {
                OfflinePlayer to = Bukkit.getOfflinePlayer(transaction.getToPlayer());
                toName = to.getName();
            }
            
            // A transaction where the player is neither sender nor receiver prints nothing at all;
            // one where the player is both falls into this outgoing branch first.
            if (player.getUniqueId().equals(transaction.getFromPlayer())) {
                player.sendMessage("  §c§l↓ §f" + date);
                player.sendMessage("    §8→ §c-" + amount + " §7to §f" + toName);
                player.sendMessage("    §8→ §7" + type);
                player.sendMessage("");
            } else if (player.getUniqueId().equals(transaction.getToPlayer())) {
                player.sendMessage("  §a§l↑ §f" + date);
                player.sendMessage("    §8→ §a+" + amount + " §7from §f" + fromName);
                player.sendMessage("    §8→ §7" + type);
                player.sendMessage("");
            }
        }
        
        player.sendMessage("  §7§oShowing the last 10 transactions");
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        
        return true;
    }
    
    /**
     * Maps each listed enum value to the label shown under an entry; any value not listed here
     * falls through to the generic Transaction label.
     */
    private String getTransactionTypeDisplay(Transaction.TransactionType type) {
        switch (type) {
            case TRANSFER:
                return "Transfer";
            case ADMIN_ADD:
                return "Added by admin";
            case ADMIN_REMOVE:
                return "Removed by admin";
            case ADMIN_SET:
                return "Balance set by admin";
            case FEE:
                return "Transaction fee";
            case INTEREST:
                return "Interest received";
            default:
                return "Transaction";
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, so Bukkit adds no player-name suggestions.
        return new ArrayList<>();
    }
}
