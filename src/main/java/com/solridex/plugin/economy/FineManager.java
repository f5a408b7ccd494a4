/*
 * Keeps player fines in memory and in a JSON file. Issuing a fine registers it in an active map
 * keyed by fine id and in a per-player list of ids. Paying, pardoning or clearing a fine takes it
 * out of both and appends it to a history list. The amount owed is recomputed on each request from
 * the base amount and the configured late-fee rules, so a late fee is never stored on a fine. The
 * constructor reads configuration and creates the collections before loading the file, and most
 * state changes schedule an asynchronous save.
 */
package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Fine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fine System Manager.
 * Manages fines applied to players,
 * payment, tracking and forgiveness.
 */
public class FineManager {
    
    /**
     * Used as the owning plugin of the asynchronous save tasks and as the source of configuration,
     * logger and data folder.
     */
    private final SolriDexPlugin plugin;
    private final Logger logger;
    /**
     * Read once here, so a later change on the plugin is not seen by this manager.
     */
    private final EconomyManager economyManager;
    /**
     * The whole file is read at load and rewritten in full on every save.
     */
    private final File finesFile;
    
    // Data structures
    private final Map<UUID, Fine> fines;
    /**
     * Maps a target player id to the ids of that player's active fines. Ids leave the list when a
     * fine leaves the active map, and the whole entry is dropped when all of a player's fines are
     * paid or cleared at once.
     */
    private final Map<UUID, List<UUID>> playerFines;
    /**
     * Holds paid and pardoned fines in the order they were appended. Memory keeps every entry, but
     * a save writes only the newest 200.
     */
    private final List<Fine> fineHistory;
    
    // Configuration
    private final double minFineAmount;
    /**
     * Amounts below the minimum are refused, while amounts above this maximum are reduced to it
     * rather than refused.
     */
    private final double maxFineAmount;
    private final boolean blockActionsOnUnpaidFines;
    private final boolean announceFines;
    private final boolean autoPayOnJoin;
    /**
     * Percentage of the base amount added for each started 24-hour period past lateFeeAfterHours;
     * a value of zero or below in either setting disables late fees.
     */
    private final double lateFeePercent;
    private final long lateFeeAfterHours;
    
    /**
     * Collections and configuration must be set before loadData runs, because loading fills the
     * maps and may call saveData, which reads them.
     */
    public FineManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.economyManager = plugin.getEconomyManager();
        this.finesFile = new File(plugin.getDataFolder(), "fines.json");
        
        // Initialize data structures
        this.fines = new ConcurrentHashMap<>();
        this.playerFines = new ConcurrentHashMap<>();
        this.fineHistory = Collections.synchronizedList(new ArrayList<>());
        
        // Load configuration
        this.minFineAmount = plugin.getConfig().getDouble("fines.min-amount", 1.0);
        this.maxFineAmount = plugin.getConfig().getDouble("fines.max-amount", 100000.0);
        this.blockActionsOnUnpaidFines = plugin.getConfig().getBoolean("fines.block-actions-on-unpaid", false);
        this.announceFines = plugin.getConfig().getBoolean("fines.announce-fines", true);
        this.autoPayOnJoin = plugin.getConfig().getBoolean("fines.auto-pay-on-join", false);
        this.lateFeePercent = plugin.getConfig().getDouble("fines.late-fee-percent", 0.0);
        this.lateFeeAfterHours = plugin.getConfig().getLong("fines.late-fee-after-hours", 48);
        
        // Load data
        loadData();
        
        logger.info("§a[Fines] Fine system initialized!");
    }
    
    /**
     * Issues a fine to a player.
     * @return The created fine, or null if invalid
     */
    public Fine issueFine(UUID issuerId, String issuerName, Player target, double amount, String reason) {
        // The caller gets null and the target is sent no message, so the caller must report the
        // refusal itself.
        if (amount < minFineAmount) {
            return null;
        }
        
        // For example, with the default maximum of 100000, a request of 250000 becomes 100000, and
        // this reduced value is what is stored, shown and announced.
        if (amount > maxFineAmount) {
            amount = maxFineAmount;
        }
        
        // Create the fine
        Fine fine = new Fine(
            target.getUniqueId(),
            target.getName(),
            issuerId,
            issuerName,
            amount,
            reason != null ? reason : "No reason specified"
        );
        
        // The fine is recorded in both structures, and the per-player list is created on that
        // player's first fine.
        fines.put(fine.getFineId(), fine);
        playerFines.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>())
            .add(fine.getFineId());
        
        // Notify the player
        target.sendMessage("");
        target.sendMessage("§8§m                                           ");
        target.sendMessage("§c§l   ⚠ YOU RECEIVED A FINE!");
        target.sendMessage("");
        target.sendMessage("  §7Code: §e" + fine.getFineCode());
        target.sendMessage("  §7Amount: §c" + economyManager.formatBalance(amount));
        target.sendMessage("  §7Reason: §f" + fine.getReason());
        target.sendMessage("  §7Issued by: §f" + issuerName);
        target.sendMessage("");
        target.sendMessage("  §eUse /fine pay " + fine.getFineCode() + " §eto pay");
        target.sendMessage("§8§m                                           ");
        
        // Announce
        if (announceFines) {
            // The broadcast goes to the whole server and reuses the stored reason, which is the
            // default text when none was given.
            Bukkit.broadcastMessage("§c§l[Fine] §f" + target.getName() + " §creceived a fine of §e" + 
                economyManager.formatBalance(amount) + " §cfor: §7" + fine.getReason());
        }
        
        // Save
        saveDataAsync();
        
        return fine;
    }
    
    /**
     * Issues a fine from the console.
     */
    public Fine issueConsoleFine(Player target, double amount, String reason) {
        // A null issuer id means getIssuedFines never returns console-issued fines.
        return issueFine(null, "Console", target, amount, reason);
    }
    
    /**
     * Pays a fine.
     * @return true if payment was successful
     */
    public boolean payFine(Player player, String fineCode) {
        // The lookup covers only active fines, so the code of an already paid or pardoned fine
        // reports not found here.
        Fine fine = findFineByCode(fineCode);
        if (fine == null) {
            player.sendMessage("§c§l[Fine] §cFine not found! Code: §e" + fineCode);
            return false;
        }
        
        return payFine(player, fine);
    }
    
    /**
     * Pays a fine (by object).
     * @return true if payment was successful
     */
    public boolean payFine(Player player, Fine fine) {
        // Only the fine's target may pay it.
        if (!fine.getTargetId().equals(player.getUniqueId())) {
            player.sendMessage("§c§l[Fine] §cThis fine does not belong to you!");
            return false;
        }
        
        // An inactive fine that is neither paid nor pardoned fails without any message.
        if (!fine.isActive()) {
            if (fine.isPaid()) {
                player.sendMessage("§c§l[Fine] §cThis fine has already been paid!");
            } else if (fine.isPardoned()) {
                player.sendMessage("§e§l[Fine] §eThis fine was forgiven!");
            }
            return false;
        }
        
        // The late fee is worked out at the moment of payment, so the required amount can grow
        // between two attempts.
        double totalAmount = calculateTotalWithLateFee(fine);
        
        if (!economyManager.hasBalance(player, totalAmount)) {
            player.sendMessage("§c§l[Fine] §cYou don't have enough balance!");
            player.sendMessage("§7Required: §e" + economyManager.formatBalance(totalAmount));
            return false;
        }
        
        // Process payment
        economyManager.removeBalance(player, totalAmount);
        // The full total including any late fee is debited before the fine is marked paid, while
        // the fine itself keeps its base amount.
        fine.pay();
        
        // Notify the player
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l   ✓ FINE PAID SUCCESSFULLY");
        player.sendMessage("");
        player.sendMessage("  §7Code: §e" + fine.getFineCode());
        player.sendMessage("  §7Amount paid: §a" + economyManager.formatBalance(totalAmount));
        player.sendMessage("  §7New balance: §a" + economyManager.formatBalance(economyManager.getBalance(player)));
        player.sendMessage("§8§m                                           ");
        
        // Move to history
        fines.remove(fine.getFineId());
        // The paying player's id is safe to use as the index key here because the ownership check
        // above made it equal to the target id.
        List<UUID> playerFineList = playerFines.get(player.getUniqueId());
        if (playerFineList != null) {
            playerFineList.remove(fine.getFineId());
        }
        
        // The paid fine is kept in history for statistics, searches and getPlayerAllFines.
        fineHistory.add(fine);
        saveDataAsync();
        
        return true;
    }
    
    /**
     * Pays all pending fines of a player.
     * @return true if all fines were paid
     */
    public boolean payAllFines(Player player) {
        // Only fines still in the active map and still active are included.
        List<Fine> activeFines = getPlayerActiveFines(player.getUniqueId());
        
        if (activeFines.isEmpty()) {
            player.sendMessage("§a§l[Fine] §aYou don't have any pending fines!");
            // Having nothing to pay returns false, the same value as a failed payment.
            return false;
        }
        
        // For example, fines of 100 and 50 where the first is one period late at 5% give 105 + 50
        // = 155.
        double totalAmount = activeFines.stream()
            .mapToDouble(this::calculateTotalWithLateFee)
            .sum();
        
        if (!economyManager.hasBalance(player, totalAmount)) {
            player.sendMessage("§c§l[Fine] §cYou don't have enough balance to pay all fines!");
            player.sendMessage("§7Total required: §e" + economyManager.formatBalance(totalAmount));
            return false;
        }
        
        // One debit covers every fine, so either all of them are paid or, when the balance check
        // failed, none is.
        economyManager.removeBalance(player, totalAmount);
        
        int count = 0;
        for (Fine fine : activeFines) {
            fine.pay();
            fines.remove(fine.getFineId());
            fineHistory.add(fine);
            count++;
        }
        
        // Every indexed fine was just paid, so the player's whole index entry is dropped.
        playerFines.remove(player.getUniqueId());
        
        // Notify
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§a§l   ✓ ALL FINES PAID");
        player.sendMessage("");
        player.sendMessage("  §7Paid fines: §e" + count);
        player.sendMessage("  §7Total amount: §a" + economyManager.formatBalance(totalAmount));
        player.sendMessage("  §7New balance: §a" + economyManager.formatBalance(economyManager.getBalance(player)));
        player.sendMessage("§8§m                                           ");
        
        saveDataAsync();
        
        return true;
    }
    
    /**
     * Forgives a fine (administrative action).
     * @return true if successful
     */
    public boolean pardonFine(UUID pardonerId, String pardonerName, String fineCode) {
        Fine fine = findFineByCode(fineCode);
        if (fine == null) {
            return false;
        }
        
        return pardonFine(pardonerId, pardonerName, fine);
    }
    
    /**
     * Forgives a fine (administrative action).
     * @return true if successful
     */
    public boolean pardonFine(UUID pardonerId, String pardonerName, Fine fine) {
        // Paid or already pardoned fines cannot be pardoned, so a fine is never pardoned twice.
        if (!fine.isActive()) {
            return false;
        }
        
        fine.pardon(pardonerId, pardonerName);
        
        // Notify the player if online
        Player target = Bukkit.getPlayer(fine.getTargetId());
        if (target != null) {
            // The message shows the base amount, not any late fee that had built up.
            target.sendMessage("§a§l[Fine] §aYour fine of §e" + 
                economyManager.formatBalance(fine.getAmount()) + " §awas forgiven by §f" + pardonerName + "§a!");
        }
        
        // Move to history
        fines.remove(fine.getFineId());
        // The index is keyed by the fine's target, not by the pardoner who called this.
        List<UUID> playerFineList = playerFines.get(fine.getTargetId());
        if (playerFineList != null) {
            playerFineList.remove(fine.getFineId());
        }
        
        fineHistory.add(fine);
        saveDataAsync();
        
        return true;
    }
    
    /**
     * Calculates the total amount with applicable late fees.
     */
    public double calculateTotalWithLateFee(Fine fine) {
        // Either setting at zero or below turns late fees off completely.
        if (lateFeePercent <= 0 || lateFeeAfterHours <= 0) {
            return fine.getAmount();
        }
        
        long hoursSinceIssued = fine.getAgeInHours();
        // A fine younger than the threshold owes only its base amount.
        if (hoursSinceIssued < lateFeeAfterHours) {
            return fine.getAmount();
        }
        
        // Calculate late fee
        long latePeriods = (hoursSinceIssued - lateFeeAfterHours) / 24 + 1;
        // The fee grows linearly, not compounded: 100 at 5% with 2 periods is 100 + 10 = 110.
        double lateFee = fine.getAmount() * (lateFeePercent / 100.0) * latePeriods;
        
        return fine.getAmount() + lateFee;
    }
    
    /**
     * Finds a fine by code.
     */
    public Fine findFineByCode(String code) {
        // Input is upper-cased before comparing, so only a stored code in upper case can match; a
        // null code throws NullPointerException.
        String upperCode = code.toUpperCase();
        // Scans only the active fines in turn and returns the first whose code matches.
        for (Fine fine : fines.values()) {
            if (fine.getFineCode().equals(upperCode)) {
                return fine;
            }
        }
        return null;
    }
    
    /**
     * Gets a fine by ID.
     */
    public Fine getFine(UUID fineId) {
        return fines.get(fineId);
    }
    
    /**
     * Gets all pending (active) fines for a player.
     */
    public List<Fine> getPlayerActiveFines(UUID playerId) {
        // The default empty list is not stored, so looking up a player adds no index entry.
        List<UUID> fineIds = playerFines.getOrDefault(playerId, new ArrayList<>());
        // Going through the active map drops any id whose fine has already left it.
        return fineIds.stream()
            .map(fines::get)
            .filter(Objects::nonNull)
            .filter(Fine::isActive)
            .collect(Collectors.toList());
    }
    
    /**
     * Gets all fines (active + history) for a player.
     */
    public List<Fine> getPlayerAllFines(UUID playerId) {
        List<UUID> fineIds = playerFines.getOrDefault(playerId, new ArrayList<>());
        // Active fines come first, followed by that player's history entries in history order.
        List<Fine> result = fineIds.stream()
            .map(fines::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        
        // Add history
        result.addAll(fineHistory.stream()
            .filter(f -> f.getTargetId().equals(playerId))
            .collect(Collectors.toList()));
        
        return result;
    }
    
    /**
     * Gets the total pending amount for a player.
     */
    public double getPlayerTotalDebt(UUID playerId) {
        // Unlike getTotalUnpaidFines, this includes late fees.
        return getPlayerActiveFines(playerId).stream()
            .mapToDouble(this::calculateTotalWithLateFee)
            .sum();
    }
    
    /**
     * Checks if a player has pending fines.
     */
    public boolean hasUnpaidFines(UUID playerId) {
        return !getPlayerActiveFines(playerId).isEmpty();
    }
    
    /**
     * Gets the number of pending fines for a player.
     */
    public int getUnpaidFineCount(UUID playerId) {
        return getPlayerActiveFines(playerId).size();
    }
    
    /**
     * Gets all active fines on the server.
     */
    public List<Fine> getAllActiveFines() {
        // Newest first, ordered by issue time.
        return fines.values().stream()
            .filter(Fine::isActive)
            .sorted((a, b) -> Long.compare(b.getIssuedTime(), a.getIssuedTime()))
            .collect(Collectors.toList());
    }
    
    /**
     * Gets the total unpaid fines on the server.
     */
    public double getTotalUnpaidFines() {
        // Sums base amounts only, with no late fees, so it can be lower than the sum of what
        // players actually owe.
        return fines.values().stream()
            .filter(Fine::isActive)
            .mapToDouble(Fine::getAmount)
            .sum();
    }
    
    /**
     * Gets the number of pending fines on the server.
     */
    public int getActiveFineCount() {
        return (int) fines.values().stream()
            .filter(Fine::isActive)
            .count();
    }
    
    /**
     * Gets the history of paid and forgiven fines.
     */
    public List<Fine> getFineHistory() {
        // A copy, so callers cannot change the history list, though the Fine objects inside are
        // shared.
        return new ArrayList<>(fineHistory);
    }
    
    /**
     * Gets fines issued by a specific player.
     */
    public List<Fine> getIssuedFines(UUID issuerId) {
        // Active fines come first, then history; entries with a null issuer, such as console
        // fines, never match.
        List<Fine> result = new ArrayList<>();
        result.addAll(fines.values().stream()
            .filter(f -> f.getIssuerId() != null && f.getIssuerId().equals(issuerId))
            .collect(Collectors.toList()));
        result.addAll(fineHistory.stream()
            .filter(f -> f.getIssuerId() != null && f.getIssuerId().equals(issuerId))
            .collect(Collectors.toList()));
        return result;
    }
    
    /**
     * Checks if actions should be blocked for players with pending fines.
     */
    public boolean isBlockActionsOnUnpaidFines() {
        return blockActionsOnUnpaidFines;
    }
    
    /**
     * Gets the minimum fine amount.
     */
    public double getMinFineAmount() {
        return minFineAmount;
    }
    
    /**
     * Gets the maximum fine amount.
     */
    public double getMaxFineAmount() {
        return maxFineAmount;
    }
    
    /**
     * Handles player join - checks fines and possible auto-payment.
     */
    public void handlePlayerJoin(Player player) {
        // Players with no active fines get no message at all.
        List<Fine> activeFines = getPlayerActiveFines(player.getUniqueId());
        if (activeFines.isEmpty()) {
            return;
        }
        
        // This includes late fees, so auto-payment only runs when the balance covers them.
        double totalDebt = getPlayerTotalDebt(player.getUniqueId());
        
        // Auto-payment if configured and sufficient balance
        if (autoPayOnJoin && economyManager.hasBalance(player, totalDebt)) {
            // payAllFines recomputes the same total and sends its own summary, so the
            // pending-fines notice is skipped.
            payAllFines(player);
            return;
        }
        
        // Notify about pending fines
        player.sendMessage("");
        player.sendMessage("§c§l⚠ YOU HAVE PENDING FINES!");
        player.sendMessage("§7Quantity: §e" + activeFines.size());
        player.sendMessage("§7Total amount: §c" + economyManager.formatBalance(totalDebt));
        player.sendMessage("§7Use §e/fine list §7to view details");
        player.sendMessage("");
    }
    
    /**
     * Saves data when the plugin stops.
     */
    public void shutdown() {
        // Runs synchronously so the write has finished before shutdown returns.
        saveData();
    }
    
    // ==================== DATA PERSISTENCE ====================
    
    /**
     * Saves data asynchronously.
     */
    public void saveDataAsync() {
        // Runs on a scheduler worker thread; because saveData is synchronized, queued saves run
        // one at a time and each writes the state as it is when it runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }
    
    /**
     * Saves data to JSON file.
     */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();
            
            // Active fines
            JSONArray finesArray = new JSONArray();
            // Only the active map is written here; the per-player index is rebuilt from these
            // entries at load.
            for (Fine fine : fines.values()) {
                finesArray.put(fine.toJSON());
            }
            data.put("activeFines", finesArray);
            
            // Limited history (last 200)
            JSONArray historyArray = new JSONArray();
            // For example, with 350 entries the loop starts at 150 and writes entries 150 to 349.
            int start = Math.max(0, fineHistory.size() - 200);
            for (int i = start; i < fineHistory.size(); i++) {
                historyArray.put(fineHistory.get(i).toJSON());
            }
            data.put("fineHistory", historyArray);
            
            // Metadata
            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());
            
            // Replaces the file's contents, and the writer is closed even if writing fails.
            try (FileWriter writer = new FileWriter(finesFile)) {
                writer.write(data.toString(2));
            }
            
        } catch (IOException e) {
            // A failed save is only logged; memory is unchanged, and the next save writes the full
            // state again.
            logger.severe("§c[Fines] Error saving data: " + e.getMessage());
        }
    }
    
    /**
     * Loads data from JSON file.
     */
    public void loadData() {
        // On first run this writes a file with empty arrays.
        if (!finesFile.exists()) {
            logger.info("§e[Fines] Data file not found, creating a new one...");
            saveData();
            return;
        }
        
        try {
            // The bytes are decoded with the platform default charset.
            String content = new String(Files.readAllBytes(finesFile.toPath()));
            JSONObject data = new JSONObject(content);
            
            // Load active fines
            if (data.has("activeFines")) {
                JSONArray finesArray = data.getJSONArray("activeFines");
                for (int i = 0; i < finesArray.length(); i++) {
                    Fine fine = Fine.fromJSON(finesArray.getJSONObject(i));
                    // A fine stored among the active ones but no longer active is moved into
                    // history, so it does not re-enter the active map or the index.
                    if (fine.isActive()) {
                        fines.put(fine.getFineId(), fine);
                        playerFines.computeIfAbsent(fine.getTargetId(), k -> new ArrayList<>())
                            .add(fine.getFineId());
                    } else {
                        fineHistory.add(fine);
                    }
                }
            }
            
            // Load history
            if (data.has("fineHistory")) {
                // Saved history is appended after any inactive fines found above.
                JSONArray historyArray = data.getJSONArray("fineHistory");
                for (int i = 0; i < historyArray.length(); i++) {
                    Fine fine = Fine.fromJSON(historyArray.getJSONObject(i));
                    fineHistory.add(fine);
                }
            }
            
            logger.info(String.format("§a[Fines] Data loaded: %d active fines, %d in history",
                fines.size(), fineHistory.size()));
            
        } catch (Exception e) {
            // Any read or parse error is logged, and the manager keeps whatever entries were
            // loaded before the error. The unreadable file is kept aside, so the next save cannot
            // overwrite what it holds.
            logger.severe("§c[Fines] Error loading data: " + e.getMessage());
            e.printStackTrace();
            File kept = new File(finesFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (finesFile.renameTo(kept)) logger.severe("§c[Fines] The unreadable file was kept as " + kept.getName());
        }
    }
    
    // ==================== ADMINISTRATIVE METHODS ====================
    
    /**
     * Removes a fine from the system (hard delete).
     */
    public void adminRemoveFine(String fineCode) {
        // An unknown code is ignored without any message or save.
        Fine fine = findFineByCode(fineCode);
        if (fine != null) {
            // A hard delete: the fine is not added to history, so it leaves statistics, searches
            // and per-player lists entirely.
            fines.remove(fine.getFineId());
            List<UUID> playerFineList = playerFines.get(fine.getTargetId());
            if (playerFineList != null) {
                playerFineList.remove(fine.getFineId());
            }
            saveDataAsync();
        }
    }
    
    /**
     * Clears all fines of a player.
     */
    public void adminClearPlayerFines(UUID playerId) {
        // Each fine is pardoned with a null pardoner id and the name Admin, and unlike pardonFine,
        // no player is notified.
        List<Fine> activeFines = getPlayerActiveFines(playerId);
        for (Fine fine : activeFines) {
            fine.pardon(null, "Admin");
            fines.remove(fine.getFineId());
            fineHistory.add(fine);
        }
        playerFines.remove(playerId);
        saveDataAsync();
    }
    
    /**
     * Logs an attempt to modify the amount of an active fine.
     */
    public void adminSetFineAmount(String fineCode, double newAmount) {
        // Unknown or inactive codes produce no log line.
        Fine fine = findFineByCode(fineCode);
        if (fine != null && fine.isActive()) {
            // Changing the amount is not supported; the attempt is only logged
            logger.info("§e[Fines] Attempt to modify fine value " + fineCode + " to " + newAmount + " (not supported)");
        }
    }
    
    /**
     * Searches active and past fines by target name, code or reason.
     */
    public List<Fine> searchFines(String query) {
        // Matching is a case-insensitive substring test on target name, code and non-null reason.
        String lowerQuery = query.toLowerCase();
        List<Fine> results = new ArrayList<>();
        
        // Search in active fines
        results.addAll(fines.values().stream()
            .filter(f -> f.getTargetName().toLowerCase().contains(lowerQuery) ||
                        f.getFineCode().toLowerCase().contains(lowerQuery) ||
                        (f.getReason() != null && f.getReason().toLowerCase().contains(lowerQuery)))
            .collect(Collectors.toList()));
        
        // Search in history
        results.addAll(fineHistory.stream()
            .filter(f -> f.getTargetName().toLowerCase().contains(lowerQuery) ||
                        f.getFineCode().toLowerCase().contains(lowerQuery) ||
                        (f.getReason() != null && f.getReason().toLowerCase().contains(lowerQuery)))
            .collect(Collectors.toList()));
        
        // Active matches come first, then history matches.
        return results;
    }
    
    /**
     * Gets statistics.
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalActiveFines", getActiveFineCount());
        stats.put("totalUnpaidAmount", getTotalUnpaidFines());
        // After a restart this count reflects at most the 200 saved history entries plus any
        // inactive fines that were loaded.
        stats.put("totalHistoryCount", fineHistory.size());
        
        // Sums base amounts, so late fees that were collected are not counted in the paid total.
        double totalPaid = fineHistory.stream()
            .filter(Fine::isPaid)
            .mapToDouble(Fine::getAmount)
            .sum();
        stats.put("totalPaidAmount", totalPaid);
        
        double totalPardoned = fineHistory.stream()
            .filter(Fine::isPardoned)
            .mapToDouble(Fine::getAmount)
            .sum();
        stats.put("totalPardonedAmount", totalPardoned);
        
        return stats;
    }
}
