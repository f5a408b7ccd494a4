package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a financial transaction between players or system operations
 */
public class Transaction {
    
    private final UUID transactionId;
    private final UUID fromPlayer; // null for system operations
    private final UUID toPlayer;   // null for system operations
    private final double amount;
    private final TransactionType type;
    private final long timestamp;
    private final String reason;
    
    /**
     * Transaction types
     */
    public enum TransactionType {
        TRANSFER,    // Player to player transfer
        ADMIN_ADD,   // Admin adds money to player
        ADMIN_REMOVE,// Admin removes money from player
        ADMIN_SET,   // Admin sets player balance
        INTEREST,    // Interest payment
        FEE          // Transaction fee
    }
    
    /**
     * Create a new transaction
     * @param fromPlayer Source player UUID (null for system)
     * @param toPlayer Destination player UUID (null for system)
     * @param amount Transaction amount
     * @param type Type of transaction
     * @param reason Reason for transaction
     */
    public Transaction(UUID fromPlayer, UUID toPlayer, double amount, TransactionType type, String reason) {
        this(UUID.randomUUID(), fromPlayer, toPlayer, amount, type, System.currentTimeMillis(), reason);
    }
    
    private Transaction(UUID transactionId, UUID fromPlayer, UUID toPlayer, double amount, TransactionType type,
                        long timestamp, String reason) {
        this.transactionId = transactionId;
        this.fromPlayer = fromPlayer;
        this.toPlayer = toPlayer;
        this.amount = amount;
        this.type = type;
        this.timestamp = timestamp;
        this.reason = reason;
    }
    
    // Getters
    public UUID getTransactionId() { return transactionId; }
    public UUID getFromPlayer() { return fromPlayer; }
    public UUID getToPlayer() { return toPlayer; }
    public double getAmount() { return amount; }
    public TransactionType getType() { return type; }
    public long getTimestamp() { return timestamp; }
    public String getReason() { return reason; }
    
    /**
     * Convert to JSON object for storage
     * @return JSONObject representation
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("transactionId", transactionId.toString());
        // A null party is saved as the "SYSTEM" sentinel, and fromJSON turns it back into null.
        json.put("fromPlayer", fromPlayer != null ? fromPlayer.toString() : "SYSTEM");
        json.put("toPlayer", toPlayer != null ? toPlayer.toString() : "SYSTEM");
        json.put("amount", amount);
        // The enum constant's name is stored, so renaming a constant makes valueOf throw
        // IllegalArgumentException when older records load.
        json.put("type", type.name());
        json.put("timestamp", timestamp);
        json.put("reason", reason != null ? reason : "");
        return json;
    }
    
    /**
     * Create Transaction from JSON object
     * @param json JSONObject containing transaction data
     * @return Transaction instance
     */
    public static Transaction fromJSON(JSONObject json) {
        // transactionId, fromPlayer, toPlayer, amount, type and timestamp are required, and a missing
        // key throws JSONException. Any value other than "SYSTEM" must parse as a UUID.
        UUID fromPlayer = json.getString("fromPlayer").equals("SYSTEM") ? null : 
                         UUID.fromString(json.getString("fromPlayer"));
        UUID toPlayer = json.getString("toPlayer").equals("SYSTEM") ? null : 
                       UUID.fromString(json.getString("toPlayer"));
        double amount = json.getDouble("amount");
        TransactionType type = TransactionType.valueOf(json.getString("type"));
        String reason = json.optString("reason", "");
        
        // The saved transactionId and timestamp are kept, so /history keeps its order and times.
        return new Transaction(UUID.fromString(json.getString("transactionId")), fromPlayer, toPlayer, amount,
                type, json.getLong("timestamp"), reason);
    }
}
