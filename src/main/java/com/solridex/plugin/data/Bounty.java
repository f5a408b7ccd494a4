/*
 * Holds one bounty: who placed it on which target, its amount and optional reason, plus claim
 * details filled in later. A new bounty gets a random id and the current time, while the second
 * constructor rebuilds every field from stored values. fromJSON parses a JSONObject and feeds that
 * constructor, mirroring the layout toJSON writes. The claimed flag, claimer id, claimer name and
 * claimed time change together through claim, or one by one through the setters, and isActive is
 * simply the inverse of claimed.
 */
package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a bounty placed on a player's head
 */
public class Bounty {
    private final UUID bountyId;
    private final UUID placerId;
    private final String placerName;
    private final UUID targetId;
    private final String targetName;
    /**
     * Not final because addAmount and setAmount change it after creation; for example, a bounty of
     * 100 holds 150 after addAmount(50).
     */
    private double amount;
    private final long createdTime;

    private boolean claimed;
    private UUID claimerId;
    private String claimerName;
    private long claimedTime;

    private String reason; // Optional reason for the bounty

    /**
     * Constructor for creating a new bounty
     */
    public Bounty(UUID placerId, String placerName, UUID targetId, String targetName,
                  double amount, String reason) {
        this.bountyId = UUID.randomUUID();
        this.placerId = placerId;
        this.placerName = placerName;
        this.targetId = targetId;
        this.targetName = targetName;
        this.amount = amount;
        this.reason = reason;
        this.createdTime = System.currentTimeMillis();
        this.claimed = false;
        this.claimerId = null;
        this.claimerName = null;
        // A zero claimedTime stands for never claimed, the same default fromJSON uses when the key
        // is absent.
        this.claimedTime = 0;
    }

    /**
     * Constructor for loading from JSON
     */
    public Bounty(UUID bountyId, UUID placerId, String placerName, UUID targetId,
                  String targetName, double amount, String reason, long createdTime,
                  boolean claimed, UUID claimerId, String claimerName, long claimedTime) {
        this.bountyId = bountyId;
        this.placerId = placerId;
        this.placerName = placerName;
        this.targetId = targetId;
        this.targetName = targetName;
        this.amount = amount;
        this.reason = reason;
        this.createdTime = createdTime;
        this.claimed = claimed;
        this.claimerId = claimerId;
        this.claimerName = claimerName;
        this.claimedTime = claimedTime;
    }

    // Getters
    public UUID getBountyId() {
        return bountyId;
    }

    public UUID getPlacerId() {
        return placerId;
    }

    public String getPlacerName() {
        return placerName;
    }

    public UUID getTargetId() {
        return targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Adds onto the current amount without any bound or sign check, so a negative argument lowers
     * it.
     */
    public void addAmount(double additionalAmount) {
        this.amount += additionalAmount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public UUID getClaimerId() {
        return claimerId;
    }

    public void setClaimerId(UUID claimerId) {
        this.claimerId = claimerId;
    }

    public String getClaimerName() {
        return claimerName;
    }

    public void setClaimerName(String claimerName) {
        this.claimerName = claimerName;
    }

    public long getClaimedTime() {
        return claimedTime;
    }

    public void setClaimedTime(long claimedTime) {
        this.claimedTime = claimedTime;
    }

    // Logic methods

    /**
     * Check if the bounty is still active
     */
    public boolean isActive() {
        return !claimed;
    }

    /**
     * Claim this bounty
     */
    public void claim(UUID claimerId, String claimerName) {
        // Sets all four claim fields at once and stamps the current time, without looking at
        // whether the bounty was already claimed.
        this.claimed = true;
        this.claimerId = claimerId;
        this.claimerName = claimerName;
        this.claimedTime = System.currentTimeMillis();
    }

    /**
     * Get age in milliseconds
     */
    public long getAgeInMillis() {
        return System.currentTimeMillis() - createdTime;
    }

    /**
     * Get age in hours
     */
    public long getAgeInHours() {
        // Integer division floors the age: a bounty 90 minutes old is 5,400,000 ms, which gives 1
        // hour.
        return getAgeInMillis() / (1000 * 60 * 60);
    }

    /**
     * Get age in days
     */
    public long getAgeInDays() {
        // Built on the floored hour count, so 47 hours reads as 1 day.
        return getAgeInHours() / 24;
    }

    // JSON serialization

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("bountyId", bountyId.toString());
        // Null ids and text are written as empty strings so fromJSON can tell them apart; bountyId
        // and targetId are written directly.
        json.put("placerId", placerId != null ? placerId.toString() : "");
        json.put("placerName", placerName);
        json.put("targetId", targetId.toString());
        json.put("targetName", targetName);
        json.put("amount", amount);
        json.put("reason", reason != null ? reason : "");
        json.put("createdTime", createdTime);
        json.put("claimed", claimed);
        json.put("claimerId", claimerId != null ? claimerId.toString() : "");
        json.put("claimerName", claimerName != null ? claimerName : "");
        json.put("claimedTime", claimedTime);
        return json;
    }

    public static Bounty fromJSON(JSONObject json) {
        UUID bountyId = UUID.fromString(json.getString("bountyId"));
        String placerIdStr = json.getString("placerId");
        // An empty placerId string becomes a null placer, matching how toJSON writes a null
        // placer.
        UUID placerId = placerIdStr.isEmpty() ? null : UUID.fromString(placerIdStr);
        String placerName = json.getString("placerName");
        UUID targetId = UUID.fromString(json.getString("targetId"));
        String targetName = json.getString("targetName");
        double amount = json.getDouble("amount");
        // The reason, claimerId, claimerName and claimedTime fields are read with defaults, so
        // JSON lacking them still loads; an empty reason stays an empty string, unlike claimerName
        // below, which is turned back into null.
        String reason = json.optString("reason", "");
        long createdTime = json.getLong("createdTime");
        // The claimed flag is read with getBoolean, so it must be present, whereas the claim
        // details after it are optional.
        boolean claimed = json.getBoolean("claimed");

        String claimerIdStr = json.optString("claimerId", "");
        UUID claimerId = claimerIdStr.isEmpty() ? null : UUID.fromString(claimerIdStr);

        String claimerName = json.optString("claimerName", "");
        if (claimerName.isEmpty()) claimerName = null;

        long claimedTime = json.optLong("claimedTime", 0);

        return new Bounty(bountyId, placerId, placerName, targetId, targetName,
                amount, reason, createdTime, claimed, claimerId, claimerName, claimedTime);
    }

    @Override
    public String toString() {
        // Shows only the first eight characters of the bounty id, the part before the first hyphen
        // of the standard UUID text.
        return String.format("Bounty{id=%s, target=%s, amount=%.2f, claimed=%s}",
                bountyId.toString().substring(0, 8),
                targetName,
                amount,
                claimed);
    }
}
