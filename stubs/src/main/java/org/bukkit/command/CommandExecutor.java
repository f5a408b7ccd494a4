// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
