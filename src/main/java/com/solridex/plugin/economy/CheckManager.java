/*
 * Runs a system of paper checks. A player pays a face amount plus a percentage fee from their
 * balance and gets an item that shows a code; whoever presents that code can cash it for the face
 * amount. Every check lives in a concurrent map keyed by check id, and a second map lists the ids
 * each player issued. Both maps are filled from checks.json at construction, and the whole set is
 * rewritten to that file after each change. Cashing, cancelling, the admin methods and a timed
 * expiry pass each lock the single Check while they test and change its state, then move money
 * through EconomyManager after the lock is released.
 */
package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Check;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckManager {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final EconomyManager economyManager;
    /**
     * A single JSON file in the plugin data folder. saveData rewrites all of it, and loadData
     * reads it once at startup.
     */
    private final File checksFile;

    // checkId -> Check
    private final Map<UUID, Check> checks;
    // playerId -> lista de checkIds que emitió
    private final Map<UUID, List<UUID>> playerChecks;

    // Configuraciones
    private final double minCheckAmount;
    /**
     * An inclusive upper bound for player checks: createCheck rejects only amount > max, so with
     * the default 100000.0 a check of exactly 100000 is accepted. Admin checks skip both bounds.
     */
    private final double maxCheckAmount;
    /**
     * A percentage, not a fraction: 1.0 means 1%, so it is divided by 100 wherever a fee or a
     * refund is computed.
     */
    private final double checkFee;
    /**
     * Passed unchanged to Check.isExpired by the timer task and never converted here.
     */
    private final long checkExpirationDays;
    /**
     * Also serves as the type filter when the item of a cashed check is searched for, so items of
     * any other material are never touched.
     */
    private final Material checkMaterial;

    /**
     * Takes EconomyManager from the plugin once, so the plugin must create it before this
     * constructor runs. Settings are read only here, so a config change is seen only by a new
     * instance.
     */
    public CheckManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.economyManager = plugin.getEconomyManager();
        this.checksFile = new File(plugin.getDataFolder(), "checks.json");
        this.checks = new ConcurrentHashMap<>();
        this.playerChecks = new ConcurrentHashMap<>();

        // Cargar configuraciones
        this.minCheckAmount = plugin.getConfig().getDouble("checks.min-amount", 10.0);
        this.maxCheckAmount = plugin.getConfig().getDouble("checks.max-amount", 100000.0);
        this.checkFee = plugin.getConfig().getDouble("checks.fee-percent", 1.0);
        this.checkExpirationDays = plugin.getConfig().getLong("checks.expiration-days", 30);

        String materialName = plugin.getConfig().getString("checks.material", "PAPER");
        // Material.getMaterial returns null for an unknown name. The name is uppercased first, so
        // "paper" works, while a misspelled name falls back to PAPER with no warning.
        Material mat = Material.getMaterial(materialName.toUpperCase());
        this.checkMaterial = mat != null ? mat : Material.PAPER;

        // Loading happens before the timer is scheduled, so the expiry pass works on the stored
        // checks.
        loadData();
        startExpirationChecker();
        logger.info("\u00a7a[Check] Check system initialized!");
    }

    /**
     * Tarea programada para expirar cheques (cada 30 minutos)
     */
    private void startExpirationChecker() {
        // Runs on the main thread, as commands do, so a refund never races another balance change.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Works in two passes. The first collects the ids of checks that are valid and past
            // expiry; the second acts on each one. The second pass tests validity again under the
            // check's lock, because the check may have been cashed or cancelled between the
            // passes.
            long now = System.currentTimeMillis();
            List<UUID> toExpire = new ArrayList<>();

            for (Map.Entry<UUID, Check> entry : checks.entrySet()) {
                Check check = entry.getValue();
                if (check.isValid() && check.isExpired(checkExpirationDays)) {
                    toExpire.add(entry.getKey());
                }
            }

            // Expirar cheques
            for (UUID checkId : toExpire) {
                Check check = checks.get(checkId);
                if (check != null) {
                    // Locking the check's monitor makes the test and the cancel one step with
                    // respect to cashCheck, cancelCheck and the admin methods, which lock the same
                    // object.
                    synchronized (check) {
                        if (!check.isValid()) {
                            continue;
                        }
                        check.setCancelled(true);
                    }
                    // Los cheques de administración no tienen emisor a quien reembolsar
                    if (check.getIssuerId() == null) {
                        // Admin checks are still marked cancelled above; there is simply nobody to
                        // pay back.
                        continue;
                    }

                    // Reembolsar al emisor
                    double refundAmount = check.getAmount() * (1 - (checkFee / 100));
                    // The refund keeps the fee. With fee 1.0, a 1000 check returns 1000 * 0.99 =
                    // 990, while issuing it cost 1010. getOfflinePlayer lets the refund reach
                    // issuers who are not online.
                    economyManager.addBalance(Bukkit.getOfflinePlayer(check.getIssuerId()),
                            refundAmount);

                    // Notificar al emisor si está online
                    Player issuer = Bukkit.getPlayer(check.getIssuerId());
                    if (issuer != null) {
                        issuer.sendMessage(
                                "\u00a7e\u00a7l[Check] \u00a7eYour check for \u00a7f" + economyManager.formatBalance(
                                        check.getAmount()) + " \u00a7eexpired. Refund: \u00a7a" + economyManager
                                        .formatBalance(refundAmount));
                    }
                }
            }

            // The file is rewritten only when the first pass found candidates, even if all of them
            // were skipped in the second pass.
            if (!toExpire.isEmpty()) {
                saveDataAsync();
            }
        }, 36000L, 36000L); // Cada 30 minutos
    }

    // ==================== MÉTODOS PÚBLICOS ====================

    /**
     * Crea un nuevo cheque (entrega inmediata al emisor)
     */
    public Check createCheck(Player issuer, double amount, String memo) {
        // Verificar límites
        if (amount < minCheckAmount) {
            issuer.sendMessage("\u00a7c\u00a7l[Check] \u00a7cThe minimum value is " + economyManager.formatBalance(
                    minCheckAmount));
            return null;
        }

        if (amount > maxCheckAmount) {
            issuer.sendMessage("\u00a7c\u00a7l[Check] \u00a7cThe maximum value is " + economyManager.formatBalance(
                    maxCheckAmount));
            return null;
        }

        // Calcular comisión
        double fee = amount * (checkFee / 100);
        // The fee is charged on top of the face amount. For amount 500 and fee 1.0, fee = 5 and
        // totalCost = 505, while the check itself is worth 500.
        double totalCost = amount + fee;

        // Verificar balance
        if (!economyManager.hasBalance(issuer, totalCost)) {
            // Nothing has been charged on any of these early returns. Each returns null so callers
            // can tell failure from success.
            issuer.sendMessage("\u00a7c\u00a7l[Check] \u00a7cYou don't have enough balance!");
            issuer.sendMessage("\u00a77Required: \u00a7e" + economyManager.formatBalance(totalCost)
                    + " \u00a77(Amount + Fee of " + checkFee + "%)");
            return null;
        }

        // Deducir balance
        economyManager.removeBalance(issuer, totalCost);

        // Crear cheque
        Check check = new Check(issuer.getUniqueId(), issuer.getName(), amount, memo != null ? memo
                : "");
        // The balance was deducted just above, so a check is registered only after payment. The
        // item is then built from the stored check.
        checks.put(check.getCheckId(), check);

        // Registrar cheque para el jugador
        playerChecks.computeIfAbsent(issuer.getUniqueId(), k -> new ArrayList<>())
                .add(check.getCheckId());

        // Crear ítem del cheque
        ItemStack checkItem = createCheckItem(check);

        // INTENTAR DAR EL CHEQUE DIRECTAMENTE AL EMISOR
        if (issuer.getInventory().firstEmpty() != -1) {
            // firstEmpty returns -1 only when no slot is free. Otherwise the item goes into the
            // inventory; with no free slot it is dropped at the player's location, so the paid-for
            // item still exists.
            issuer.getInventory().addItem(checkItem);
        } else {
            // Si el inventario está lleno, soltar el cheque en el piso
            issuer.getWorld().dropItem(issuer.getLocation(), checkItem);
            issuer.sendMessage(
                    "\u00a7e\u00a7l[Check] \u00a7eYour inventory is full! The check was dropped on the ground.");
        }

        // Notificar
        issuer.sendMessage("");
        issuer.sendMessage("\u00a78\u00a7m                                           ");
        issuer.sendMessage("\u00a7a\u00a7l   \u2713 CHECK ISSUED SUCCESSFULLY");
        issuer.sendMessage("");
        issuer.sendMessage("  \u00a77Code: \u00a7e" + check.getCheckCode());
        issuer.sendMessage("  \u00a77Amount: \u00a7a" + economyManager.formatBalance(amount));
        if (fee > 0) {
            issuer.sendMessage("  \u00a77Fee: \u00a7c" + economyManager.formatBalance(fee));
        }
        if (memo != null && !memo.isEmpty()) {
            issuer.sendMessage("  \u00a77Memo: \u00a7f" + memo);
        }
        issuer.sendMessage("");
        issuer.sendMessage("  \u00a77Use \u00a7e/check cash <code> \u00a77to receive");
        issuer.sendMessage("\u00a78\u00a7m                                           ");

        // The write is scheduled off the main thread, and the check is returned before it
        // finishes.
        saveDataAsync();
        return check;
    }

    /**
     * Crea el ítem de cheque
     */
    public ItemStack createCheckItem(Check check) {
        // Builds a new single item on each call. The check code written into the lore is what
        // removeCheckItemFromInventory later looks for.
        ItemStack item = new ItemStack(checkMaterial, 1);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can be null for some materials. In that case a bare item with no name, lore
        // or code is returned.
        if (meta != null) {
            meta.setDisplayName(
                    "\u00a7a\u00a7lCheck \u00a77- \u00a7e" + economyManager.formatBalance(check.getAmount()));

            List<String> lore = new ArrayList<>();
            lore.add("\u00a78\u00a7m                              ");
            lore.add("");
            lore.add("\u00a77Code: \u00a7e" + check.getCheckCode());
            lore.add("\u00a77Amount: \u00a7a" + economyManager.formatBalance(check.getAmount()));
            lore.add("\u00a77Issued by: \u00a7f" + check.getIssuerName());
            // A new formatter is created on each call because SimpleDateFormat keeps internal
            // state. The date uses the JVM default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            lore.add("\u00a77Date: \u00a7f" + sdf.format(new Date(check.getCreatedTime())));
            if (check.getMemo() != null && !check.getMemo().isEmpty()) {
                lore.add("\u00a77Memo: \u00a7f" + check.getMemo());
            }
            lore.add("");
            lore.add("\u00a78\u00a7m                              ");
            lore.add("");
            lore.add("\u00a7e\u00a7oUse /check cash " + check.getCheckCode());
            lore.add("\u00a7e\u00a7oto receive the amount");

            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Cobra un cheque y lo elimina del inventario del jugador
     */
    public boolean cashCheck(Player player, String checkCode) {
        // The lookup uses the code alone, so the caller does not need to hold the item.
        Check check = findCheckByCode(checkCode);

        if (check == null) {
            player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cCheck not found! Code: \u00a7e" + checkCode);
            return false;
        }

        // Only the validity test and the cash mark are under the lock. The payout after it is
        // reached only by the call that marked the check.
        synchronized (check) {
            if (!check.isValid()) {
                if (check.isCashed()) {
                    player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cThis check has already been cashed!");
                } else if (check.isCancelled()) {
                    player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cThis check was cancelled or expired!");
                }
                // A check that is invalid without being cashed or cancelled gets no message, only
                // a false result.
                return false;
            }

            // Marcar como cobrado
            check.cash(player.getUniqueId(), player.getName());
        }

        // Dar el dinero
        economyManager.addBalance(player, check.getAmount());

        // ELIMINAR EL CHEQUE DEL INVENTARIO
        removeCheckItemFromInventory(player, check.getCheckCode());

        // Notificar
        player.sendMessage("");
        player.sendMessage("\u00a78\u00a7m                                           ");
        player.sendMessage("\u00a7a\u00a7l   \u2713 CHECK CASHED SUCCESSFULLY");
        player.sendMessage("");
        player.sendMessage("  \u00a77Code: \u00a7e" + check.getCheckCode());
        player.sendMessage(
                "  \u00a77Amount received: \u00a7a\u00a7l" + economyManager.formatBalance(check.getAmount()));
        player.sendMessage("  \u00a77Issued by: \u00a7f" + check.getIssuerName());
        player.sendMessage("");
        player.sendMessage("  \u00a77New balance: \u00a7a" + economyManager.formatBalance(economyManager
                .getBalance(player)));
        player.sendMessage("\u00a78\u00a7m                                           ");

        // Notificar al emisor si está online y no es el mismo
        Player issuer = check.getIssuerId() != null ? Bukkit.getPlayer(check.getIssuerId()) : null;
        // Admin checks have a null issuer and are turned into null by the ternary. An issuer who
        // cashes their own check is not sent the second notice.
        if (issuer != null && !issuer.equals(player)) {
            issuer.sendMessage("\u00a7e\u00a7l[Check] \u00a7f" + player.getName()
                    + " \u00a7ecashed your check for \u00a7a" + economyManager.formatBalance(
                    check.getAmount()));
        }

        // Also runs when no item was found in the inventory, because the cash mark is what has to
        // be saved.
        saveDataAsync();
        return true;
    }

    /**
     * Elimina el ítem del cheque del inventario del jugador
     */
    private void removeCheckItemFromInventory(Player player, String checkCode) {
        // Scans every slot the inventory reports and stops at the first match, clearing that whole
        // stack. If nothing matches, the check stays cashed and the item remains where it is.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == checkMaterial) {
                if (item.hasItemMeta()) {
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null && meta.hasLore()) {
                        List<String> lore = meta.getLore();
                        if (lore != null) {
                            for (String line : lore) {
                                // A substring test, so any lore line that contains the code
                                // matches, such as the "Code:" line or the "/check cash" hint.
                                if (line.contains(checkCode)) {
                                    player.getInventory().setItem(i, null);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancela un cheque (solo el emisor)
     */
    public boolean cancelCheck(Player player, String checkCode) {
        Check check = findCheckByCode(checkCode);

        if (check == null) {
            player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cCheck not found!");
            return false;
        }

        // Los cheques de administración no tienen emisor
        if (!player.getUniqueId().equals(check.getIssuerId())) {
            // When the issuer is null, equals returns false, so players can never cancel admin
            // checks here; only adminCancelCheck reaches them.
            player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cOnly the issuer can cancel this check!");
            return false;
        }

        synchronized (check) {
            if (!check.isValid()) {
                player.sendMessage("\u00a7c\u00a7l[Check] \u00a7cThis check has already been used or cancelled!");
                return false;
            }

            // Marcar como cancelado
            check.cancel();
        }

        // Reembolsar al emisor (descontando la comisión)
        double refundAmount = check.getAmount() * (1 - (checkFee / 100));
        // As in the expiry task, the refund keeps the fee: with fee 1.0, cancelling a 200 check
        // pays back 198. The item the issuer holds is left in place.
        economyManager.addBalance(player, refundAmount);

        player.sendMessage("\u00a7a\u00a7l[Check] \u00a7aCheck cancelled! Refund: \u00a7e" + economyManager.formatBalance(
                refundAmount));
        saveDataAsync();
        return true;
    }

    /**
     * Busca un cheque por su código
     */
    public Check findCheckByCode(String code) {
        // Only the input is uppercased, so stored codes must already be uppercase to match, and
        // code must not be null. Each lookup scans all checks in order.
        String upperCode = code.toUpperCase();
        for (Check check : checks.values()) {
            if (check.getCheckCode().equals(upperCode)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Obtiene un cheque por ID
     */
    public Check getCheck(UUID checkId) {
        return checks.get(checkId);
    }

    /**
     * Obtiene los cheques emitidos por un jugador
     */
    public List<Check> getPlayerIssuedChecks(UUID playerId) {
        // The default list is never put into the map, so players with no checks leave no entry
        // behind.
        List<UUID> checkIds = playerChecks.getOrDefault(playerId, new ArrayList<>());
        // Ids whose check was removed from the checks map turn into null and are dropped. The
        // result keeps the order in which checks were issued.
        return checkIds.stream().map(checks::get).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Obtiene los cheques válidos de un jugador
     */
    public List<Check> getPlayerActiveChecks(UUID playerId) {
        return getPlayerIssuedChecks(playerId).stream().filter(Check::isValid)
                .collect(Collectors.toList());
    }

    /**
     * Obtiene todos los cheques activos
     */
    public List<Check> getAllActiveChecks() {
        return checks.values().stream().filter(Check::isValid).collect(Collectors.toList());
    }

    /**
     * Obtiene el valor total de cheques activos en circulación
     */
    public double getTotalActiveCheckValue() {
        // Sums face amounts only; fees already collected are not counted.
        return checks.values().stream().filter(Check::isValid).mapToDouble(Check::getAmount).sum();
    }

    /**
     * Obtiene la cantidad de cheques activos
     */
    public int getActiveCheckCount() {
        // The long from count() is narrowed to int.
        return (int) checks.values().stream().filter(Check::isValid).count();
    }

    /**
     * These getters expose the config values exactly as the constructor loaded them; the fee stays
     * a percentage and the expiry stays in days.
     */
    public double getMinCheckAmount() {
        return minCheckAmount;
    }

    public double getMaxCheckAmount() {
        return maxCheckAmount;
    }

    public double getCheckFee() {
        return checkFee;
    }

    public long getCheckExpirationDays() {
        return checkExpirationDays;
    }

    public void shutdown() {
        // Writes on the calling thread, so the file is complete before the method returns, unlike
        // saveDataAsync.
        saveData();
    }

    public void saveDataAsync() {
        // Each call schedules its own full rewrite. Because saveData is synchronized on this
        // manager, overlapping tasks write one after another instead of interleaving.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }

    /**
     * Iterating a ConcurrentHashMap does not throw ConcurrentModificationException while other
     * threads change it. A check that changes during a save may be written in either state.
     */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();
            JSONArray checksArray = new JSONArray();
            for (Check check : checks.values()) {
                checksArray.put(check.toJSON());
            }
            data.put("checks", checksArray);
            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());

            // FileWriter truncates and replaces the whole file. An IOException is only logged, and
            // the checks in memory are unaffected.
            try (FileWriter writer = new FileWriter(checksFile)) {
                writer.write(data.toString(2));
            }
        } catch (IOException e) {
            logger.severe("\u00a7c[Check] Error saving data: " + e.getMessage());
        }
    }

    public void loadData() {
        // A missing file is created at once with an empty check list.
        if (!checksFile.exists()) {
            logger.info("\u00a7e[Check] Data file not found, creating a new one...");
            saveData();
            return;
        }
        try {
            // Decodes with the platform default charset, which is also the one FileWriter uses in
            // saveData.
            String content = new String(Files.readAllBytes(checksFile.toPath()));
            JSONObject data = new JSONObject(content);

            if (data.has("checks")) {
                JSONArray checksArray = data.getJSONArray("checks");
                for (int i = 0; i < checksArray.length(); i++) {
                    // Each entry goes into both maps. A repeated check id replaces the earlier
                    // check in checks but adds the id to the issuer's list a second time.
                    Check check = Check.fromJSON(checksArray.getJSONObject(i));
                    checks.put(check.getCheckId(), check);

                    // Registrar cheque para el jugador (los de administración no tienen emisor)
                    if (check.getIssuerId() != null) playerChecks.computeIfAbsent(check.getIssuerId(), k -> new ArrayList<>())
                            .add(check.getCheckId());
                }
            }

            logger.info(
                    String.format("\u00a7a[Check] Data loaded: %d checks (%d active)", checks.size(),
                            getActiveCheckCount()));

        } catch (Exception e) {
            logger.severe("\u00a7c[Check] Error loading data: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(checksFile.getPath() + ".broken-" + System.currentTimeMillis());
            // Checks parsed before the failure stay loaded, and the next save writes them to a new
            // checks.json while the old content stays under the .broken-<millis> name. If the
            // rename fails, only the log entry remains.
            if (checksFile.renameTo(kept)) logger.severe("\u00a7c[Check] The unreadable file was kept as " + kept.getName());
        }
    }

    /**
     * Cancela un cheque por código (ADMIN)
     */
    public void adminCancelCheck(String checkCode) {
        // Returns without any message or refund when the code is unknown or the check is already
        // invalid.
        Check check = findCheckByCode(checkCode);
        if (check != null) {
            synchronized (check) {
                if (!check.isValid()) {
                    return;
                }
                check.cancel();
            }
            saveDataAsync();
        }
    }

    /**
     * Cobra un cheque por código (ADMIN)
     */
    public void adminCashCheck(String checkCode, Player player) {
        // Pays the face amount to the given player without touching their inventory or sending
        // messages; it returns without any effect on an unknown or invalid check.
        Check check = findCheckByCode(checkCode);
        if (check != null) {
            synchronized (check) {
                if (!check.isValid()) {
                    return;
                }
                check.cash(player.getUniqueId(), player.getName());
            }
            economyManager.addBalance(player, check.getAmount());
            saveDataAsync();
        }
    }

    /**
     * Crea un cheque por comando (ADMIN)
     */
    public Check adminCreateCheck(double amount, String memo) {
        // A null issuer marks an admin check: no bounds are checked, no fee or balance is charged,
        // the check is listed under no player, and no item is created here.
        Check check = new Check(null, "Console", amount, memo != null ? memo : "Admin check");
        checks.put(check.getCheckId(), check);
        saveDataAsync();
        return check;
    }

    /**
     * Elimina todos los cheques que ya no son válidos (limpieza de datos)
     */
    public void clearExpiredChecks() {
        // Collects the ids first, then removes them. Every check whose isValid is false is
        // removed, including cashed ones.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, Check> entry : checks.entrySet()) {
            Check check = entry.getValue();
            if (!check.isValid()) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID checkId : toRemove) {
            checks.remove(checkId);
        }

        // Removing the ids from each issuer's list keeps those lists in step with checks. Lists
        // that become empty stay in the map.
        for (List<UUID> checkIds : playerChecks.values()) {
            checkIds.removeAll(toRemove);
        }

        // The file is rewritten even when nothing was removed.
        saveDataAsync();
    }
}
