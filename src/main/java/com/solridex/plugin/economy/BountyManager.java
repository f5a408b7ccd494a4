/*
 * Keeps one active bounty per target player. The placer is charged when a bounty is placed or
 * raised, and the killer is paid, minus a percentage fee, when that target dies to another player.
 * Bounties live in a concurrent map keyed by target id, plus a history list of claimed, expired
 * and removed ones. Each change is followed by a background write of both to a JSON file in the
 * plugin data folder. A repeating main-thread task refunds bounties older than the configured
 * number of days, and admin methods can set, remove or clear bounties.
 */
package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.Bounty;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own listener in the constructor, so the server calls onPlayerDeath for player
 * deaths once construction finishes.
 */
public class BountyManager implements Listener {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    /**
     * Taken from the plugin during construction, so the plugin's economy manager must already
     * exist when this object is built; every charge, payout and refund goes through it.
     */
    private final EconomyManager economyManager;
    private final File bountyFile;

    // Caches (todas las bounties están guardadas por el ID del TARGET)
    private final Map<UUID, Bounty> activeBounties;
    /**
     * Receives each bounty that leaves the active map, whether claimed, expired, removed or
     * cleared; the synchronized wrapper guards single calls, since saves read it from an async
     * thread while the main thread adds to it.
     */
    private final List<Bounty> bountyHistory;

    // Configuración
    private final double minBountyAmount;
    private final double maxBountyAmount;
    /**
     * A percentage, not a fraction: the default 5.0 keeps 5 percent of each payout and refund,
     * while placing a bounty charges the full amount with no deduction.
     */
    private final double bountyTax;
    /**
     * Read with getLong, so the later conversion to milliseconds is done in long arithmetic.
     */
    private final long bountyExpirationDays;
    private final boolean allowSelfBounty;
    private final boolean announceNewBounty;
    private final boolean announceClaimedBounty;

    public BountyManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.economyManager = plugin.getEconomyManager();
        this.bountyFile = new File(plugin.getDataFolder(), "bounties.json");
        this.activeBounties = new ConcurrentHashMap<>();
        this.bountyHistory = Collections.synchronizedList(new ArrayList<>());

        // Cargar configuración
        this.minBountyAmount = plugin.getConfig().getDouble("bounty.min-amount", 100.0);
        // These limits are checked by placeBounty against each amount placed, not against the
        // running total of a bounty it adds to.
        this.maxBountyAmount = plugin.getConfig().getDouble("bounty.max-amount", 100000.0);
        this.bountyTax = plugin.getConfig().getDouble("bounty.tax-percent", 5.0);
        this.bountyExpirationDays = plugin.getConfig().getLong("bounty.expiration-days", 7);
        this.allowSelfBounty = plugin.getConfig().getBoolean("bounty.allow-self-bounty", false);
        this.announceNewBounty = plugin.getConfig().getBoolean("bounty.announce-new", true);
        this.announceClaimedBounty = plugin.getConfig().getBoolean("bounty.announce-claimed", true);

        // Loading comes before listener registration and the expiry timer, so neither sees an
        // empty map while saved bounties are still on disk.
        loadData();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startExpirationChecker();
        logger.info("§a[Bounty] Bounty system initialized!");
    }

    private void startExpirationChecker() {
        // Runs on the main thread, as kills do, so a bounty is never claimed and refunded at once.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // With the default 7 days this is 604,800,000 ms; a value of 0 expires every bounty on
            // the next run.
            long expirationTime = bountyExpirationDays * 24 * 60 * 60 * 1000; // días a ms
            long currentTime = System.currentTimeMillis();

            List<UUID> toRemove = new ArrayList<>();
            for (Map.Entry<UUID, Bounty> entry : activeBounties.entrySet()) {
                Bounty bounty = entry.getValue();
                // getCreatedTime is compared with System.currentTimeMillis, so it must be epoch
                // milliseconds; a bounty expires only once its age is strictly greater than the
                // limit.
                if (currentTime - bounty.getCreatedTime() > expirationTime) {
                    toRemove.add(entry.getKey());

                    // Devolver el dinero al creador (menos el impuesto inicial); las de
                    // administración no tienen creador
                    Player placer = bounty.getPlacerId() != null ? Bukkit.getPlayer(bounty.getPlacerId()) : null;
                    // Same fee rule as a claim: an amount of 1000 with the 5 percent default
                    // refunds 950. It is computed even when there is no placer, and then left
                    // unused.
                    double refundAmount = bounty.getAmount() * (1 - bountyTax / 100);

                    // An online placer is paid through the Player and told; an offline one through
                    // the OfflinePlayer, with no message; a null placer, as on admin bounties,
                    // gets no refund.
                    if (placer != null) {
                        economyManager.addBalance(placer, refundAmount);
                        placer.sendMessage("§e§l[Bounty] §eYour bounty on §f" + bounty.getTargetName() +
                                " §eexpired. Refund: §a" + economyManager.formatBalance(refundAmount));
                    } else if (bounty.getPlacerId() != null) {
                        // Guardar el reembolso para cuando el jugador se conecte
                        economyManager.addBalance(Bukkit.getOfflinePlayer(bounty.getPlacerId()), refundAmount);
                    }

                    // Expired bounties enter history without being claimed, so they have no
                    // claimer id there.
                    bountyHistory.add(bounty);
                }
            }

            // Keys are gathered in the loop and removed afterwards, and the file is written once
            // per run, only if at least one bounty expired.
            for (UUID targetId : toRemove) {
                activeBounties.remove(targetId);
            }

            if (!toRemove.isEmpty()) {
                saveDataAsync();
            }
        }, 6000L, 6000L); // Cada 5 minutos
    }

    // ============== MÉTODOS PRINCIPALES ==============

    /**
     * Crea una nueva bounty sobre un jugador
     */
    public boolean placeBounty(Player placer, Player target, double amount, String reason) {
        // Validaciones
        if (amount < minBountyAmount) {
            placer.sendMessage("§c§l[Bounty] §cThe minimum value is " + economyManager.formatBalance(minBountyAmount));
            return false;
        }

        if (amount > maxBountyAmount) {
            placer.sendMessage("§c§l[Bounty] §cThe maximum value is " + economyManager.formatBalance(maxBountyAmount));
            return false;
        }

        // Checked only when self bounties are disabled; even when they are allowed, a self kill
        // pays nothing through onPlayerDeath, which ignores a killer equal to the victim.
        if (!allowSelfBounty && placer.getUniqueId().equals(target.getUniqueId())) {
            placer.sendMessage("§c§l[Bounty] §cYou cannot place a bounty on yourself!");
            return false;
        }

        // Balance is checked once before the branch, and both branches then charge the full
        // amount.
        if (!economyManager.hasBalance(placer, amount)) {
            placer.sendMessage("§c§l[Bounty] §cYou don't have enough balance!");
            return false;
        }

        // Verificar si ya tiene una bounty
        Bounty existingBounty = activeBounties.get(target.getUniqueId());
        // One bounty per target: placing on a target who already has one adds to it instead. This
        // code records no new placer, so later refunds go to the placer stored in the existing
        // Bounty.
        if (existingBounty != null) {
            // Aumentar bounty existente
            economyManager.removeBalance(placer, amount);
            existingBounty.addAmount(amount);

            // A null or empty reason keeps the current one; any other text replaces it.
            if (reason != null && !reason.isEmpty()) {
                existingBounty.setReason(reason);
            }

            placer.sendMessage("§a§l[Bounty] §aYou added §e" + economyManager.formatBalance(amount) +
                    " §ato the bounty on §f" + target.getName());
            placer.sendMessage("§7New total bounty: §e" + economyManager.formatBalance(existingBounty.getAmount()));

            if (announceNewBounty) {
                Bukkit.broadcastMessage("§6§l[Bounty] §eThe bounty on §f" + target.getName() +
                        " §eincreased to §a" + economyManager.formatBalance(existingBounty.getAmount()) + "§e!");
            }
        } else {
            // Nueva bounty
            economyManager.removeBalance(placer, amount);

            // A null reason becomes a default text, while an empty string is stored as given.
            Bounty bounty = new Bounty(
                    placer.getUniqueId(),
                    placer.getName(),
                    target.getUniqueId(),
                    target.getName(),
                    amount,
                    reason != null ? reason : "No reason specified"
            );

            activeBounties.put(target.getUniqueId(), bounty);

            placer.sendMessage("§a§l[Bounty] §aBounty of §e" + economyManager.formatBalance(amount) +
                    " §aplaced on §f" + target.getName());

            // Notificar al objetivo
            target.sendMessage("§c§l[Bounty] §cSomeone placed a bounty of §e" + economyManager.formatBalance(amount) +
                    " §con you!");

            if (announceNewBounty) {
                Bukkit.broadcastMessage("§6§l[Bounty] §f" + placer.getName() + " §eplaced a bounty of §a" +
                        economyManager.formatBalance(amount) + " §eon §f" + target.getName() + "§e!");
            }
        }

        // The save is only scheduled, so true is returned before the file is written.
        saveDataAsync();
        return true;
    }

    /**
     * Aumenta una bounty existente
     */
    public boolean increaseBounty(Player placer, UUID targetId, double amount) {
        // Only raises a bounty that already exists; it never creates one.
        Bounty bounty = activeBounties.get(targetId);
        if (bounty == null) {
            placer.sendMessage("§c§l[Bounty] §cThis player has no active bounty!");
            return false;
        }

        // The only lower bound here is 1, so 0.5 is rejected; the configured minimum and maximum
        // are not consulted.
        if (amount < 1) {
            placer.sendMessage("§c§l[Bounty] §cThe value must be greater than zero!");
            return false;
        }

        if (!economyManager.hasBalance(placer, amount)) {
            placer.sendMessage("§c§l[Bounty] §cYou don't have enough balance!");
            return false;
        }

        // Cobrar monto
        economyManager.removeBalance(placer, amount);

        // Actualizar bounty
        bounty.addAmount(amount);

        placer.sendMessage("§a§l[Bounty] §aYou added §e" + economyManager.formatBalance(amount) +
                " §ato the bounty on §f" + bounty.getTargetName());

        if (announceNewBounty) {
            Bukkit.broadcastMessage("§6§l[Bounty] §eThe bounty on §f" + bounty.getTargetName() +
                    " §eincreased to §a" + economyManager.formatBalance(bounty.getAmount()) + "§e!");
        }

        saveDataAsync();
        return true;
    }

    /**
     * Maneja la muerte de un jugador
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // MONITOR priority runs this after handlers at all other priorities have seen the death.
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Only deaths credited to another player count; environmental deaths and self kills leave
        // the bounty active.
        if (killer == null || killer.equals(victim)) {
            return;
        }

        Bounty bounty = activeBounties.get(victim.getUniqueId());
        if (bounty == null) {
            return;
        }

        // Reclamar la bounty
        claimBounty(killer, bounty);
    }

    /**
     * Reclama una bounty
     */
    public void claimBounty(Player killer, Bounty bounty) {
        // The killer's id and name are passed to the bounty before payout; loadData skips any
        // entry whose isClaimed is true.
        bounty.claim(killer.getUniqueId(), killer.getName());

        // Calcular recompensa neta (después del impuesto)
        double reward = bounty.getAmount() * (1 - bountyTax / 100);

        // Pagar al cazarrecompensas
        economyManager.addBalance(killer, reward);

        // Remover de bounties activas
        activeBounties.remove(bounty.getTargetId());

        // Añadir al historial
        bountyHistory.add(bounty);

        // Notificar al cazarrecompensas
        killer.sendMessage("");
        killer.sendMessage("§8§m                                           ");
        killer.sendMessage("§6§l   💰 REWARD COLLECTED!");
        killer.sendMessage("");
        killer.sendMessage("  §7Target: §f" + bounty.getTargetName());
        killer.sendMessage("  §7Reward: §a" + economyManager.formatBalance(reward));
        // The fee line shows only for a positive percentage; the reward above is already net, e.g.
        // 950 of a 1000 bounty at 5 percent.
        if (bountyTax > 0) {
            killer.sendMessage("  §7Fee: §c" + bountyTax + "%");
        }
        killer.sendMessage("§8§m                                           ");

        // Notificar al objetivo
        Player target = Bukkit.getPlayer(bounty.getTargetId());
        // Skipped when the target is not online.
        if (target != null) {
            target.sendMessage("§c§l[Bounty] §f" + killer.getName() + " §ccollected the bounty that was on you!");
        }

        // The broadcast shows the net reward, not the gross amount.
        if (announceClaimedBounty) {
            Bukkit.broadcastMessage("§6§l[Bounty] §f" + killer.getName() + " §acollected the bounty of §e" +
                    economyManager.formatBalance(reward) + " §afor eliminating §f" + bounty.getTargetName() + "§a!");
        }

        saveDataAsync();
    }

    /**
     * Remueve una bounty manualmente
     */
    public boolean removeBounty(UUID targetId, boolean refund) {
        // Removing first means a second call for the same target returns false and refunds
        // nothing.
        Bounty bounty = activeBounties.remove(targetId);
        if (bounty == null) {
            return false;
        }

        // The refund goes through OfflinePlayer whether or not the placer is online, and carries
        // the fee: 2000 becomes 1900 at 5 percent. Only an online placer gets a message.
        if (refund && bounty.getPlacerId() != null) {
            // Reembolsar menos el impuesto
            double refundAmount = bounty.getAmount() * (1 - bountyTax / 100);
            economyManager.addBalance(Bukkit.getOfflinePlayer(bounty.getPlacerId()), refundAmount);

            Player placer = Bukkit.getPlayer(bounty.getPlacerId());
            if (placer != null) {
                placer.sendMessage("§e§l[Bounty] §eYour bounty on §f" + bounty.getTargetName() +
                        " §ewas removed. Refund: §a" + economyManager.formatBalance(refundAmount));
            }
        }

        // Removed bounties enter history whether or not a refund was paid.
        bountyHistory.add(bounty);
        saveDataAsync();
        return true;
    }

    // ============== MÉTODOS DE CONSULTA ==============

    public Bounty getBounty(UUID targetId) {
        return activeBounties.get(targetId);
    }

    public boolean hasBounty(UUID targetId) {
        return activeBounties.containsKey(targetId);
    }

    public List<Bounty> getActiveBounties() {
        // A snapshot copy, so callers can change the list without touching the map.
        return new ArrayList<>(activeBounties.values());
    }

    /**
     * Sorted from highest to lowest amount; a negative limit makes Stream.limit throw
     * IllegalArgumentException.
     */
    public List<Bounty> getTopBounties(int limit) {
        return activeBounties.values().stream()
                .sorted((a, b) -> Double.compare(b.getAmount(), a.getAmount()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<Bounty> getPlayerPlacedBounties(UUID playerId) {
        // Calling equals on playerId means bounties with a null placer do not match; playerId
        // itself must not be null.
        return activeBounties.values().stream()
                .filter(b -> playerId.equals(b.getPlacerId()))
                .collect(Collectors.toList());
    }

    public double getTotalBountyPool() {
        // Sums gross amounts, before any fee.
        return activeBounties.values().stream()
                .mapToDouble(Bounty::getAmount)
                .sum();
    }

    public int getActiveBountyCount() {
        return activeBounties.size();
    }

    public List<Bounty> getBountyHistory() {
        // A copy of the in-memory history, which can hold more than the 100 entries saveData
        // writes.
        return new ArrayList<>(bountyHistory);
    }

    public List<Bounty> getPlayerBountyHistory(UUID playerId) {
        // Matches a player who placed, was targeted by, or claimed a bounty; the null check covers
        // unclaimed entries.
        return bountyHistory.stream()
                .filter(b -> playerId.equals(b.getPlacerId()) ||
                        b.getTargetId().equals(playerId) ||
                        (b.getClaimerId() != null && b.getClaimerId().equals(playerId)))
                .collect(Collectors.toList());
    }

    // Getters de configuración
    public double getMinBountyAmount() { return minBountyAmount; }
    public double getMaxBountyAmount() { return maxBountyAmount; }
    public double getBountyTax() { return bountyTax; }

    // ============== PERSISTENCIA ==============

    public void shutdown() {
        // Writes on the calling thread, so the data is on disk when this returns, unlike
        // saveDataAsync.
        saveData();
    }

    public void saveDataAsync() {
        // Each call schedules a full rewrite on a scheduler worker thread; saveData being
        // synchronized keeps two writes from overlapping.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }

    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();

            // Guardar bounties activas
            JSONArray bountiesArray = new JSONArray();
            // Iterating the concurrent map does not throw if the main thread changes it meanwhile,
            // though such a change may or may not be included.
            for (Bounty bounty : activeBounties.values()) {
                bountiesArray.put(bounty.toJSON());
            }
            data.put("activeBounties", bountiesArray);

            // Guardar historial (últimas 100)
            JSONArray historyArray = new JSONArray();
            // Only the newest 100 history entries are written: with 130 in memory, start is 30 and
            // indices 30 to 129 are saved.
            int start = Math.max(0, bountyHistory.size() - 100);
            for (int i = start; i < bountyHistory.size(); i++) {
                historyArray.put(bountyHistory.get(i).toJSON());
            }
            data.put("bountyHistory", historyArray);

            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());

            // FileWriter truncates and rewrites the whole file in the platform default charset,
            // the same charset loadData uses to decode it.
            try (FileWriter writer = new FileWriter(bountyFile)) {
                writer.write(data.toString(2));
            }

        } catch (IOException e) {
            // Only IOException is caught; the error is logged and the in-memory data is left as it
            // was.
            logger.severe("§c[Bounty] Error saving data: " + e.getMessage());
        }
    }

    public void loadData() {
        // With no file yet, an empty structure is written at once, so the next load finds a valid
        // document.
        if (!bountyFile.exists()) {
            logger.info("§e[Bounty] Data file not found, creating a new one...");
            saveData();
            return;
        }

        try {
            String content = new String(Files.readAllBytes(bountyFile.toPath()));
            JSONObject data = new JSONObject(content);

            // Cargar bounties activas
            if (data.has("activeBounties")) {
                JSONArray bountiesArray = data.getJSONArray("activeBounties");
                for (int i = 0; i < bountiesArray.length(); i++) {
                    // One entry that Bounty.fromJSON cannot read throws and ends the whole load in
                    // the catch below.
                    Bounty bounty = Bounty.fromJSON(bountiesArray.getJSONObject(i));

                    // Solo cargar si no está reclamada
                    if (!bounty.isClaimed()) {
                        activeBounties.put(bounty.getTargetId(), bounty);
                    }
                }
            }

            // Cargar historial
            if (data.has("bountyHistory")) {
                JSONArray historyArray = data.getJSONArray("bountyHistory");
                for (int i = 0; i < historyArray.length(); i++) {
                    // Entries are appended to the list's current contents, not put in their place.
                    Bounty bounty = Bounty.fromJSON(historyArray.getJSONObject(i));
                    bountyHistory.add(bounty);
                }
            }

            logger.info(String.format("§a[Bounty] Data loaded: %d active bounties, %d in history",
                    activeBounties.size(), bountyHistory.size()));

        } catch (Exception e) {
            // Entries read before the failure stay in the map and list, so a load can be partial.
            logger.severe("§c[Bounty] Error loading data: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(bountyFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (bountyFile.renameTo(kept)) logger.severe("§c[Bounty] The unreadable file was kept as " + kept.getName());
        }
    }

    // ============== COMANDOS DE ADMIN ==============

    /**
     * Elimina una bounty sin reembolso (para admins)
     */
    public void adminRemoveBounty(UUID targetId) {
        // Same as removeBounty without refund; the boolean result is dropped, so a target with no
        // bounty is ignored.
        removeBounty(targetId, false);
    }

    /**
     * Establece el monto de una bounty (para admins)
     */
    public void adminSetBounty(UUID targetId, String targetName, double amount, String reason) {
        Bounty bounty = activeBounties.get(targetId);
        if (bounty != null) {
            // Replaces the total instead of adding to it, and no balance is charged or refunded
            // for the difference.
            bounty.setAmount(amount);
            // Here an empty reason does replace the old one, unlike in placeBounty.
            if (reason != null) bounty.setReason(reason);
        } else {
            // Crear nueva bounty a nombre de "Console", sin creador
            bounty = new Bounty(null, "Console", targetId, targetName, amount,
                    reason != null ? reason : "Admin bounty");
            // New admin bounties have a null placer, so expiry, removeBounty and clearAllBounties
            // refund nobody for them.
            activeBounties.put(targetId, bounty);
        }
        saveDataAsync();
    }

    /**
     * Limpia todas las bounties (reset)
     */
    public void clearAllBounties(boolean refund) {
        // Refunds go through OfflinePlayer with the fee taken and no messages; bounties without a
        // placer are skipped.
        if (refund) {
            for (Bounty bounty : activeBounties.values()) {
                if (bounty.getPlacerId() == null) continue;
                double refundAmount = bounty.getAmount() * (1 - bountyTax / 100);
                economyManager.addBalance(Bukkit.getOfflinePlayer(bounty.getPlacerId()), refundAmount);
            }
        }

        // Each active bounty moves to history before the map is emptied, so a cleared bounty still
        // appears in getPlayerBountyHistory.
        bountyHistory.addAll(activeBounties.values());
        activeBounties.clear();
        saveDataAsync();
    }
}
