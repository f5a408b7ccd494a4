/*
 * Starts linking a player's Minecraft account to Discord by giving them a code to enter on
 * Discord. The checks run in order: the sender must be a player, the Discord integration must be
 * enabled, and the player must not already be linked. Only after all three pass does the account
 * linker create a code for the player's UUID, which is printed together with the Discord command
 * that takes it.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LinkDiscordCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    
    public LinkDiscordCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c§l✗ §cOnly players can use this command!");
            return true;
        }
        
        // Checked before the link lookup, so no linker call is made while the integration is off.
        if (!plugin.getDiscordIntegration().isEnabled()) {
            sender.sendMessage("§c§l✗ §cDiscord integration is not enabled!");
            return true;
        }
        
        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        
        // An already-linked player gets a notice and no new code, so this command never hands out
        // a code to a UUID the linker reports as linked.
        if (plugin.getDiscordAccountLinker().isLinked(uuid)) {
            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            sender.sendMessage("  §e§l⚠ §6§lACCOUNT ALREADY LINKED");
            sender.sendMessage("");
            sender.sendMessage("  §f✓ Your account is already linked to Discord!");
            sender.sendMessage("  §f✓ You can use economy commands directly from Discord.");
            sender.sendMessage("");
            sender.sendMessage("§8§m                                                                  ");
            sender.sendMessage("");
            return true;
        }
        
        // Creating the code, and any storage or expiry of it, belong to the linker; this class
        // only shows the returned string.
        String code = plugin.getDiscordAccountLinker().generateLinkCode(uuid);
        
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        player.sendMessage("  §a§l✓ §2§lDISCORD LINKING CODE");
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        player.sendMessage("  §f✓ Your linking code:");
        player.sendMessage("  §f✓ §e§l" + code);
        player.sendMessage("");
        player.sendMessage("  §f✓ On Discord, use the command:");
        player.sendMessage("  §f✓ §e§l/vincular codigo:" + code);
        player.sendMessage("");
        // The five-minute figure is fixed text here and is not read from the linker.
        player.sendMessage("  §c§l⚠ §cThis code expires in 5 minutes!");
        player.sendMessage("");
        player.sendMessage("§8§m                                                                  ");
        player.sendMessage("");
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Empty list, so no argument suggestions appear.
        return new ArrayList<>();
    }
}
