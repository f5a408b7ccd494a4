/*
 * Keeps player balances in a concurrent map keyed by UUID, plus an in-memory transaction list, and
 * mirrors both to JSON files in the plugin data folder. Both files are read at construction. They
 * are written back by an async save after every change and by a repeating scheduler timer. Any
 * balance query or operation creates the account on first touch with the configured starting
 * balance. Transfers first fire a cancellable EconomyTransactionEvent, then charge the sender the
 * amount plus an optional percentage fee and credit the receiver the amount alone. Transactions
 * are recorded only while the "transaction-history" feature is enabled.
 */
package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.data.Transaction;
import com.solridex.plugin.events.EconomyTransactionEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.json.JSONArray;
import org.json.JSONObject;

public class EconomyManager {
    
    private final SolriDexPlugin plugin;
    private final Logger logger;
    /**
     * A concurrent map, because the timer's async save iterates the values while other calls
     * insert accounts.
     */
    private final Map<UUID, PlayerAccount> accounts;
    /**
     * Grows in memory with every recorded transaction; only the newest 1000 are written to disk,
     * so after a reload it starts with at most 1000 entries.
     */
    private final List<Transaction> transactionHistory;
    private final File dataFile;
    private final File transactionsFile;
    
    // Configuration
    private final String currencyName;
    private final String currencySymbol;
    private final double startingBalance;
    private final boolean enableTransactionFees;
    /**
     * A percentage, not a fraction: the default 1.0 takes 1% of each transfer.
     */
    private final double transactionFeePercent;
    
    public EconomyManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.accounts = new ConcurrentHashMap<>();
        this.transactionHistory = Collections.synchronizedList(new ArrayList<>());
        this.dataFile = new File(plugin.getDataFolder(), "accounts.json");
        this.transactionsFile = new File(plugin.getDataFolder(), "transactions.json");
        
        // Load configuration
        this.currencyName = plugin.getConfig().getString("currency.name", "Moedas");
        this.currencySymbol = plugin.getConfig().getString("currency.symbol", "$");
        this.startingBalance = plugin.getConfig().getDouble("economy.starting-balance", 100.0);
        this.enableTransactionFees = plugin.getConfig().getBoolean("economy.transaction-fees.enabled", false);
        this.transactionFeePercent = plugin.getConfig().getDouble("economy.transaction-fees.percent", 1.0);
        
        // Ensure data directory exists
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        // Load existing data
        loadData();
        loadTransactions();
        
        // Start auto-save task
        startAutoSave();
        
        logger.info("§a[Economy Manager] Economy system initialized!");
    }
    
    private void startAutoSave() {
        // Minutes become server ticks at 20 per second, so the default of 5 minutes gives 5 * 20 *
        // 60 = 6000 ticks.
        long interval = plugin.getConfig().getInt("storage.save-interval-minutes", 5) * 20L * 60; // Convert to ticks
        
        // The first run comes one full interval after start, not immediately. The log line follows
        // as soon as the save is handed off, not when it finishes.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            saveDataAsync();
            logger.info("§a[Economy] Auto-save completed!");
        }, interval, interval);
    }
    
    // ===== ACCOUNT MANAGEMENT =====
    
    public PlayerAccount getAccount(UUID playerId) {
        // Returns null for an unknown id; unlike getOrCreateAccount it never creates an account.
        return accounts.get(playerId);
    }
    
    public PlayerAccount getAccount(OfflinePlayer player) {
        return getAccount(player.getUniqueId());
    }
    
    /**
     * An existing account is returned unchanged, keeping its stored name and balance; only a new
     * account triggers a save and a log line.
     */
    public PlayerAccount createAccount(UUID playerId, String playerName) {
        if (accounts.containsKey(playerId)) {
            return accounts.get(playerId);
        }
        
        PlayerAccount account = new PlayerAccount(playerId, playerName, startingBalance);
        accounts.put(playerId, account);
        
        saveDataAsync();
        logger.info(String.format("§a[Economy] Created new account for %s with starting balance of %s%.2f", 
                playerName, currencySymbol, startingBalance));
        
        return account;
    }
    
    public PlayerAccount getOrCreateAccount(OfflinePlayer player) {
        PlayerAccount account = getAccount(player.getUniqueId());
        if (account == null) {
            account = createAccount(player.getUniqueId(), player.getName());
        }
        return account;
    }
    
    // ===== BALANCE OPERATIONS =====
    
    public double getBalance(OfflinePlayer player) {
        // Even a read creates and persists an account for an unknown player, with the starting
        // balance.
        PlayerAccount account = getOrCreateAccount(player);
        return account.getBalance();
    }
    
    public boolean hasBalance(OfflinePlayer player, double amount) {
        PlayerAccount account = getOrCreateAccount(player);
        return account.hasBalance(amount);
    }
    
    public boolean addBalance(OfflinePlayer player, double amount) {
        // Negative amounts are refused here, but zero is passed on, and PlayerAccount.addBalance
        // decides whether it succeeds.
        if (amount < 0) return false;
        
        PlayerAccount account = getOrCreateAccount(player);
        // History, saving and logging happen only when the account reports success.
        boolean success = account.addBalance(amount);
        
        if (success) {
            // Record transaction
            if (plugin.isFeatureEnabled("transaction-history")) {
                // A null sender marks money that came from outside any account.
                Transaction transaction = new Transaction(null, player.getUniqueId(), amount, 
                        Transaction.TransactionType.ADMIN_ADD, "Admin added balance");
                transactionHistory.add(transaction);
            }
            
            saveDataAsync();
            logger.info(String.format("§a[Economy] Added %s%.2f to %s's account", 
                    currencySymbol, amount, player.getName()));
        }
        
        return success;
    }
    
    public boolean removeBalance(OfflinePlayer player, double amount) {
        if (amount < 0) return false;
        
        PlayerAccount account = getOrCreateAccount(player);
        boolean success = account.removeBalance(amount);
        
        if (success) {
            // Record transaction
            if (plugin.isFeatureEnabled("transaction-history")) {
                // A null receiver marks money that left the economy rather than going to another
                // account.
                Transaction transaction = new Transaction(player.getUniqueId(), null, amount, 
                        Transaction.TransactionType.ADMIN_REMOVE, "Admin removed balance");
                transactionHistory.add(transaction);
            }
            
            saveDataAsync();
            logger.info(String.format("§a[Economy] Removed %s%.2f from %s's account", 
                    currencySymbol, amount, player.getName()));
        }
        
        return success;
    }
    
    public boolean setBalance(OfflinePlayer player, double amount) {
        if (amount < 0) return false;
        
        PlayerAccount account = getOrCreateAccount(player);
        // Captured before the overwrite so the old value can go into the transaction description.
        double oldBalance = account.getBalance();
        account.setBalance(amount);
        
        // Record transaction
        if (plugin.isFeatureEnabled("transaction-history")) {
            // The recorded amount is the new balance, not the difference. Setting 250 to 100
            // records 100 with the description "Admin set balance from 250.0".
            Transaction transaction = new Transaction(null, player.getUniqueId(), amount, 
                    Transaction.TransactionType.ADMIN_SET, "Admin set balance from " + oldBalance);
            transactionHistory.add(transaction);
        }
        
        saveDataAsync();
        logger.info(String.format("§a[Economy] Set %s's balance to %s%.2f", 
                player.getName(), currencySymbol, amount));
        
        // Once the negative check passes, the result is always true, and zero is an allowed
        // balance.
        return true;
    }
    
    public boolean transferBalance(OfflinePlayer from, OfflinePlayer to, double amount) {
        // Zero is rejected here, unlike the admin operations, which accept it.
        if (amount <= 0) return false;
        
        // Fire transaction event
        EconomyTransactionEvent event = new EconomyTransactionEvent(
            from, to, amount,
            EconomyTransactionEvent.TransactionType.PLAYER_TRANSFER
        );
        
        // Listeners see the transfer before any account is touched or funds are checked, so they
        // may see transfers that later fail for lack of balance. A cancelled event returns false
        // with no changes.
        Bukkit.getPluginManager().callEvent(event);
        
        if (event.isCancelled()) {
            return false;
        }
        
        PlayerAccount fromAccount = getOrCreateAccount(from);
        PlayerAccount toAccount = getOrCreateAccount(to);
        
        // Check transaction fees
        double fee = 0;
        if (enableTransactionFees && transactionFeePercent > 0) {
            // With 1.0 percent and an amount of 200, the fee is 2 and the total required is 202.
            // The sender loses 202, the receiver gains 200, and the fee is credited to no account.
            fee = amount * (transactionFeePercent / 100.0);
        }
        double totalRequired = amount + fee;
        
        // The check covers the fee too: a sender holding exactly the amount, but not the fee, is
        // refused.
        if (!fromAccount.hasBalance(totalRequired)) {
            return false;
        }
        
        // Perform transfer
        fromAccount.removeBalance(totalRequired);
        toAccount.addBalance(amount);
        
        // Notify receiver via Discord if integrated
        if (plugin.getDiscordIntegration() != null && plugin.getDiscordIntegration().isEnabled()) {
            // Sent only when the integration exists and is enabled. It happens after the balances
            // change and before history is recorded.
            plugin.getDiscordIntegration().getNotificationManager()
                .notifyTransactionReceived(to, from, amount);
        }
        
        // Record transaction
        if (plugin.isFeatureEnabled("transaction-history")) {
            // The transfer entry holds the amount without the fee. The fee gets its own entry with
            // a null receiver, and only when it is positive.
            Transaction transaction = new Transaction(from.getUniqueId(), to.getUniqueId(), amount, 
                    Transaction.TransactionType.TRANSFER, "Player transfer");
            transactionHistory.add(transaction);
            
            // Record fee transaction if applicable
            if (fee > 0) {
                Transaction feeTransaction = new Transaction(from.getUniqueId(), null, fee, 
                        Transaction.TransactionType.FEE, "Transaction fee");
                transactionHistory.add(feeTransaction);
            }
        }
        
        saveDataAsync();
        logger.info(String.format("§a[Economy] Transferred %s%.2f from %s to %s (Fee: %s%.2f)", 
                currencySymbol, amount, from.getName(), to.getName(), currencySymbol, fee));
        
        return true;
    }
    
    public double getTransactionFee(double amount) {
        // Uses the same formula as transferBalance, so callers can quote a fee in advance. The
        // negated comparison also returns 0 when the percent is NaN.
        if (!enableTransactionFees || !(transactionFeePercent > 0)) {
            return 0;
        }
        return amount * (transactionFeePercent / 100.0);
    }
    
    public boolean isTransactionFeesEnabled() {
        return enableTransactionFees;
    }
    
    // ===== TRANSACTION HISTORY =====
    
    public List<Transaction> getPlayerTransactions(UUID playerId, int limit) {
        // Matches the player on either side; entries whose other side is null still match through
        // the non-null side. Results are sorted newest first by timestamp and cut to the limit; a
        // negative limit makes Stream.limit throw.
        return transactionHistory.stream()
            .filter(t -> playerId.equals(t.getFromPlayer()) || playerId.equals(t.getToPlayer()))
            .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
            .limit(limit)
            .collect(Collectors.toList());
    }
    
    // ===== UTILITIES =====
    
    public String formatBalance(double amount) {
        // The symbol comes first, then two decimals in the default locale: 1234.5 becomes
        // "$1234.50" with the default symbol.
        return String.format("%s%.2f", currencySymbol, amount);
    }
    
    public String getCurrencyName() {
        return currencyName;
    }
    
    public String getCurrencySymbol() {
        return currencySymbol;
    }
    
    // ===== DATA PERSISTENCE =====
    
    public CompletableFuture<Void> saveDataAsync() {
        // Runs on the common ForkJoinPool, off the caller's thread. The future completes normally
        // even when saving fails, because all exceptions are caught and logged here.
        return CompletableFuture.runAsync(() -> {
            try {
                saveData();
                saveTransactions();
            } catch (Exception e) {
                logger.severe("§c[Economy] Error saving data: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Synchronized on this manager, as is saveTransactions, so timer saves and per-change saves
     * write one at a time.
     */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();
            JSONArray accountsArray = new JSONArray();
            
            for (PlayerAccount account : accounts.values()) {
                accountsArray.put(account.toJSON());
            }
            
            data.put("accounts", accountsArray);
            data.put("version", "2.0");
            // Milliseconds since the epoch.
            data.put("lastSaved", System.currentTimeMillis());
            
            // FileWriter truncates the file before writing and uses the platform default charset.
            try (FileWriter writer = new FileWriter(dataFile)) {
                writer.write(data.toString(2)); // Pretty print with 2-space indentation
            }
            
        } catch (IOException e) {
            logger.severe("§c[Economy] Error saving data: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private synchronized void saveTransactions() {
        // With history disabled, the transactions file is left untouched.
        if (!plugin.isFeatureEnabled("transaction-history")) {
            return;
        }
        
        try {
            JSONObject data = new JSONObject();
            JSONArray transactionsArray = new JSONArray();
            
            // Keep only recent transactions (last 1000)
            int startIndex = Math.max(0, transactionHistory.size() - 1000);
            for (int i = startIndex; i < transactionHistory.size(); i++) {
                transactionsArray.put(transactionHistory.get(i).toJSON());
            }
            
            data.put("transactions", transactionsArray);
            data.put("version", "2.0");
            data.put("lastSaved", System.currentTimeMillis());
            
            try (FileWriter writer = new FileWriter(transactionsFile)) {
                writer.write(data.toString(2));
            }
            
        } catch (IOException e) {
            logger.severe("§c[Economy] Error saving transactions: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void loadData() {
        if (!dataFile.exists()) {
            // Writes the current map, empty at construction, so the file exists from then on.
            logger.info("§e[Economy] Data file not found, creating a new one...");
            saveData();
            return;
        }
        
        try {
            // Decoded with the platform default charset, the same one FileWriter uses when saving.
            String content = new String(Files.readAllBytes(dataFile.toPath()));
            JSONObject data = new JSONObject(content);
            
            // A file without an "accounts" key leaves the map unchanged and logs nothing.
            if (data.has("accounts")) {
                JSONArray accountsArray = data.getJSONArray("accounts");
                for (int i = 0; i < accountsArray.length(); i++) {
                    JSONObject accountJson = accountsArray.getJSONObject(i);
                    PlayerAccount account = PlayerAccount.fromJSON(accountJson);
                    // If an id appears twice in the file, the later entry replaces the earlier
                    // one.
                    accounts.put(account.getPlayerId(), account);
                }
                
                logger.info(String.format("§a[Economy] Loaded %d accounts from the data file", accounts.size()));
            }
        
        } catch (Exception e) {
            logger.severe("§c[Economy] Error loading data: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(dataFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (dataFile.renameTo(kept)) logger.severe("§c[Economy] The unreadable file was kept as " + kept.getName());
        }
    }
    
    private void loadTransactions() {
        // With the feature off, no file is read or created, and history starts empty.
        if (!plugin.isFeatureEnabled("transaction-history")) {
            return;
        }
        
        if (!transactionsFile.exists()) {
            logger.info("§e[Economy] Transaction file not found, creating a new one...");
            saveTransactions();
            return;
        }
        
        try {
            String content = new String(Files.readAllBytes(transactionsFile.toPath()));
            JSONObject data = new JSONObject(content);

            if (data.has("transactions")) {
                JSONArray transactionsArray = data.getJSONArray("transactions");
                for (int i = 0; i < transactionsArray.length(); i++) {
                    JSONObject transactionJson = transactionsArray.getJSONObject(i);
                    Transaction transaction = Transaction.fromJSON(transactionJson);
                    // Entries are appended in file order, which is the oldest-first order in which
                    // they were saved.
                    transactionHistory.add(transaction);
                }
                
                logger.info(String.format("§a[Economy] Loaded %d transactions from history", transactionHistory.size()));
            }
            
        } catch (Exception e) {
            logger.severe("§c[Economy] Error loading transactions: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(transactionsFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (transactionsFile.renameTo(kept)) logger.severe("§c[Economy] The unreadable file was kept as " + kept.getName());
        }
    }
    
    /**
     * Runs both writes on the calling thread and returns only when they finish, unlike
     * saveDataAsync.
     */
    public void saveAllData() {
        saveData();
        saveTransactions();
        logger.info("§a[Economy] All data has been saved!");
    }
    
    // ===== ECONOMY STATISTICS =====
    
    public int getTotalAccounts() {
        return accounts.size();
    }
    
    public double getTotalMoney() {
        // Adds every stored balance, including accounts created only by balance queries.
        return accounts.values().stream()
            .mapToDouble(PlayerAccount::getBalance)
            .sum();
    }
    
    public List<PlayerAccount> getTopAccounts(int limit) {
        // Sorted highest balance first, with no defined order among equal balances, then cut to
        // the limit.
        return accounts.values().stream()
            .sorted((a, b) -> Double.compare(b.getBalance(), a.getBalance()))
            .limit(limit)
            .collect(Collectors.toList());
    }
}
