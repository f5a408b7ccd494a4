// Stand-in for Vault's API, which is not served: only the members the plug-in implements.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy service that one plug-in registers and others use through the ServicesManager. */
public interface Economy {

    boolean isEnabled();

    String getName();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    boolean hasAccount(OfflinePlayer player);

    boolean createPlayerAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
