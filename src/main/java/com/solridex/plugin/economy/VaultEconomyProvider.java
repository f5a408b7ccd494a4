/*
 * Answers Vault's Economy calls by delegating to the shared EconomyManager, so any plugin using
 * Vault reads and changes the same balances as this plug-in's own commands. Withdrawals and
 * deposits validate the amount here and report through EconomyResponse. A success carries the
 * amount and the balance after the change; a failure carries zero, the unchanged balance and a
 * message.
 */
package com.solridex.plugin.economy;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy service backed by the EconomyManager. VaultHookLoader creates it by name and
 * registers it only when Vault is installed, so this class is never loaded without Vault's API.
 */
public class VaultEconomyProvider implements Economy {

    private final EconomyManager economyManager;

    public VaultEconomyProvider(EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "SolriDex";
    }

    @Override
    public String format(double amount) {
        return economyManager.formatBalance(amount);
    }

    @Override
    public String currencyNamePlural() {
        return economyManager.getCurrencyName();
    }

    /**
     * Singular and plural both give the same configured currency name.
     */
    @Override
    public String currencyNameSingular() {
        return economyManager.getCurrencyName();
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return economyManager.getAccount(player) != null;
    }

    /**
     * Returns false and leaves the account alone when one already exists; otherwise it creates the
     * account under the player's UUID and current name.
     */
    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        if (hasAccount(player)) {
            return false;
        }
        economyManager.createAccount(player.getUniqueId(), player.getName());
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return economyManager.getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return economyManager.hasBalance(player, amount);
    }

    /**
     * For example, with a balance of 30, withdrawing 50 fails with Insufficient funds and the
     * balance stays 30. Withdrawing 20 succeeds and reports a balance of 10 in the response.
     */
    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return failure(player, "Cannot withdraw negative funds");
        }
        if (!economyManager.hasBalance(player, amount)) {
            return failure(player, "Insufficient funds");
        }
        economyManager.removeBalance(player, amount);
        return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    /**
     * Deposits have no upper limit. Zero passes, because only amounts below zero are refused.
     */
    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return failure(player, "Cannot deposit negative funds");
        }
        economyManager.addBalance(player, amount);
        return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    private EconomyResponse failure(OfflinePlayer player, String message) {
        return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, message);
    }
}
