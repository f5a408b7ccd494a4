// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

/** A command that plugin.yml declares, run by the executor that the plug-in sets. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name, String usage, List<String> aliases) {
        super(name, usage, aliases);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** The stand-in's console has no tab completion, so the completer is not kept. */
    public void setTabCompleter(TabCompleter tabCompleter) {
    }

    /** Runs the executor; a false answer sends the usage text, as a server does. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return handled;
    }
}
