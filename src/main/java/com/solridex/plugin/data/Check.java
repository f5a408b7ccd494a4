/*
 * Models a written check: an issuer, a fixed amount and memo, and cashing or cancellation state
 * that changes afterward. The first constructor gives a new check a random id and the current
 * time, and the second rebuilds a stored one; fromJSON parses the layout that toJSON writes and
 * passes it to that constructor. A check counts as valid only while it is neither cashed nor
 * cancelled, and its age, derived from createdTime, drives isExpired.
 */
package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a check (cheque) that can be written and cashed
 */
public class Check {
    private final UUID checkId;
    private final UUID issuerId;
    private final String issuerName;
    /**
     * Final, unlike the mutable cash and cancel state below, so a check's value cannot change once
     * written.
     */
    private final double amount;
    private final long createdTime;
    private final String memo;

    private boolean cashed;
    private UUID cashedById;
    private String cashedByName;
    private long cashedTime;
    private boolean cancelled;

    /**
     * Constructor for creating a new check
     */
    public Check(UUID issuerId, String issuerName, double amount, String memo) {
        this.checkId = UUID.randomUUID();
        this.issuerId = issuerId;
        this.issuerName = issuerName;
        this.amount = amount;
        this.memo = memo;
        this.createdTime = System.currentTimeMillis();
        this.cashed = false;
        this.cashedById = null;
        this.cashedByName = null;
        this.cashedTime = 0;
        this.cancelled = false;
    }

    /**
     * Constructor for loading from JSON
     */
    public Check(UUID checkId, UUID issuerId, String issuerName, double amount,
                 String memo, long createdTime, boolean cashed, UUID cashedById,
                 String cashedByName, long cashedTime, boolean cancelled) {
        this.checkId = checkId;
        this.issuerId = issuerId;
        this.issuerName = issuerName;
        this.amount = amount;
        this.memo = memo;
        this.createdTime = createdTime;
        this.cashed = cashed;
        this.cashedById = cashedById;
        this.cashedByName = cashedByName;
        this.cashedTime = cashedTime;
        this.cancelled = cancelled;
    }

    // Getters
    public UUID getCheckId() {
        return checkId;
    }

    public String getCheckCode() {
        // Short code taken from the first eight hex digits of the id and upper-cased; for example,
        // an id starting 3f2a9c1e gives 3F2A9C1E, and distinct ids can share a code.
        return checkId.toString().substring(0, 8).toUpperCase();
    }

    public UUID getIssuerId() {
        return issuerId;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public double getAmount() {
        return amount;
    }

    public String getMemo() {
        return memo;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isCashed() {
        return cashed;
    }

    public void setCashed(boolean cashed) {
        this.cashed = cashed;
    }

    public UUID getCashedById() {
        return cashedById;
    }

    public void setCashedById(UUID cashedById) {
        this.cashedById = cashedById;
    }

    public String getCashedByName() {
        return cashedByName;
    }

    public void setCashedByName(String cashedByName) {
        this.cashedByName = cashedByName;
    }

    public long getCashedTime() {
        return cashedTime;
    }

    public void setCashedTime(long cashedTime) {
        this.cashedTime = cashedTime;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // Status check methods

    /**
     * Check if this check is still valid (not cashed or cancelled)
     */
    public boolean isValid() {
        // Both flags must be false; setting either one makes the check invalid, and only the
        // setters clear them again.
        return !cashed && !cancelled;
    }

    /**
     * Cash this check
     */
    public void cash(UUID cashedById, String cashedByName) {
        // Records the casher and the current time and sets cashed, without consulting cancelled or
        // the current cashed state.
        this.cashed = true;
        this.cashedById = cashedById;
        this.cashedByName = cashedByName;
        this.cashedTime = System.currentTimeMillis();
    }

    /**
     * Cancel this check
     */
    public void cancel() {
        // Only sets the flag; the cashing fields are left as they were.
        this.cancelled = true;
    }

    // Age/expiration methods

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
        // Floors to whole hours: 3,599,999 ms is 0 hours and 3,600,000 ms is 1.
        return getAgeInMillis() / (1000 * 60 * 60);
    }

    /**
     * Get age in days
     */
    public long getAgeInDays() {
        return getAgeInHours() / 24;
    }

    /**
     * Check if check is expired based on the given expiration days
     */
    public boolean isExpired(long expirationDays) {
        // Compares floored days with strictly greater than: with expirationDays 7, a check aged 7
        // days and 23 hours is not expired, and it becomes expired once 8 whole days have passed.
        return getAgeInDays() > expirationDays;
    }

    // JSON serialization

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("checkId", checkId.toString());
        // Null issuerId, memo and cashing details are written as empty strings; fromJSON maps
        // empty cashedById and cashedByName back to null but keeps an empty memo as empty.
        json.put("issuerId", issuerId != null ? issuerId.toString() : "");
        json.put("issuerName", issuerName);
        json.put("amount", amount);
        json.put("memo", memo != null ? memo : "");
        json.put("createdTime", createdTime);
        json.put("cashed", cashed);
        json.put("cashedById", cashedById != null ? cashedById.toString() : "");
        json.put("cashedByName", cashedByName != null ? cashedByName : "");
        json.put("cashedTime", cashedTime);
        json.put("cancelled", cancelled);
        return json;
    }

    public static Check fromJSON(JSONObject json) {
        UUID checkId = UUID.fromString(json.getString("checkId"));
        String issuerIdStr = json.getString("issuerId");
        // The issuerId key must be present, but an empty value yields a null issuer.
        UUID issuerId = issuerIdStr.isEmpty() ? null : UUID.fromString(issuerIdStr);
        String issuerName = json.getString("issuerName");
        double amount = json.getDouble("amount");
        String memo = json.optString("memo", "");
        long createdTime = json.getLong("createdTime");
        boolean cashed = json.getBoolean("cashed");

        String cashedByIdStr = json.optString("cashedById", "");
        UUID cashedById = cashedByIdStr.isEmpty() ? null : UUID.fromString(cashedByIdStr);

        String cashedByName = json.optString("cashedByName", "");
        if (cashedByName.isEmpty()) cashedByName = null;

        long cashedTime = json.optLong("cashedTime", 0);
        // The cancelled flag defaults to false, so JSON written without that key loads as not
        // cancelled.
        boolean cancelled = json.optBoolean("cancelled", false);

        return new Check(checkId, issuerId, issuerName, amount, memo, createdTime,
                cashed, cashedById, cashedByName, cashedTime, cancelled);
    }

    @Override
    public String toString() {
        // The valid value is computed from isValid at call time, not stored.
        return String.format("Check{code=%s, issuer=%s, amount=%.2f, valid=%s}",
                getCheckCode(),
                issuerName,
                amount,
                isValid());
    }
}
