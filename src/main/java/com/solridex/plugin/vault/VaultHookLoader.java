package com.solridex.plugin.vault;

import com.solridex.plugin.economy.EconomyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Loader for Vault integration - uses reflection to avoid a hard dependency
 * This class handles detection and integration with Vault when available
 */
public class VaultHookLoader {

    private final Plugin plugin;
    private final Logger logger;
    private final EconomyManager economyManager;
    private Object vaultProvider;
    private boolean vaultEnabled;

    public VaultHookLoader(Plugin plugin, EconomyManager economyManager, Logger logger) {
        this.plugin = plugin;
        this.economyManager = economyManager;
        this.logger = logger;
        this.vaultEnabled = false;
    }

    /**
     * Attempts to load Vault integration
     * Relies on reflection to avoid ClassNotFoundException when Vault is not present
     */
    public void load() {
        // Check if Vault plugin is present
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            // Returning here leaves vaultEnabled false and vaultProvider null, so unload() does
            // nothing.
            logger.info("§e[New Economy] Vault not installed - standalone economy is running!");
            return;
        }

        // Vault is present, try to load the provider
        try {
            // Load classes dynamically
            vaultProvider = loadVaultProvider();

            if (vaultProvider != null) {
                // Register with Vault using reflection
                registerVaultProvider();
                // Set only after registration succeeds, so unload() only unregisters a provider
                // that was actually registered.
                vaultEnabled = true;
                logger.info("§a[New Economy] Vault detected and integrated!");
            }
        } catch (Exception e) {
            // A failure after loadVaultProvider leaves vaultProvider set but vaultEnabled false,
            // so it is never unregistered.
            logger.warning("§e[New Economy] Error integrating with Vault: " + e.getMessage());
            vaultEnabled = false;
        }
    }

    /**
     * Loads the Vault economy provider using reflection
     */
    private Object loadVaultProvider() throws ClassNotFoundException, NoSuchMethodException, 
            InvocationTargetException, InstantiationException, IllegalAccessException {
        
        // Try to load the Vault provider class
        Class<?> vaultEconomyProviderClass = Class.forName("com.solridex.plugin.economy.VaultEconomyProvider");
        // The provider class must declare a constructor taking exactly one EconomyManager;
        // otherwise NoSuchMethodException ends up in load()'s catch.
        Constructor<?> constructor = vaultEconomyProviderClass.getDeclaredConstructor(EconomyManager.class);
        return constructor.newInstance(economyManager);
    }

    /**
     * Registers the Vault economy provider with Bukkit's service manager
     */
    @SuppressWarnings("unchecked")
    private void registerVaultProvider() throws ClassNotFoundException {
        // Get Vault Economy interface class
        try {
            // Resolved by name at runtime so this class can load without Vault's API on the
            // classpath.
            Class<?> economyInterface = Class.forName("net.milkbowl.vault.economy.Economy");
            
            // Register the provider
            plugin.getServer().getServicesManager().register(
                    (Class<Object>) economyInterface,
                    vaultProvider,
                    plugin,
                    ServicePriority.Highest
            );
        } catch (ClassNotFoundException e) {
            logger.warning("Vault Economy class not found at runtime");
            // Rethrown so load() skips setting vaultEnabled and logs the failure.
            throw e;
        }
    }

    /**
     * Unregisters the Vault provider
     */
    public void unload() {
        if (vaultEnabled && vaultProvider != null) {
            try {
                // Unregistering needs the same service interface and provider instance used when
                // registering.
                Class<?> economyInterface = Class.forName("net.milkbowl.vault.economy.Economy");
                plugin.getServer().getServicesManager().unregister(economyInterface, vaultProvider);
            } catch (Exception e) {
                logger.warning("Error unregistering Vault: " + e.getMessage());
            }
        }
    }

    /**
     * Checks if Vault integration is active
     * @return true if Vault is loaded and integrated
     */
    public boolean isVaultEnabled() {
        return vaultEnabled;
    }

    /**
     * Gets the Vault provider instance
     * @return the provider object or null if not loaded
     */
    public Object getVaultProvider() {
        return vaultProvider;
    }
}
