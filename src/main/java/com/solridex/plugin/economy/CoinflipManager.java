package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.CoinflipGame;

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
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coinflip/Betting Manager - Handles all betting game logic.
 * 
 * Features:
 * - Create betting games
 * - Join existing games by code
 * - Automatic random winner selection
 * - Expiration of unclaimed games
 * - Statistics tracking
 */
public class CoinflipManager {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final EconomyManager economyManager;

    private final File coinflipFile;

    // Active games map (gameId -> game)
    private final Map<UUID, CoinflipGame> activeGames;

    // Player's active game (player UUID -> game ID)
    private final Map<UUID, UUID> playerGames;

    // Game history (for statistics)
    private final List<CoinflipGame> gameHistory;

    // Player statistics
    private final Map<UUID, CoinflipStats> playerStats;

    // Scheduled task for expiring games
    private BukkitTask expirationTask;

    // Configuration
    private final double minBet;
    private final double maxBet;
    private final double houseFee;
    private final long gameExpirationMinutes;
    private final boolean announceGames;
    private final boolean announceWins;

    /**
     * Config is read before loadData, and loading happens before the checker starts, so restored
     * games are examined on its first run.
     */
    public CoinflipManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.economyManager = plugin.getEconomyManager();

        this.coinflipFile = new File(plugin.getDataFolder(), "coinflip.json");
        this.activeGames = new ConcurrentHashMap<>();
        this.playerGames = new ConcurrentHashMap<>();
        this.gameHistory = Collections.synchronizedList(new ArrayList<>());
        this.playerStats = new ConcurrentHashMap<>();

        // Load configuration
        this.minBet = plugin.getConfig().getDouble("coinflip.min-bet", 10.0);
        this.maxBet = plugin.getConfig().getDouble("coinflip.max-bet", 50000.0);
        // Stored in percent, as used in announceResult; 5.0 means 5%.
        this.houseFee = plugin.getConfig().getDouble("coinflip.house-fee-percent", 5.0);
        // Passed to CoinflipGame.shouldExpire on every checker run.
        this.gameExpirationMinutes = plugin.getConfig().getLong("coinflip.expiration-minutes", 30);
        this.announceGames = plugin.getConfig().getBoolean("coinflip.announce-new-games", true);
        this.announceWins = plugin.getConfig().getBoolean("coinflip.announce-wins", true);

        // Load saved data
        loadData();

        // Start expiration task
        startExpirationChecker();

        logger.info("§a[Coinflip] Betting system initialized!");
    }

    // ==================== GAME EXPIRATION ====================

    /**
     * Starts the periodic expiration checker.
     */
    private void startExpirationChecker() {
        // Checks for expired games every minute (1200 ticks)
        expirationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Expired IDs are gathered first and handled in a second pass. This runs on the main
            // thread, as joins and cancels do, so a game cannot be joined while it expires.
            List<UUID> toExpire = new ArrayList<>();

            for (Map.Entry<UUID, CoinflipGame> entry : activeGames.entrySet()) {
                CoinflipGame game = entry.getValue();
                if (game.shouldExpire(gameExpirationMinutes)) {
                    toExpire.add(entry.getKey());
                }
            }

            for (UUID gameId : toExpire) {
                // The game is fetched again by its id; a null here is skipped.
                CoinflipGame game = activeGames.get(gameId);
                if (game != null) {
                    expireGame(game);
                }
            }

            // The file is written only when at least one game expired, so idle minutes cause no
            // disk write.
            if (!toExpire.isEmpty()) {
                saveDataAsync();
            }
        }, 1200L, 1200L);
    }

    // ==================== GAME CREATION ====================

    /**
     * Creates a new betting game.
     * 
     * @param creator   The player creating the game
     * @param betAmount The bet amount
     * @param choice    The creator's chosen side (heads or tails)
     * @return The created game, or null if failed
     */
    public CoinflipGame createGame(Player creator, double betAmount, CoinflipGame.CoinSide choice) {
        // Validate bet amount
        if (betAmount < minBet) {
            creator.sendMessage("§c§l[Coinflip] §cThe minimum bet is " + economyManager.formatBalance(minBet));
            return null;
        }

        if (betAmount > maxBet) {
            creator.sendMessage("§c§l[Coinflip] §cThe maximum bet is " + economyManager.formatBalance(maxBet));
            return null;
        }

        // Check if player already has an active game
        if (playerGames.containsKey(creator.getUniqueId())) {
            creator.sendMessage("§c§l[Coinflip] §cYou already have an active game! Cancel it first.");
            return null;
        }

        // Check if player has enough balance
        if (!economyManager.hasBalance(creator, betAmount)) {
            creator.sendMessage("§c§l[Coinflip] §cYou don't have enough balance!");
            return null;
        }

        // Remove balance from player
        economyManager.removeBalance(creator, betAmount);

        // Create the game
        CoinflipGame game = new CoinflipGame(
                creator.getUniqueId(),
                creator.getName(),
                betAmount,
                choice);

        activeGames.put(game.getGameId(), game);
        playerGames.put(creator.getUniqueId(), game.getGameId());

        // Message to creator
        creator.sendMessage("");
        creator.sendMessage("§8§m                                           ");
        creator.sendMessage("§6§l   🪙 COINFLIP GAME CREATED");
        creator.sendMessage("");
        creator.sendMessage("  §7Bet: §e" + economyManager.formatBalance(betAmount));
        creator.sendMessage("  §7Your choice: §f" + choice.getDisplayName());
        creator.sendMessage("  §7Code: §e" + game.getGameCode());
        creator.sendMessage("");
        creator.sendMessage("  §7Waiting for opponent...");
        creator.sendMessage("  §eUse /coinflip cancel §7to cancel");
        creator.sendMessage("§8§m                                           ");

        // Announce the new game to everyone
        if (announceGames) {
            Bukkit.broadcastMessage("§6§l[Coinflip] §f" + creator.getName() +
                    " §ecreated a game for §a" + economyManager.formatBalance(betAmount) +
                    "§e! Use §f/coinflip join " + game.getGameCode() + " §eto join!");
        }

        saveDataAsync();
        return game;
    }

    // ==================== JOIN GAME ====================

    /**
     * Joins an existing game by code.
     * 
     * @param opponent The player joining
     * @param gameCode The game code
     * @return true if successful, false otherwise
     */
    public boolean joinGame(Player opponent, String gameCode) {
        // Find the game by code
        CoinflipGame game = findGameByCode(gameCode);

        if (game == null) {
            opponent.sendMessage("§c§l[Coinflip] §cGame not found! Code: §e" + gameCode);
            return false;
        }

        return joinGame(opponent, game);
    }

    /**
     * Joins an existing game.
     * 
     * @param opponent The player joining
     * @param game     The game to join
     * @return true if successful, false otherwise
     */
    public boolean joinGame(Player opponent, CoinflipGame game) {
        // Check if the game is joinable
        if (!game.canJoin()) {
            opponent.sendMessage("§c§l[Coinflip] §cThis game is no longer available!");
            return false;
        }

        // Cannot join your own game
        if (game.isCreator(opponent.getUniqueId())) {
            opponent.sendMessage("§c§l[Coinflip] §cYou cannot join your own game!");
            return false;
        }

        // Check if player has enough balance
        if (!economyManager.hasBalance(opponent, game.getBetAmount())) {
            opponent.sendMessage("§c§l[Coinflip] §cYou don't have enough balance!");
            opponent.sendMessage("§7Required: §e" + economyManager.formatBalance(game.getBetAmount()));
            return false;
        }

        // Remove balance from opponent
        economyManager.removeBalance(opponent, game.getBetAmount());

        // Join the game
        game.join(opponent.getUniqueId(), opponent.getName());

        // Execute the flip
        performFlip(game);

        return true;
    }

    /**
     * Executes the coin flip and announces the result.
     * 
     * @param game The game to flip
     */
    private void performFlip(CoinflipGame game) {
        // Get online players involved
        Player creator = Bukkit.getPlayer(game.getCreatorId());
        Player opponent = Bukkit.getPlayer(game.getOpponentId());

        // Animation effect before the result
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (creator != null) {
                creator.sendMessage("");
                creator.sendMessage("§e§l🪙 FLIPPING THE COIN...");
            }
            if (opponent != null) {
                opponent.sendMessage("");
                opponent.sendMessage("§e§l🪙 FLIPPING THE COIN...");
            }

            // Delay for suspense effect (2 seconds)
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Execute the flip
                game.flip();

                // Announce the result
                announceResult(game);

            }, 40L); // 2 seconds
        });
    }

    /**
     * Announces the coin flip result.
     * 
     * @param game The completed game
     */
    private void announceResult(CoinflipGame game) {
        // Players are looked up again rather than reused from performFlip, because this runs 40
        // ticks later and either player may have gone offline meanwhile.
        Player creator = Bukkit.getPlayer(game.getCreatorId());
        Player opponent = Bukkit.getPlayer(game.getOpponentId());
        Player winner = Bukkit.getPlayer(game.getWinnerId());
        Player loser = Bukkit.getPlayer(game.getLoserId());

        // Calculate prizes
        double totalPool = game.getPrizePool();
        // houseFee is a percentage, not a fraction. With a pool of 2000 and houseFee 5.0, fee is
        // 2000 * 0.05 = 100 and the prize is 1900.
        double fee = totalPool * (houseFee / 100.0);
        double prize = totalPool - fee;

        // Give the prize to the winner
        if (winner != null) {
            // The online overload is used when the winner is present. Otherwise the prize goes to
            // the OfflinePlayer account, so a winner who logged off during the delay still gets
            // paid.
            economyManager.addBalance(winner, prize);
        } else {
            // If the winner is offline, credit their offline account
            economyManager.addBalance(Bukkit.getOfflinePlayer(game.getWinnerId()), prize);
        }

        // Update statistics
        updateStats(game.getWinnerId(), true, prize - game.getBetAmount());
        updateStats(game.getLoserId(), false, -game.getBetAmount());

        String resultMessage = buildResultMessage(game, prize, fee);

        // Send the result to the participants
        if (creator != null) {
            creator.sendMessage(resultMessage);
            if (game.isWinner(creator.getUniqueId())) {
                creator.playSound(creator.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            } else {
                creator.playSound(creator.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        }

        if (opponent != null) {
            opponent.sendMessage(resultMessage);
            if (game.isWinner(opponent.getUniqueId())) {
                opponent.playSound(opponent.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            } else {
                opponent.playSound(opponent.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        }

        // Broadcast the victory to the server
        if (announceWins) {
            Bukkit.broadcastMessage("§6§l[Coinflip] §f" + game.getWinnerName() +
                    " §awon §e" + economyManager.formatBalance(prize) +
                    " §afrom §f" + game.getLoserName() +
                    "§a! §7(Result: " + game.getResult().getDisplayName() + ")");
        }

        // Remove the game from active games
        activeGames.remove(game.getGameId());
        // Only creators are ever keyed in playerGames, so the opponent needs no removal.
        playerGames.remove(game.getCreatorId());

        // Add to history
        gameHistory.add(game);
        // The cap is applied as games finish. Adding the 101st game drops the oldest, at index 0.
        if (gameHistory.size() > 100) { // Keep only the last 100 games
            gameHistory.remove(0);
        }

        saveDataAsync();
    }

    /**
     * Builds the result message.
     */
    private String buildResultMessage(CoinflipGame game, double prize, double fee) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("§8§m                                           \n");
        sb.append("§6§l      🪙 COINFLIP RESULT\n");
        sb.append("\n");
        sb.append("§8§m                                           \n");
        sb.append("\n");
        sb.append("  §7Result: §e§l").append(game.getResult().getDisplayName().toUpperCase()).append("\n");
        sb.append("\n");
        sb.append("  §a§lWINNER: §f").append(game.getWinnerName()).append("\n");
        sb.append("  §c§lLOSER: §f").append(game.getLoserName()).append("\n");
        sb.append("\n");
        sb.append("  §7Prize: §a").append(economyManager.formatBalance(prize)).append("\n");
        // With houseFee at 0 the fee line is left out of the message entirely.
        if (fee > 0) {
            sb.append("  §7House fee: §c").append(economyManager.formatBalance(fee))
                    .append(" (").append(houseFee).append("%)\n");
        }
        sb.append("\n");
        sb.append("§8§m                                           ");
        return sb.toString();
    }

    // ==================== CANCEL GAME ====================

    /**
     * Cancels a player's active game.
     * 
     * @param player The player
     * @return true if the game was cancelled
     */
    public boolean cancelGame(Player player) {
        UUID gameId = playerGames.get(player.getUniqueId());

        if (gameId == null) {
            player.sendMessage("§c§l[Coinflip] §cYou don't have an active game!");
            return false;
        }

        CoinflipGame game = activeGames.get(gameId);

        // Only waiting games can be cancelled. Once an opponent has joined, the flip is already
        // scheduled.
        if (game == null || !game.isWaiting()) {
            player.sendMessage("§c§l[Coinflip] §cThis game cannot be cancelled!");
            return false;
        }

        // Cancel the game and return the balance
        game.cancel();
        economyManager.addBalance(player, game.getBetAmount());

        // Remove from active games
        activeGames.remove(gameId);
        playerGames.remove(player.getUniqueId());

        player.sendMessage("§a§l[Coinflip] §aGame cancelled! Refund: §e" +
                economyManager.formatBalance(game.getBetAmount()));

        saveDataAsync();
        return true;
    }

    /**
     * Automatically expires a game.
     * 
     * @param game The game to expire
     */
    private void expireGame(CoinflipGame game) {
        game.expire();
        // The refund goes to the OfflinePlayer account because the creator need not be online when
        // the game expires.
        economyManager.addBalance(Bukkit.getOfflinePlayer(game.getCreatorId()), game.getBetAmount());

        // Notify the creator if they're online
        Player creator = Bukkit.getPlayer(game.getCreatorId());
        if (creator != null) {
            creator.sendMessage("§e§l[Coinflip] §eYour game expired. Refund: §a" +
                    economyManager.formatBalance(game.getBetAmount()));
        }

        activeGames.remove(game.getGameId());
        playerGames.remove(game.getCreatorId());
    }

    // ==================== QUERIES ====================

    /**
     * Finds a game by code.
     */
    public CoinflipGame findGameByCode(String code) {
        // Only the input is upper-cased, so the lookup ignores the case of the typed code. A
        // stored code with lower-case letters would never match. code must not be null.
        String upperCode = code.toUpperCase();
        for (CoinflipGame game : activeGames.values()) {
            if (game.getGameCode().equals(upperCode) && game.canJoin()) {
                return game;
            }
        }
        return null;
    }

    /**
     * Gets a game by ID.
     */
    public CoinflipGame getGame(UUID gameId) {
        return activeGames.get(gameId);
    }

    /**
     * Gets all active games.
     */
    public List<CoinflipGame> getActiveGames() {
        // Only joinable games are listed, ordered from the highest bet to the lowest.
        return activeGames.values().stream()
                .filter(CoinflipGame::canJoin)
                .sorted((a, b) -> Double.compare(b.getBetAmount(), a.getBetAmount())) // Sort by amount (highest first)
                .collect(Collectors.toList());
    }

    /**
     * Gets the game history.
     */
    public List<CoinflipGame> getGameHistory() {
        // A copy is returned, so callers can iterate or modify it without touching the shared
        // list.
        return new ArrayList<>(gameHistory);
    }

    /**
     * Gets the history of a specific player.
     */
    public List<CoinflipGame> getPlayerGameHistory(UUID playerId) {
        return gameHistory.stream()
                .filter(g -> g.isParticipant(playerId))
                .collect(Collectors.toList());
    }

    /**
     * Gets a player's statistics.
     */
    public CoinflipStats getPlayerStats(UUID playerId) {
        // Even a read creates and stores an empty record for an unknown player, and that record is
        // then saved with the rest.
        return playerStats.computeIfAbsent(playerId, k -> new CoinflipStats());
    }

    // ==================== STATISTICS ====================

    /**
     * Updates a player's statistics.
     */
    private void updateStats(UUID playerId, boolean won, double netProfit) {
        CoinflipStats stats = getPlayerStats(playerId);
        if (won) {
            stats.addWin(netProfit);
        } else {
            stats.addLoss(netProfit);
        }
    }

    // ==================== GETTERS ====================

    public double getMinBet() {
        return minBet;
    }

    public double getMaxBet() {
        return maxBet;
    }

    public double getHouseFee() {
        return houseFee;
    }

    public int getActiveGameCount() {
        // Games that are no longer joinable are not counted, though they stay in activeGames until
        // resolved.
        return (int) activeGames.values().stream()
                .filter(CoinflipGame::canJoin)
                .count();
    }

    public double getTotalActivePool() {
        return activeGames.values().stream()
                .filter(CoinflipGame::canJoin)
                .mapToDouble(CoinflipGame::getBetAmount)
                .sum();
    }

    // ==================== PERSISTENCE ====================

    /**
     * Shuts down the CoinflipManager.
     */
    public void shutdown() {
        // The timer is cancelled before the final save so no expiry runs during it. The save is
        // synchronous so it finishes before shutdown returns.
        if (expirationTask != null) {
            expirationTask.cancel();
        }
        saveData();
    }

    /**
     * Saves data asynchronously.
     */
    public void saveDataAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }

    /**
     * Saves coinflip data to JSON file.
     */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();

            // Active games
            JSONArray gamesArray = new JSONArray();
            // All active games are written regardless of state. loadData later keeps the joinable
            // ones and flips the ones that were joined.
            for (CoinflipGame game : activeGames.values()) {
                gamesArray.put(game.toJSON());
            }
            data.put("activeGames", gamesArray);

            // Game history
            JSONArray historyArray = new JSONArray();
            for (CoinflipGame game : getGameHistory()) {
                historyArray.put(game.toJSON());
            }
            data.put("gameHistory", historyArray);

            // Player statistics
            JSONObject statsObject = new JSONObject();
            for (Map.Entry<UUID, CoinflipStats> entry : playerStats.entrySet()) {
                statsObject.put(entry.getKey().toString(), entry.getValue().toJSON());
            }
            data.put("playerStats", statsObject);

            // Metadata
            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());

            // Write to file
            try (FileWriter writer = new FileWriter(coinflipFile)) {
                // toString(2) indents the output by two spaces per level.
                writer.write(data.toString(2));
            }

        } catch (IOException e) {
            logger.severe("§c[Coinflip] Error saving data: " + e.getMessage());
        }
    }

    /**
     * Loads coinflip data from JSON file.
     */
    public void loadData() {
        // With no file present, an empty structure is written at once, so the next start finds a
        // file.
        if (!coinflipFile.exists()) {
            logger.info("§e[Coinflip] Data file not found, creating a new one...");
            saveData();
            return;
        }

        try {
            String content = new String(Files.readAllBytes(coinflipFile.toPath()));
            JSONObject data = new JSONObject(content);

            // Load active games
            if (data.has("activeGames")) {
                JSONArray gamesArray = data.getJSONArray("activeGames");
                for (int i = 0; i < gamesArray.length(); i++) {
                    CoinflipGame game = CoinflipGame.fromJSON(gamesArray.getJSONObject(i));
                    // Games still joinable or already joined at load time are restored, and each is
                    // registered again under its creator in playerGames. A joined game was saved
                    // during its flip delay, with both bets paid, so it is flipped now.
                    if (game.canJoin() || game.getStatus() == CoinflipGame.GameStatus.IN_PROGRESS) {
                        activeGames.put(game.getGameId(), game);
                        playerGames.put(game.getCreatorId(), game.getGameId());
                        if (!game.canJoin()) performFlip(game);
                    }
                }
            }

            // Load history
            if (data.has("gameHistory")) {
                JSONArray historyArray = data.getJSONArray("gameHistory");
                for (int i = 0; i < historyArray.length(); i++) {
                    CoinflipGame game = CoinflipGame.fromJSON(historyArray.getJSONObject(i));
                    gameHistory.add(game);
                }
            }

            // Load statistics
            if (data.has("playerStats")) {
                JSONObject statsObject = data.getJSONObject("playerStats");
                for (String key : statsObject.keySet()) {
                    UUID playerId = UUID.fromString(key);
                    CoinflipStats stats = CoinflipStats.fromJSON(statsObject.getJSONObject(key));
                    playerStats.put(playerId, stats);
                }
            }

            logger.info(String.format("§a[Coinflip] Data loaded: %d active games, %d in history",
                    activeGames.size(), gameHistory.size()));

        } catch (Exception e) {
            logger.severe("§c[Coinflip] Error loading data: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(coinflipFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (coinflipFile.renameTo(kept)) logger.severe("§c[Coinflip] The unreadable file was kept as " + kept.getName());
        }
    }

    /**
     * Cancels and refunds a game (for admin).
     */
    public void adminCancelGame(UUID gameId) {
        CoinflipGame game = activeGames.get(gameId);
        if (game != null && game.isWaiting()) {
            game.cancel();
            economyManager.addBalance(Bukkit.getOfflinePlayer(game.getCreatorId()), game.getBetAmount());
            activeGames.remove(gameId);
            playerGames.remove(game.getCreatorId());
            saveDataAsync();
        }
    }

    /**
     * Cancels all games, refunding the waiting ones (for admin).
     */
    public void adminCancelAllGames() {
        // The values are copied before the loop. Only waiting games are refunded, to their
        // OfflinePlayer accounts, and then every entry is cleared.
        for (CoinflipGame game : new ArrayList<>(activeGames.values())) {
            if (game.isWaiting()) {
                game.cancel();
                economyManager.addBalance(Bukkit.getOfflinePlayer(game.getCreatorId()), game.getBetAmount());
            }
        }
        activeGames.clear();
        playerGames.clear();
        saveDataAsync();
    }

    /**
     * Internal class for statistics.
     */
    public static class CoinflipStats {
        /**
         * Per-player counters. After any addWin or addLoss, at most one of currentWinStreak and
         * currentLossStreak is non-zero.
         */
        private int gamesPlayed = 0;
        private int wins = 0;
        private int losses = 0;
        private double totalWinnings = 0;
        private double totalLosses = 0;
        private int currentWinStreak = 0;
        private int currentLossStreak = 0;
        private int bestWinStreak = 0;
        private int worstLossStreak = 0;

        public void addWin(double profit) {
            gamesPlayed++;
            wins++;
            totalWinnings += profit;
            currentWinStreak++;
            currentLossStreak = 0;
            // The best streak only ever rises, so it survives the reset made by a later loss.
            if (currentWinStreak > bestWinStreak) {
                bestWinStreak = currentWinStreak;
            }
        }

        public void addLoss(double loss) {
            gamesPlayed++;
            losses++;
            // The sign of the argument does not matter here, because Math.abs makes totalLosses
            // grow by the magnitude. The -betAmount passed from announceResult adds 1000 for a
            // 1000 bet.
            totalLosses += Math.abs(loss);
            currentLossStreak++;
            currentWinStreak = 0;
            if (currentLossStreak > worstLossStreak) {
                worstLossStreak = currentLossStreak;
            }
        }

        // Getters
        public int getGamesPlayed() {
            return gamesPlayed;
        }

        public int getWins() {
            return wins;
        }

        public int getLosses() {
            return losses;
        }

        public double getWinRate() {
            // The rate is a percentage from 0 to 100, and 0 when no games were played. 3 wins in 4
            // games gives 75.0.
            return gamesPlayed > 0 ? (double) wins / gamesPlayed * 100 : 0;
        }

        public double getTotalWinnings() {
            return totalWinnings;
        }

        public double getTotalLosses() {
            return totalLosses;
        }

        public double getNetProfit() {
            // Winnings of 900 against losses of 1000 give -100.
            return totalWinnings - totalLosses;
        }

        public int getCurrentWinStreak() {
            return currentWinStreak;
        }

        public int getCurrentLossStreak() {
            return currentLossStreak;
        }

        public int getBestWinStreak() {
            return bestWinStreak;
        }

        public int getWorstLossStreak() {
            return worstLossStreak;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            json.put("gamesPlayed", gamesPlayed);
            json.put("wins", wins);
            json.put("losses", losses);
            json.put("totalWinnings", totalWinnings);
            json.put("totalLosses", totalLosses);
            json.put("currentWinStreak", currentWinStreak);
            json.put("currentLossStreak", currentLossStreak);
            json.put("bestWinStreak", bestWinStreak);
            json.put("worstLossStreak", worstLossStreak);
            return json;
        }

        public static CoinflipStats fromJSON(JSONObject json) {
            CoinflipStats stats = new CoinflipStats();
            // Missing keys default to 0, so a file lacking some fields still loads.
            stats.gamesPlayed = json.optInt("gamesPlayed", 0);
            stats.wins = json.optInt("wins", 0);
            stats.losses = json.optInt("losses", 0);
            stats.totalWinnings = json.optDouble("totalWinnings", 0);
            stats.totalLosses = json.optDouble("totalLosses", 0);
            stats.currentWinStreak = json.optInt("currentWinStreak", 0);
            stats.currentLossStreak = json.optInt("currentLossStreak", 0);
            stats.bestWinStreak = json.optInt("bestWinStreak", 0);
            stats.worstLossStreak = json.optInt("worstLossStreak", 0);
            return stats;
        }
    }
}
