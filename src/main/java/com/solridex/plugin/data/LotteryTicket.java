/*
 * Records one player's ticket for a numbered lottery round and scores it against a draw.
 * countMatchingNumbers does the comparison, and hasAllNumbers tests its count against the draw's
 * length. toJSON saves the numbers as one comma-separated string, which fromJSON splits and parses
 * back into an int array. A new ticket gets a random id and the current time, while the storage
 * constructor keeps saved values.
 */
package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a lottery ticket
 */
public class LotteryTicket {
    
    private final UUID ticketId;
    private final UUID playerId;
    private final String playerName;
    private final int[] numbers;
    private final double ticketPrice;
    private final long purchaseTime;
    private final int lotteryRound;
    
    /**
     * Create a new lottery ticket
     */
    public LotteryTicket(UUID playerId, String playerName, int[] numbers, double ticketPrice, int lotteryRound) {
        this.ticketId = UUID.randomUUID();
        this.playerId = playerId;
        this.playerName = playerName;
        // The array reference itself is kept, and getNumbers returns that same array, so changes
        // made by a caller change the ticket.
        this.numbers = numbers;
        this.ticketPrice = ticketPrice;
        this.purchaseTime = System.currentTimeMillis();
        this.lotteryRound = lotteryRound;
    }
    
    /**
     * Load ticket from storage
     */
    public LotteryTicket(UUID ticketId, UUID playerId, String playerName, int[] numbers, 
                        double ticketPrice, long purchaseTime, int lotteryRound) {
        this.ticketId = ticketId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.numbers = numbers;
        this.ticketPrice = ticketPrice;
        this.purchaseTime = purchaseTime;
        this.lotteryRound = lotteryRound;
    }
    
    // Getters
    public UUID getTicketId() { return ticketId; }
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public int[] getNumbers() { return numbers; }
    public double getTicketPrice() { return ticketPrice; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getLotteryRound() { return lotteryRound; }
    
    /**
     * Check how many numbers match the winning numbers
     */
    public int countMatchingNumbers(int[] winningNumbers) {
        int matches = 0;
        // Each ticket number counts at most once because of the break, but repeated ticket numbers
        // each count: ticket {3,3,7} against draw {3,9,7} gives 3. Order does not matter.
        for (int playerNum : numbers) {
            for (int winningNum : winningNumbers) {
                if (playerNum == winningNum) {
                    matches++;
                    break;
                }
            }
        }
        return matches;
    }
    
    /**
     * Check if this ticket matches all winning numbers (jackpot)
     */
    public boolean hasAllNumbers(int[] winningNumbers) {
        // Ticket {4,8,15} against draw {15,4,8} gives 3 matches, equal to the draw length, so
        // true; an empty draw gives 0 == 0, also true.
        return countMatchingNumbers(winningNumbers) == winningNumbers.length;
    }
    
    /**
     * Get numbers as string for display
     */
    public String getNumbersAsString() {
        // Joins with a comma and space, e.g. {4,8,15} gives "4, 8, 15"; an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            sb.append(numbers[i]);
            if (i < numbers.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Convert to JSON object
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("ticketId", ticketId.toString());
        json.put("playerId", playerId.toString());
        json.put("playerName", playerName);
        
        // Convert numbers array to string
        StringBuilder numbersStr = new StringBuilder();
        // Uses a bare comma, e.g. "4,8,15", the form fromJSON splits on.
        for (int i = 0; i < numbers.length; i++) {
            numbersStr.append(numbers[i]);
            if (i < numbers.length - 1) {
                numbersStr.append(",");
            }
        }
        json.put("numbers", numbersStr.toString());
        
        json.put("ticketPrice", ticketPrice);
        json.put("purchaseTime", purchaseTime);
        json.put("lotteryRound", lotteryRound);
        return json;
    }
    
    /**
     * Create ticket from JSON object
     */
    public static LotteryTicket fromJSON(JSONObject json) {
        UUID ticketId = UUID.fromString(json.getString("ticketId"));
        UUID playerId = UUID.fromString(json.getString("playerId"));
        String playerName = json.getString("playerName");
        
        // Parse numbers string back to array
        String[] numbersStrArray = json.getString("numbers").split(",");
        // Each entry is trimmed, so "4, 8, 15" also parses. An empty numbers string splits to one
        // empty entry, and parseInt then throws NumberFormatException.
        int[] numbers = new int[numbersStrArray.length];
        for (int i = 0; i < numbersStrArray.length; i++) {
            numbers[i] = Integer.parseInt(numbersStrArray[i].trim());
        }
        
        // All fields are read with getX, so any missing key throws JSONException.
        double ticketPrice = json.getDouble("ticketPrice");
        long purchaseTime = json.getLong("purchaseTime");
        int lotteryRound = json.getInt("lotteryRound");
        
        return new LotteryTicket(ticketId, playerId, playerName, numbers, ticketPrice, purchaseTime, lotteryRound);
    }
    
    @Override
    public String toString() {
        // Shows only the first 8 characters of the ticket id.
        return String.format("LotteryTicket{id=%s, player=%s, numbers=%s, round=%d}", 
                ticketId.toString().substring(0, 8), playerName, 
                getNumbersAsString(), lotteryRound);
    }
}
