package com.solridex.plugin.data;

import java.util.UUID;

/**
 * A request from one player asking another to pay an amount
 */
public class PaymentRequest {

    /**
     * A request stops being active this long after it was made (5 minutes).
     */
    private static final long EXPIRATION_MILLIS = 5 * 60 * 1000;

    private final UUID requesterId;
    private final UUID targetId;
    private final double amount;
    private final String reason;
    private final long createdTime;
    private boolean accepted;
    private boolean cancelled;

    public PaymentRequest(UUID requesterId, UUID targetId, double amount, String reason) {
        this.requesterId = requesterId;
        this.targetId = targetId;
        this.amount = amount;
        this.reason = reason;
        this.createdTime = System.currentTimeMillis();
        this.accepted = false;
        this.cancelled = false;
    }

    // Getters
    public UUID getRequesterId() { return requesterId; }
    public double getAmount() { return amount; }
    public String getReason() { return reason; }

    public void setAccepted(boolean accepted) { this.accepted = accepted; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public boolean isExpired() {
        return System.currentTimeMillis() - createdTime > EXPIRATION_MILLIS;
    }

    /**
     * Active while neither accepted, cancelled nor expired
     */
    public boolean isActive() {
        return !accepted && !cancelled && !isExpired();
    }
}
