/*
 * Holds one fine against a player, from issue through payment or pardon, and saves and loads it
 * with org.json. A new fine gets a random id and the current time, with both status flags false.
 * pay() and pardon() set a flag and stamp the time, and the setters can change single status
 * fields. isActive, isResolved and getStatusString all read the same two flags. toJSON writes
 * marker values for a missing issuer, reason or pardoner, and fromJSON maps the id markers back to
 * null, so a reloaded fine keeps its id and times.
 */
package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a fine issued to a player
 */
public class Fine {
    
    // Fine Information
    private final UUID fineId;
    private final UUID targetId;
    private final String targetName;
    private final UUID issuerId;
    private final String issuerName;
    private final double amount;
    private final String reason;
    private final long issuedTime;
    
    // Fine Status
    private boolean paid;
    private long paidTime;
    private boolean pardoned;
    private UUID pardonedById;
    private String pardonedByName;
    private long pardonedTime;
    
    /**
     * Constructor for creating a new fine
     */
    public Fine(UUID targetId, String targetName, UUID issuerId, String issuerName, 
                double amount, String reason) {
        // The random id is the only identity a new fine has; getFineCode and toJSON both derive
        // from it.
        this.fineId = UUID.randomUUID();
        this.targetId = targetId;
        this.targetName = targetName;
        this.issuerId = issuerId;
        this.issuerName = issuerName;
        this.amount = amount;
        this.reason = reason;
        // Captured once at creation; the three age methods all measure from this value.
        this.issuedTime = System.currentTimeMillis();
        
        // Default status
        this.paid = false;
        this.paidTime = 0;
        this.pardoned = false;
        this.pardonedById = null;
        this.pardonedByName = null;
        this.pardonedTime = 0;
    }
    
    /**
     * Constructor for loading existing fine from JSON
     */
    public Fine(UUID fineId, UUID targetId, String targetName, UUID issuerId, String issuerName, 
                double amount, String reason, long issuedTime, boolean paid, long paidTime,
                boolean pardoned, UUID pardonedById, String pardonedByName, long pardonedTime) {
        this.fineId = fineId;
        this.targetId = targetId;
        this.targetName = targetName;
        this.issuerId = issuerId;
        this.issuerName = issuerName;
        this.amount = amount;
        this.reason = reason;
        this.issuedTime = issuedTime;
        this.paid = paid;
        this.paidTime = paidTime;
        this.pardoned = pardoned;
        this.pardonedById = pardonedById;
        this.pardonedByName = pardonedByName;
        this.pardonedTime = pardonedTime;
    }
    
    // Getters
    public UUID getFineId() { return fineId; }
    /**
     * Takes the first 8 characters of the UUID text, which are its first hex group, and uppercases
     * them, e.g. "3f2a9c1e-…" gives "3F2A9C1E". It holds only 32 of the id's bits, so it is
     * shorter than the full id and is not guaranteed distinct.
     */
    public String getFineCode() { return fineId.toString().substring(0, 8).toUpperCase(); }
    public UUID getTargetId() { return targetId; }
    public String getTargetName() { return targetName; }
    public UUID getIssuerId() { return issuerId; }
    public String getIssuerName() { return issuerName; }
    public double getAmount() { return amount; }
    public String getReason() { return reason; }
    public long getIssuedTime() { return issuedTime; }
    public boolean isPaid() { return paid; }
    public void setPaid(boolean paid) { this.paid = paid; }
    public long getPaidTime() { return paidTime; }
    public void setPaidTime(long paidTime) { this.paidTime = paidTime; }
    public boolean isPardoned() { return pardoned; }
    public void setPardoned(boolean pardoned) { this.pardoned = pardoned; }
    public UUID getPardonedById() { return pardonedById; }
    public void setPardonedById(UUID pardonedById) { this.pardonedById = pardonedById; }
    public String getPardonedByName() { return pardonedByName; }
    public void setPardonedByName(String pardonedByName) { this.pardonedByName = pardonedByName; }
    public long getPardonedTime() { return pardonedTime; }
    public void setPardonedTime(long pardonedTime) { this.pardonedTime = pardonedTime; }
    
    /**
     * Check if fine is active (not paid and not pardoned)
     */
    public boolean isActive() {
        // Always the exact negation of isResolved, since both read the same two flags.
        return !this.paid && !this.pardoned;
    }
    
    /**
     * Check if fine is resolved (paid or pardoned)
     */
    public boolean isResolved() {
        return this.paid || this.pardoned;
    }
    
    /**
     * Mark fine as paid
     */
    public void pay() {
        // Does not check or clear pardoned, so a fine can end with both flags set; getStatusString
        // then reports "Paid".
        this.paid = true;
        this.paidTime = System.currentTimeMillis();
    }
    
    /**
     * Mark fine as pardoned
     */
    public void pardon(UUID pardonedById, String pardonedByName) {
        // A second call overwrites the earlier pardoner and time, and paid is left as it is.
        this.pardoned = true;
        this.pardonedById = pardonedById;
        this.pardonedByName = pardonedByName;
        this.pardonedTime = System.currentTimeMillis();
    }
    
    /**
     * Get fine age in milliseconds
     */
    public long getAgeInMillis() {
        // Negative if a loaded issuedTime lies after the current clock.
        return System.currentTimeMillis() - issuedTime;
    }
    
    /**
     * Get fine age in hours
     */
    public long getAgeInHours() {
        // The divisor is 3,600,000 and fits in an int; integer division truncates, so 5,400,000 ms
        // (1.5 h) gives 1.
        return getAgeInMillis() / (1000 * 60 * 60);
    }
    
    /**
     * Get fine age in days
     */
    public long getAgeInDays() {
        // Built on the already truncated hours, so 47 hours gives 1 day.
        return getAgeInHours() / 24;
    }
    
    /**
     * Get status as string
     */
    public String getStatusString() {
        // Paid is tested first, so a fine that is both paid and pardoned reads "Paid".
        if (this.paid) return "Paid";
        if (this.pardoned) return "Pardoned";
        return "Pending";
    }
    
    /**
     * Convert to JSON
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("fineId", fineId.toString());
        json.put("targetId", targetId.toString());
        json.put("targetName", targetName);
        // A null issuer is written as the text "CONSOLE", which fromJSON turns back into null.
        json.put("issuerId", issuerId != null ? issuerId.toString() : "CONSOLE");
        // A null issuer name is saved as "Console" and reloads as that string, not as null.
        json.put("issuerName", issuerName != null ? issuerName : "Console");
        json.put("amount", amount);
        // A null reason is saved and reloaded as an empty string.
        json.put("reason", reason != null ? reason : "");
        json.put("issuedTime", issuedTime);
        json.put("paid", paid);
        json.put("paidTime", paidTime);
        json.put("pardoned", pardoned);
        // Empty strings stand for unset pardon data; fromJSON maps them back to null.
        json.put("pardonedById", pardonedById != null ? pardonedById.toString() : "");
        json.put("pardonedByName", pardonedByName != null ? pardonedByName : "");
        json.put("pardonedTime", pardonedTime);
        return json;
    }
    
    /**
     * Create from JSON
     */
    public static Fine fromJSON(JSONObject json) {
        // fineId, targetId, targetName, amount, issuedTime and paid are read with getX, which
        // throws JSONException when the key is missing; the other fields fall back to defaults.
        UUID fineId = UUID.fromString(json.getString("fineId"));
        UUID targetId = UUID.fromString(json.getString("targetId"));
        String targetName = json.getString("targetName");
        
        String issuerIdStr = json.optString("issuerId", "CONSOLE");
        // A missing issuerId defaults to "CONSOLE" and so also yields a null issuer; any other
        // value must parse as a UUID.
        UUID issuerId = issuerIdStr.equals("CONSOLE") ? null : UUID.fromString(issuerIdStr);
        String issuerName = json.optString("issuerName", "Console");
        
        double amount = json.getDouble("amount");
        String reason = json.optString("reason", "");
        long issuedTime = json.getLong("issuedTime");
        boolean paid = json.getBoolean("paid");
        long paidTime = json.optLong("paidTime", 0);
        
        // Pardon fields fall back to defaults when absent
        boolean pardoned = json.optBoolean("pardoned", false);
        String pardonedByIdStr = json.optString("pardonedById", "");
        UUID pardonedById = pardonedByIdStr.isEmpty() ? null : UUID.fromString(pardonedByIdStr);
        String pardonedByName = json.optString("pardonedByName", "");
        // Restores null so a loaded fine matches a fine that was never pardoned.
        if (pardonedByName.isEmpty()) pardonedByName = null;
        long pardonedTime = json.optLong("pardonedTime", 0);
        
        return new Fine(fineId, targetId, targetName, issuerId, issuerName, amount, reason, 
                       issuedTime, paid, paidTime, pardoned, pardonedById, pardonedByName, pardonedTime);
    }
    
    @Override
    public String toString() {
        // %.2f prints the amount with two decimals, e.g. 12.5 becomes 12.50.
        return String.format("Fine{code=%s, target=%s, amount=%.2f, status=%s, reason=%s}", 
                           getFineCode(), targetName, amount, getStatusString(), reason);
    }
}
