/*
 * A cancellable Bukkit event describing a transfer of an amount from one offline player to
 * another. Handlers see the sender, receiver, amount and kind, and may set the cancelled flag,
 * which starts false.
 */
package com.solridex.plugin.events;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before money moves between two players; a listener that cancels it stops the transfer.
 */
public class EconomyTransactionEvent extends Event implements Cancellable {

    /**
     * Bukkit looks up handlers through the static getHandlerList, so this single list is shared by
     * every instance and returned by both accessor methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Kinds of transaction the event is fired for
     */
    public enum TransactionType {
        /**
         * This is the enum's single value, so any check of getType on this event can only see this
         * one.
         */
        PLAYER_TRANSFER
    }

    private final OfflinePlayer from;
    private final OfflinePlayer to;
    private final double amount;
    private final TransactionType type;
    private boolean cancelled;

    public EconomyTransactionEvent(OfflinePlayer from, OfflinePlayer to, double amount, TransactionType type) {
        this.from = from;
        this.to = to;
        this.amount = amount;
        this.type = type;
    }

    public OfflinePlayer getFrom() { return from; }
    public OfflinePlayer getTo() { return to; }
    public double getAmount() { return amount; }
    public TransactionType getType() { return type; }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
