/*
 * Tracks one two-player coin flip from creation to outcome. A creator opens a game with a bet and
 * a chosen side, leaving it WAITING; join records an opponent and moves it to IN_PROGRESS. flip
 * then draws a random side, picks the winner and marks it COMPLETED, while cancel and expire end
 * the game early. The opponent always holds the side opposite the creator's, and the prize pool is
 * twice the bet. toJSON writes enum names and empty strings for unset fields, and fromJSON
 * reverses that through the full constructor.
 */
package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a coinflip game
 */
public class CoinflipGame {

    /**
     * Coin side enum
     */
    public enum CoinSide {
        HEADS("Heads"),
        TAILS("Tails");

        private final String displayName;

        CoinSide(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public CoinSide opposite() {
            // Any side maps to the other, and the opponent's side is derived this way rather than
            // stored.
            return this == HEADS ? TAILS : HEADS;
        }

        public static CoinSide random() {
            // Math.random returns a value in [0, 1), so values below 0.5 give HEADS and the rest
            // give TAILS, an even split.
            return Math.random() < 0.5 ? HEADS : TAILS;
        }
    }

    /**
     * Game status enum
     */
    public enum GameStatus {
        /**
         * Display names are for text only; persistence uses the constant names, so renaming a
         * constant stops stored games with the old name from loading.
         */
        WAITING("Waiting"),
        IN_PROGRESS("In Progress"),
        COMPLETED("Completed"),
        CANCELLED("Cancelled"),
        EXPIRED("Expired");

        private final String displayName;

        GameStatus(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final UUID gameId;
    private final UUID creatorId;
    private final String creatorName;
    private final double betAmount;
    /**
     * Final, and the opponent never chooses a side of their own.
     */
    private final CoinSide creatorChoice;
    private final long createdTime;

    /**
     * The mutable state below starts empty, as nulls and a zero finishedTime, and is filled in by
     * join and flip.
     */
    private GameStatus status;
    private UUID opponentId;
    private String opponentName;
    private CoinSide result;
    private UUID winnerId;
    private String winnerName;
    private long finishedTime;

    /**
     * Constructor for creating a new game
     */
    public CoinflipGame(UUID creatorId, String creatorName, double betAmount, CoinSide creatorChoice) {
        this.gameId = UUID.randomUUID();
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.betAmount = betAmount;
        this.creatorChoice = creatorChoice;
        this.createdTime = System.currentTimeMillis();
        // New games always start WAITING, the only status in which canJoin and shouldExpire can
        // return true.
        this.status = GameStatus.WAITING;
        this.opponentId = null;
        this.opponentName = null;
        this.result = null;
        this.winnerId = null;
        this.winnerName = null;
        this.finishedTime = 0;
    }

    /**
     * Constructor for loading from JSON
     */
    public CoinflipGame(UUID gameId, UUID creatorId, String creatorName, double betAmount,
                        CoinSide creatorChoice, long createdTime, GameStatus status,
                        UUID opponentId, String opponentName, CoinSide result,
                        UUID winnerId, String winnerName, long finishedTime) {
        this.gameId = gameId;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.betAmount = betAmount;
        this.creatorChoice = creatorChoice;
        this.createdTime = createdTime;
        this.status = status;
        this.opponentId = opponentId;
        this.opponentName = opponentName;
        this.result = result;
        this.winnerId = winnerId;
        this.winnerName = winnerName;
        this.finishedTime = finishedTime;
    }

    // Getters
    public UUID getGameId() {
        return gameId;
    }

    public String getGameCode() {
        return gameId.toString().substring(0, 8).toUpperCase();
    }

    public UUID getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public double getBetAmount() {
        return betAmount;
    }

    public double getPrizePool() {
        // Twice the bet: a bet of 100 gives a pool of 200.
        return betAmount * 2;
    }

    public CoinSide getCreatorChoice() {
        return creatorChoice;
    }

    public CoinSide getOpponentChoice() {
        // Computed from creatorChoice on each call, so it always matches the opposite of the
        // creator's side.
        return creatorChoice.opposite();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public GameStatus getStatus() {
        return status;
    }

    public void setStatus(GameStatus status) {
        this.status = status;
    }

    public UUID getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(UUID opponentId) {
        this.opponentId = opponentId;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public CoinSide getResult() {
        return result;
    }

    public void setResult(CoinSide result) {
        this.result = result;
    }

    public UUID getWinnerId() {
        return winnerId;
    }

    public void setWinnerId(UUID winnerId) {
        this.winnerId = winnerId;
    }

    public String getWinnerName() {
        return winnerName;
    }

    public void setWinnerName(String winnerName) {
        this.winnerName = winnerName;
    }

    public long getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(long finishedTime) {
        this.finishedTime = finishedTime;
    }

    // Status check methods

    public boolean isWaiting() {
        return status == GameStatus.WAITING;
    }

    public boolean isCompleted() {
        return status == GameStatus.COMPLETED;
    }

    public boolean isCancelled() {
        return status == GameStatus.CANCELLED;
    }

    public boolean isExpired() {
        return status == GameStatus.EXPIRED;
    }

    /**
     * Check if someone can join this game
     */
    public boolean canJoin() {
        return status == GameStatus.WAITING;
    }

    /**
     * Join the game
     */
    public void join(UUID opponentId, String opponentName) {
        // Sets the opponent and moves the game to IN_PROGRESS whatever the current status; canJoin
        // is the separate WAITING test.
        this.opponentId = opponentId;
        this.opponentName = opponentName;
        this.status = GameStatus.IN_PROGRESS;
    }

    /**
     * Flip the coin and determine winner
     */
    public void flip() {
        // Only an IN_PROGRESS game can be flipped, so it must be joined first; any other status
        // throws IllegalStateException and changes nothing.
        if (status != GameStatus.IN_PROGRESS) {
            throw new IllegalStateException("Cannot flip coin: game is not in progress");
        }

        // Generate random result
        this.result = CoinSide.random();
        this.finishedTime = System.currentTimeMillis();

        // Determine winner based on result
        if (result == creatorChoice) {
            // Reached when the drawn side equals creatorChoice; otherwise the else branch makes
            // the opponent the winner. For example, if the creator picks HEADS and TAILS comes up,
            // the opponent's id and name are stored as the winner.
            this.winnerId = creatorId;
            this.winnerName = creatorName;
        } else {
            this.winnerId = opponentId;
            this.winnerName = opponentName;
        }

        // Status moves to COMPLETED only after result, finishedTime and winner are all set.
        this.status = GameStatus.COMPLETED;
    }

    /**
     * Cancel the game
     */
    public void cancel() {
        // Both cancel and expire overwrite the status from any state, including COMPLETED.
        this.status = GameStatus.CANCELLED;
    }

    /**
     * Mark as expired
     */
    public void expire() {
        this.status = GameStatus.EXPIRED;
    }

    // Age/expiration methods

    /**
     * Get age in milliseconds
     */
    public long getAgeInMillis() {
        return System.currentTimeMillis() - createdTime;
    }

    /**
     * Get age in minutes
     */
    public long getAgeInMinutes() {
        // Floors to whole minutes: 119,999 ms is 1 minute.
        return getAgeInMillis() / (1000 * 60);
    }

    /**
     * Get age in hours
     */
    public long getAgeInHours() {
        return getAgeInMinutes() / 60;
    }

    /**
     * Check if game should expire
     */
    public boolean shouldExpire(long expirationMinutes) {
        // Only WAITING games qualify, and the floored age must strictly exceed the limit: with
        // expirationMinutes 5, a game becomes due once 6 whole minutes have passed.
        return status == GameStatus.WAITING && getAgeInMinutes() > expirationMinutes;
    }

    // Player checks

    /**
     * Check if player is the creator
     */
    public boolean isCreator(UUID playerId) {
        // Since creatorId.equals(null) is false, a null playerId is never the creator.
        return creatorId.equals(playerId);
    }

    /**
     * Check if player is the opponent
     */
    public boolean isOpponent(UUID playerId) {
        // The null check covers games no one has joined yet.
        return opponentId != null && opponentId.equals(playerId);
    }

    /**
     * Check if player is involved in the game
     */
    public boolean isParticipant(UUID playerId) {
        return isCreator(playerId) || isOpponent(playerId);
    }

    /**
     * Check if player won this game
     */
    public boolean isWinner(UUID playerId) {
        return winnerId != null && winnerId.equals(playerId);
    }

    /**
     * Check if player lost this game
     */
    public boolean isLoser(UUID playerId) {
        // True only for a participant of a completed game who is not the winner; a cancelled or
        // waiting game has no loser.
        return isCompleted() && isParticipant(playerId) && !isWinner(playerId);
    }

    /**
     * Get the loser of the game
     */
    public UUID getLoserId() {
        // Returns null unless the game is completed with a winner set; otherwise the loser is
        // whichever of creator and opponent is not the winner, so a creator win returns
        // opponentId.
        if (!isCompleted() || winnerId == null) {
            return null;
        }
        return winnerId.equals(creatorId) ? opponentId : creatorId;
    }

    /**
     * Get the loser name of the game
     */
    public String getLoserName() {
        // Uses the same rule as getLoserId and returns the matching name.
        if (!isCompleted() || winnerId == null) {
            return null;
        }
        return winnerId.equals(creatorId) ? opponentName : creatorName;
    }

    // JSON serialization

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("gameId", gameId.toString());
        json.put("creatorId", creatorId.toString());
        json.put("creatorName", creatorName);
        json.put("betAmount", betAmount);
        // Enums are stored by constant name, for example HEADS, so fromJSON can read them back
        // with valueOf.
        json.put("creatorChoice", creatorChoice.name());
        json.put("createdTime", createdTime);
        json.put("status", status.name());
        // Unset opponent, result and winner fields are written as empty strings, which fromJSON
        // turns back into null.
        json.put("opponentId", opponentId != null ? opponentId.toString() : "");
        json.put("opponentName", opponentName != null ? opponentName : "");
        json.put("result", result != null ? result.name() : "");
        json.put("winnerId", winnerId != null ? winnerId.toString() : "");
        json.put("winnerName", winnerName != null ? winnerName : "");
        json.put("finishedTime", finishedTime);
        return json;
    }

    public static CoinflipGame fromJSON(JSONObject json) {
        UUID gameId = UUID.fromString(json.getString("gameId"));
        UUID creatorId = UUID.fromString(json.getString("creatorId"));
        String creatorName = json.getString("creatorName");
        double betAmount = json.getDouble("betAmount");
        // valueOf throws IllegalArgumentException for text that is not a constant name, such as
        // the display name In Progress.
        CoinSide creatorChoice = CoinSide.valueOf(json.getString("creatorChoice"));
        long createdTime = json.getLong("createdTime");
        GameStatus status = GameStatus.valueOf(json.getString("status"));

        // Fields after status are optional: a missing key and an empty string both load as null,
        // and finishedTime defaults to 0.
        String opponentIdStr = json.optString("opponentId", "");
        UUID opponentId = opponentIdStr.isEmpty() ? null : UUID.fromString(opponentIdStr);

        String opponentName = json.optString("opponentName", "");
        if (opponentName.isEmpty()) opponentName = null;

        String resultStr = json.optString("result", "");
        CoinSide result = resultStr.isEmpty() ? null : CoinSide.valueOf(resultStr);

        String winnerIdStr = json.optString("winnerId", "");
        UUID winnerId = winnerIdStr.isEmpty() ? null : UUID.fromString(winnerIdStr);

        String winnerName = json.optString("winnerName", "");
        if (winnerName.isEmpty()) winnerName = null;

        long finishedTime = json.optLong("finishedTime", 0);

        return new CoinflipGame(gameId, creatorId, creatorName, betAmount, creatorChoice,
                createdTime, status, opponentId, opponentName, result,
                winnerId, winnerName, finishedTime);
    }

    @Override
    public String toString() {
        // Shows N/A for the winner until one is set, and shows the status by its display name.
        return String.format("CoinflipGame{code=%s, creator=%s, bet=%.2f, status=%s, winner=%s}",
                getGameCode(),
                creatorName,
                betAmount,
                status.getDisplayName(),
                winnerName != null ? winnerName : "N/A");
    }
}
