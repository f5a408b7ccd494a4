// Stand-in for the Vault plug-in (not rebuilt): it is only listed by name, as Vault is on a
// server; the economy itself is whatever plug-in registers the Economy service.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class VaultPlugin implements Plugin {

    private final Server server;

    VaultPlugin(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger("Vault");
    }

    @Override
    public File getDataFolder() {
        return new File("plugins", "Vault");
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
