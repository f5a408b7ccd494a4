/*
 * Runs a number-picking lottery on a Bukkit server. Players buy tickets of distinct numbers paid
 * through EconomyManager, and a share of each price grows the jackpot. A repeating scheduler task
 * calls performDraw once the stored next-draw time has passed; performDraw groups the round's
 * tickets by how many numbers match, credits prizes, broadcasts the result, advances the round and
 * resets or rolls over the jackpot. Round, jackpot, draw times, current-round tickets and recent
 * draws are written to lottery.json after each purchase, draw or jackpot change, and read back in
 * the constructor before the scheduler starts.
 */
package com.solridex.plugin.economy;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.LotteryTicket;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryManager {

    private final SolriDexPlugin plugin;
    private final Logger logger;
    private final EconomyManager economyManager;
    private final File lotteryFile;

    /**
     * Tickets per player, holding the same objects as currentRoundTickets. Nothing clears this map
     * after a draw, so every count made from it filters on the round number.
     */
    private final Map<UUID, List<LotteryTicket>> playerTickets;
    /**
     * Tickets that take part in the next draw; performDraw clears it after paying out.
     */
    private final List<LotteryTicket> currentRoundTickets;
    /**
     * Winning numbers of past draws, oldest first, capped at 50 entries by performDraw.
     */
    private final List<int[]> winningHistory;

    private int currentRound;
    private double currentJackpot;
    private int[] lastWinningNumbers;
    private long lastDrawTime;
    /**
     * Epoch milliseconds at or after which the scheduler task starts a draw.
     */
    private long nextDrawTime;

    private BukkitTask drawTask;

    private final double ticketPrice;
    private final int numbersPerTicket;
    private final int maxNumber;
    private final int maxTicketsPerPlayer;
    private final long drawIntervalHours;
    private final double jackpotStartAmount;
    /**
     * A percentage, not a fraction: with the defaults each 50.0 ticket adds 50 * 70 / 100 = 35.0
     * to the jackpot.
     */
    private final double jackpotPercentage;

    public LotteryManager(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.economyManager = plugin.getEconomyManager();
        this.lotteryFile = new File(plugin.getDataFolder(), "lottery.json");

        this.playerTickets = new ConcurrentHashMap<>();
        this.currentRoundTickets = Collections.synchronizedList(new ArrayList<>());
        this.winningHistory = Collections.synchronizedList(new ArrayList<>());

        this.ticketPrice = plugin.getConfig().getDouble("lottery.ticket-price", 50.0);
        this.numbersPerTicket = plugin.getConfig().getInt("lottery.numbers-per-ticket", 5);
        this.maxNumber = plugin.getConfig().getInt("lottery.max-number", 30);
        this.maxTicketsPerPlayer = plugin.getConfig().getInt("lottery.max-tickets-per-player", 10);
        this.drawIntervalHours = plugin.getConfig().getLong("lottery.draw-interval-hours", 24);
        this.jackpotStartAmount = plugin.getConfig().getDouble("lottery.jackpot-start", 1000.0);
        this.jackpotPercentage = plugin.getConfig().getDouble("lottery.jackpot-percentage", 70.0);

        this.currentRound = 1;
        this.currentJackpot = jackpotStartAmount;
        this.lastDrawTime = 0;
        // Default for a fresh install; loadData replaces it with the saved value when the file has
        // one. With 24 hours this is now + 86,400,000 ms.
        this.nextDrawTime = System.currentTimeMillis() + (drawIntervalHours * 60 * 60 * 1000);

        // Must come before startDrawScheduler so the first delay is computed from the restored
        // nextDrawTime rather than the default.
        loadData();
        startDrawScheduler();

        logger.info("§a[Lottery] Lottery system initialized!");
    }

    private void startDrawScheduler() {
        // Converts the remaining milliseconds to ticks at 50 ms per tick, with a floor of 20 ticks
        // (one second) when the draw is already due. For example, 2 hours left gives 7,200,000 /
        // 50 = 144,000 ticks.
        long ticksUntilDraw = Math.max(20, (nextDrawTime - System.currentTimeMillis()) / 50);

        // After the first run the task repeats every 1200 ticks (one minute), so a draw can start
        // up to about a minute after nextDrawTime.
        drawTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (System.currentTimeMillis() >= nextDrawTime) {
                performDraw();
            }
        }, ticksUntilDraw, 1200L);
    }

    /**
     * Returns null for any rejection (wrong count, a number outside 1..maxNumber, a repeated
     * number, the per-round limit reached, or too little balance), and every check runs before any
     * money is taken.
     */
    public LotteryTicket buyTicket(Player player, int[] numbers) {
        if (numbers.length != numbersPerTicket) {
            return null;
        }

        for (int num : numbers) {
            if (num < 1 || num > maxNumber) {
                return null;
            }
        }

        Set<Integer> uniqueNumbers = new HashSet<>();
        for (int num : numbers) {
            if (!uniqueNumbers.add(num)) {
                return null;
            }
        }

        // The fallback list is not stored, so a player with no tickets gets a count of 0 without
        // changing the map.
        List<LotteryTicket> existingTickets = playerTickets.getOrDefault(player.getUniqueId(), new ArrayList<>());
        long currentRoundTicketCount = existingTickets.stream()
                .filter(t -> t.getLotteryRound() == currentRound)
                .count();

        // Only tickets from the current round count toward the limit; older rounds' tickets kept
        // in the map are ignored.
        if (currentRoundTicketCount >= maxTicketsPerPlayer) {
            return null;
        }

        if (!economyManager.hasBalance(player, ticketPrice)) {
            return null;
        }

        LotteryTicket ticket = new LotteryTicket(
                player.getUniqueId(),
                player.getName(),
                numbers,
                ticketPrice,
                currentRound
        );

        economyManager.removeBalance(player, ticketPrice);

        // Only this share of the price reaches the jackpot; with the defaults 35.0 of a 50.0
        // ticket is added.
        currentJackpot += ticketPrice * (jackpotPercentage / 100);

        playerTickets.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(ticket);
        currentRoundTickets.add(ticket);

        // Persists on an async scheduler thread so the purchase does not wait on file writing.
        saveDataAsync();

        return ticket;
    }

    public LotteryTicket buyRandomTicket(Player player) {
        int[] randomNumbers = generateRandomNumbers();
        return buyTicket(player, randomNumbers);
    }

    /**
     * The TreeSet drops repeats, so the loop keeps drawing until it holds numbersPerTicket
     * distinct values, and it returns them in ascending order. This needs numbersPerTicket to be
     * no greater than maxNumber, or the loop cannot finish.
     */
    public int[] generateRandomNumbers() {
        Random random = new SecureRandom();
        Set<Integer> numbers = new TreeSet<>();

        while (numbers.size() < numbersPerTicket) {
            numbers.add(random.nextInt(maxNumber) + 1);
        }

        return numbers.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Also reached through forceDraw, so it runs whenever it is called, whether or not
     * nextDrawTime has passed.
     */
    public void performDraw() {
        int[] winningNumbers = generateRandomNumbers();
        lastWinningNumbers = winningNumbers;

        Map<Integer, List<LotteryTicket>> winnersByMatches = new HashMap<>();

        for (LotteryTicket ticket : currentRoundTickets) {
            int matches = ticket.countMatchingNumbers(winningNumbers);
            // Tickets with fewer than three matching numbers win nothing and are left out of every
            // tier.
            if (matches >= 3) {
                winnersByMatches.computeIfAbsent(matches, k -> new ArrayList<>()).add(ticket);
            }
        }

        double remainingJackpot = currentJackpot;
        Map<UUID, Double> prizes = new HashMap<>();

        // The top tier is a ticket matching every drawn number. Half the jackpot is split evenly
        // per ticket, so a player holding two winning tickets gets two shares through merge.
        // Example: jackpot 2000 and two winning tickets give 500 each, leaving 1000.
        List<LotteryTicket> jackpotWinners = winnersByMatches.getOrDefault(numbersPerTicket, new ArrayList<>());
        if (!jackpotWinners.isEmpty()) {
            double jackpotPrize = remainingJackpot * 0.5;
            double perWinner = jackpotPrize / jackpotWinners.size();

            for (LotteryTicket winner : jackpotWinners) {
                prizes.merge(winner.getPlayerId(), perWinner, Double::sum);
            }

            remainingJackpot -= jackpotPrize;
        }

        // Each lower tier takes its fraction of the remainder left after the top tier, and the
        // remainder is not reduced between tiers. With 1000 left, four matches share 250 and three
        // matches share 100.
        for (int matches = numbersPerTicket - 1; matches >= 3; matches--) {
            List<LotteryTicket> winners = winnersByMatches.getOrDefault(matches, new ArrayList<>());
            if (!winners.isEmpty()) {
                double prizePool = remainingJackpot * getPrizePercentage(matches);
                double perWinner = prizePool / winners.size();

                for (LotteryTicket winner : winners) {
                    prizes.merge(winner.getPlayerId(), perWinner, Double::sum);
                }
            }
        }

        // Credits and messages each prize holder whom Bukkit.getPlayer finds online at the time of
        // the draw.
        for (Map.Entry<UUID, Double> entry : prizes.entrySet()) {
            Player winner = Bukkit.getPlayer(entry.getKey());
            if (winner != null) {
                economyManager.addBalance(winner, entry.getValue());

                winner.sendMessage("");
                winner.sendMessage("§8§m                                           ");
                winner.sendMessage("§6§l   🎰 CONGRATULATIONS! YOU WON THE LOTTERY!");
                winner.sendMessage("");
                winner.sendMessage("  §7Prize: §a§l" + economyManager.formatBalance(entry.getValue()));
                winner.sendMessage("  §7Drawn numbers: §e" + formatNumbers(winningNumbers));
                winner.sendMessage("§8§m                                           ");
            }
        }

        Bukkit.broadcastMessage("");
        Bukkit.broadcastMessage("§8§m                                                    ");
        Bukkit.broadcastMessage("§6§l        🎰 LOTTERY RESULT - " + currentRound);
        Bukkit.broadcastMessage("");
        Bukkit.broadcastMessage("  §7Drawn numbers: §e§l" + formatNumbers(winningNumbers));
        // Shows the jackpot as it stood before any reset below.
        Bukkit.broadcastMessage("  §7Jackpot: §a" + economyManager.formatBalance(currentJackpot));
        Bukkit.broadcastMessage("  §7Total tickets: §f" + currentRoundTickets.size());

        if (!jackpotWinners.isEmpty()) {
            String winners = jackpotWinners.stream()
                    .map(LotteryTicket::getPlayerName)
                    .distinct()
                    .collect(Collectors.joining(", "));
            Bukkit.broadcastMessage("  §a§l★ JACKPOT WINNERS: §f" + winners);
        } else {
            Bukkit.broadcastMessage("  §c§l★ No jackpot winner!");
        }

        Bukkit.broadcastMessage("§8§m                                                    ");

        // Keeps at most the 50 most recent draws by dropping the oldest entry.
        winningHistory.add(winningNumbers);
        if (winningHistory.size() > 50) {
            winningHistory.remove(0);
        }

        // The next draw is timed from when this draw actually ran, so a forced draw also moves the
        // schedule.
        lastDrawTime = System.currentTimeMillis();
        nextDrawTime = lastDrawTime + (drawIntervalHours * 60 * 60 * 1000);

        // Raising the round makes earlier tickets left in playerTickets fall out of the per-round
        // counts and queries.
        currentRound++;
        currentRoundTickets.clear();

        // The jackpot resets only when someone matched every number; otherwise the full amount,
        // with this round's ticket shares, carries into the next round.
        if (jackpotWinners.isEmpty()) {
            Bukkit.broadcastMessage("§e§l🎰 The jackpot rolled over to the next round!");
        } else {
            currentJackpot = jackpotStartAmount;
        }

        saveDataAsync();
    }

    /**
     * Fractions of the remaining jackpot per lower tier. Any other match count gets 0, so with
     * more than six numbers per ticket the tiers above five matches pay nothing.
     */
    private double getPrizePercentage(int matches) {
        switch (matches) {
            case 3: return 0.10;  // 10% do jackpot restante
            case 4: return 0.25;  // 25% do jackpot restante
            case 5: return 0.50;  // 50% do jackpot restante
            default: return 0.0;
        }
    }

    /**
     * Joins the numbers with " - ", e.g. {3, 7, 21} becomes "3 - 7 - 21". saveData reuses it and
     * swaps the separator to store "3,7,21".
     */
    public String formatNumbers(int[] numbers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            sb.append(numbers[i]);
            if (i < numbers.length - 1) {
                sb.append(" - ");
            }
        }
        return sb.toString();
    }

    public List<LotteryTicket> getPlayerTickets(UUID playerId) {
        // Returns the stored list itself for a known player, or a new empty list that is not kept
        // in the map.
        return playerTickets.getOrDefault(playerId, new ArrayList<>());
    }

    public List<LotteryTicket> getPlayerCurrentRoundTickets(UUID playerId) {
        return getPlayerTickets(playerId).stream()
                .filter(t -> t.getLotteryRound() == currentRound)
                .collect(Collectors.toList());
    }

    public int getCurrentRound() {
        return currentRound;
    }

    public double getCurrentJackpot() {
        return currentJackpot;
    }

    public int[] getLastWinningNumbers() {
        return lastWinningNumbers;
    }

    public long getNextDrawTime() {
        return nextDrawTime;
    }

    /**
     * Splits the remaining time into whole hours, minutes and seconds. For example, 3,725,000 ms
     * prints "01h 02m 05s". Once the draw time has passed it returns "Em breve" instead.
     */
    public String getTimeUntilDraw() {
        long millis = nextDrawTime - System.currentTimeMillis();
        if (millis < 0) return "Em breve";

        long hours = millis / (1000 * 60 * 60);
        long minutes = (millis / (1000 * 60)) % 60;
        long seconds = (millis / 1000) % 60;

        return String.format("%02dh %02dm %02ds", hours, minutes, seconds);
    }

    public double getTicketPrice() {
        return ticketPrice;
    }

    public int getNumbersPerTicket() {
        return numbersPerTicket;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public int getMaxTicketsPerPlayer() {
        return maxTicketsPerPlayer;
    }

    public int getCurrentRoundTicketCount() {
        return currentRoundTickets.size();
    }

    /**
     * Returns a snapshot, so callers cannot change the stored history.
     */
    public List<int[]> getWinningHistory() {
        return new ArrayList<>(winningHistory);
    }

    /**
     * Stops the timer first so no draw starts during shutdown, then saves on the calling thread
     * instead of through the async path.
     */
    public void shutdown() {
        if (drawTask != null) {
            drawTask.cancel();
        }
        saveData();
    }

    public void saveDataAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }

    /**
     * Synchronized so that async saves and the shutdown save never write the file at the same
     * time.
     */
    public synchronized void saveData() {
        try {
            JSONObject data = new JSONObject();

            data.put("currentRound", currentRound);
            data.put("currentJackpot", currentJackpot);
            data.put("lastDrawTime", lastDrawTime);
            data.put("nextDrawTime", nextDrawTime);
            if (lastWinningNumbers != null) {
                // Stored as a comma-separated string, which loadData splits back into ints.
                data.put("lastWinningNumbers", formatNumbers(lastWinningNumbers).replace(" - ", ","));
            }

            JSONArray ticketsArray = new JSONArray();
            // Iterates over a copy, so tickets added on another thread during the save do not
            // disturb the loop.
            for (LotteryTicket ticket : new ArrayList<>(currentRoundTickets)) {
                ticketsArray.put(ticket.toJSON());
            }
            data.put("currentRoundTickets", ticketsArray);

            JSONArray historyArray = new JSONArray();
            for (int[] winning : getWinningHistory()) {
                historyArray.put(formatNumbers(winning).replace(" - ", ","));
            }
            data.put("winningHistory", historyArray);

            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());

            // FileWriter replaces the whole file, so each save writes a complete snapshot.
            try (FileWriter writer = new FileWriter(lotteryFile)) {
                writer.write(data.toString(2));
            }

        } catch (IOException e) {
            logger.severe("§c[Lottery] Error saving data: " + e.getMessage());
        }
    }

    /**
     * A missing file is created at once from the constructor defaults. Any key absent from an
     * existing file falls back to the same defaults.
     */
    public void loadData() {
        if (!lotteryFile.exists()) {
            logger.info("§e[Lottery] Data file not found, creating a new one...");
            saveData();
            return;
        }

        try {
            String content = new String(Files.readAllBytes(lotteryFile.toPath()));
            JSONObject data = new JSONObject(content);

            currentRound = data.optInt("currentRound", 1);
            currentJackpot = data.optDouble("currentJackpot", jackpotStartAmount);
            lastDrawTime = data.optLong("lastDrawTime", 0);
            nextDrawTime = data.optLong("nextDrawTime", System.currentTimeMillis() + (drawIntervalHours * 60 * 60 * 1000));

            String lastWinningStr = data.optString("lastWinningNumbers", "");
            if (!lastWinningStr.isEmpty()) {
                String[] parts = lastWinningStr.split(",");
                lastWinningNumbers = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    lastWinningNumbers[i] = Integer.parseInt(parts[i].trim());
                }
            }

            // Only current-round tickets are stored, so after a restart playerTickets holds just
            // those tickets, indexed again by player.
            if (data.has("currentRoundTickets")) {
                JSONArray ticketsArray = data.getJSONArray("currentRoundTickets");
                for (int i = 0; i < ticketsArray.length(); i++) {
                    LotteryTicket ticket = LotteryTicket.fromJSON(ticketsArray.getJSONObject(i));
                    currentRoundTickets.add(ticket);
                    playerTickets.computeIfAbsent(ticket.getPlayerId(), k -> new ArrayList<>()).add(ticket);
                }
            }

            if (data.has("winningHistory")) {
                JSONArray historyArray = data.getJSONArray("winningHistory");
                for (int i = 0; i < historyArray.length(); i++) {
                    String[] parts = historyArray.getString(i).split(",");
                    int[] winning = new int[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        winning[j] = Integer.parseInt(parts[j].trim());
                    }
                    winningHistory.add(winning);
                }
            }

            logger.info(String.format("§a[Lottery] Data loaded: Round %d, Jackpot %s, %d tickets",
                    currentRound, economyManager.formatBalance(currentJackpot), currentRoundTickets.size()));

        } catch (Exception e) {
            // Fields read before the failure keep their loaded values, and the rest keep the
            // constructor defaults.
            logger.severe("§c[Lottery] Error loading data: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(lotteryFile.getPath() + ".broken-" + System.currentTimeMillis());
            // The timestamp suffix keeps earlier broken copies from clashing. If renameTo fails,
            // nothing more is logged and the file stays in place.
            if (lotteryFile.renameTo(kept)) logger.severe("§c[Lottery] The unreadable file was kept as " + kept.getName());
        }
    }

    /**
     * Draws immediately, which also advances the round and restarts the draw interval from now.
     */
    public void forceDraw() {
        performDraw();
    }

    /**
     * Replaces the jackpot outright and saves in the background.
     */
    public void setJackpot(double amount) {
        this.currentJackpot = amount;
        saveDataAsync();
    }

    /**
     * Adds to the jackpot; a negative amount lowers it.
     */
    public void addToJackpot(double amount) {
        this.currentJackpot += amount;
        saveDataAsync();
    }
}
