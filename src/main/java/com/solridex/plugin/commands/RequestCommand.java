/*
 * Lets players ask each other for money through /request, with the subcommands create, accept,
 * deny and list, and holds pending requests in memory only. Requests are stored in a map keyed by
 * the UUID of the player being asked. Accept, deny and list each look up the caller's own list and
 * pick entries by requester UUID. Creating a request needs both players online and sends the
 * target clickable accept and decline buttons that run the matching subcommand with the
 * requester's name. Accepting moves the amount through the economy manager's transferBalance and
 * removes the request, while declining marks it cancelled and removes it.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.PaymentRequest;
import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.economy.EconomyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RequestCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    /**
     * The economy manager is fetched once in the constructor, so the plugin must already return it
     * when this command is built.
     */
    private final EconomyManager economyManager;
    /**
     * Keyed by the UUID of the player who is asked to pay, each list can hold requests from any
     * number of requesters and is created on the first request. Nothing is persisted, so every new
     * instance starts with an empty map.
     */
    private final Map<UUID, List<PaymentRequest>> pendingRequests;
    
    public RequestCommand(SolriDexPlugin plugin) {
        this.plugin = plugin;
        this.economyManager = plugin.getEconomyManager();
        this.pendingRequests = new HashMap<>();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern-matching instanceof binds player for the rest of the method.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        // A bare /request behaves the same as /request list.
        if (args.length == 0) {
            showPendingRequests(player);
            return true;
        }
        
        // The subcommand is matched case-insensitively, and the arguments after it are passed on
        // unchanged.
        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 3) {
                    player.sendMessage("§c✖ Use: /request create <player> <amount> [reason]");
                    return true;
                }
                String targetName = args[1];
                String amountStr = args[2];
                // Words after the amount are joined with single spaces, so "/request create Name 5
                // for lunch" gives the reason "for lunch".
                String reason = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "No reason specified";
                handleCreateRequest(player, targetName, amountStr, reason);
            }
            case "accept" -> {
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /request accept <player>");
                    return true;
                }
                handleAcceptRequest(player, args[1]);
            }
            case "deny" -> {
                if (args.length < 2) {
                    player.sendMessage("§c✖ Use: /request deny <player>");
                    return true;
                }
                handleDenyRequest(player, args[1]);
            }
            case "list" -> showPendingRequests(player);
            default -> {
                player.sendMessage("§c✖ Invalid subcommand!");
                player.sendMessage("§e⚡ Use: /request [create|accept|deny|list]");
            }
        }
        
        return true;
    }
    
    private void handleCreateRequest(Player requester, String targetName, String amountStr, String reason) {
        // Bukkit.getPlayer resolves only online players, so a request can only be made of someone
        // currently connected.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            requester.sendMessage("§c✖ Player not found or offline!");
            return;
        }
        
        if (target.getUniqueId().equals(requester.getUniqueId())) {
            requester.sendMessage("§c✖ You cannot request payment from yourself!");
            return;
        }
        
        // A non-numeric amount jumps straight to the catch at the end, so nothing is stored and
        // neither player gets the request messages.
        try {
            double amount = Double.parseDouble(amountStr);
            if (amount <= 0) {
                requester.sendMessage("§c✖ The value must be greater than zero!");
                return;
            }
            
            // Requests from the same requester are not merged: each create appends another entry,
            // and accept or deny later picks the first active one.
            PaymentRequest request = new PaymentRequest(requester.getUniqueId(), target.getUniqueId(), amount, reason);
            
            // Add to pending requests
            pendingRequests.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>()).add(request);
            
            // Notify the requester
            requester.sendMessage("§8§m                                           ");
            requester.sendMessage("§a§l✓ REQUEST SENT");
            requester.sendMessage("");
            requester.sendMessage("  §7To: §e" + target.getName());
            requester.sendMessage("  §7Amount: §a" + economyManager.formatBalance(amount));
            requester.sendMessage("  §7Reason: §f" + reason);
            requester.sendMessage("§8§m                                           ");
            
            // Notify the target
            target.sendMessage("§8§m                                           ");
            target.sendMessage("§e§l⚡ NEW PAYMENT REQUEST");
            target.sendMessage("");
            target.sendMessage("  §7From: §e" + requester.getName());
            target.sendMessage("  §7Amount: §a" + economyManager.formatBalance(amount));
            target.sendMessage("  §7Reason: §f" + reason);
            target.sendMessage("");
            
            // Create accept and decline buttons
            TextComponent acceptButton = new TextComponent("  §a§l[ACCEPT]");
            // Clicking runs "/request accept <requester name>" as the target, which reaches
            // handleAcceptRequest with that name.
            acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                "/request accept " + requester.getName()));
            acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                new ComponentBuilder("§aClick to accept").create()));
            
            TextComponent denyButton = new TextComponent(" §c§l[DECLINE]");
            denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                "/request deny " + requester.getName()));
            denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                new ComponentBuilder("§cClick to decline").create()));
            
            // Both components are sent as a single chat line through the Spigot API.
            target.spigot().sendMessage(acceptButton, denyButton);
            target.sendMessage("§8§m                                           ");
            
            // Action bar for the target
            target.sendActionBar("§e⚡ New request for " + requester.getName());
            
        } catch (NumberFormatException e) {
            requester.sendMessage("§c✖ Invalid value! Use numbers only.");
        }
    }
    
    private void handleAcceptRequest(Player player, String requesterName) {
        // The requester must still be online to be paid, because the name is resolved with
        // getPlayer before the list is searched.
        Player requester = Bukkit.getPlayer(requesterName);
        if (requester == null) {
            player.sendMessage("§c✖ Player not found or offline!");
            return;
        }
        
        List<PaymentRequest> requests = pendingRequests.get(player.getUniqueId());
        if (requests == null || requests.isEmpty()) {
            player.sendMessage("§c✖ You don't have any pending requests!");
            return;
        }
        
        // This takes the first entry from this requester whose isActive() is true, so with several
        // such requests the earliest added is handled first.
        PaymentRequest request = requests.stream()
            .filter(r -> r.getRequesterId().equals(requester.getUniqueId()) && r.isActive())
            .findFirst()
            .orElse(null);
            
        if (request == null) {
            player.sendMessage("§c✖ Request not found or expired!");
            return;
        }
        
        // Check if the player has sufficient balance
        PlayerAccount account = economyManager.getOrCreateAccount(player);
        // Only the request amount is checked here, against the account returned by
        // getOrCreateAccount.
        if (!account.hasBalance(request.getAmount())) {
            player.sendMessage("§c✖ You don't have enough balance!");
            player.sendMessage("§7Available balance: §e" + economyManager.formatBalance(account.getBalance()));
            return;
        }
        
        // Execute the transfer
        if (economyManager.transferBalance(player, requester, request.getAmount())) {
            // The request is flagged accepted and then dropped from the list, so later lookups no
            // longer see it.
            request.setAccepted(true);
            requests.remove(request);
            
            // Notify both players
            player.sendMessage("§8§m                                           ");
            player.sendMessage("§a§l✓ PAYMENT COMPLETED");
            player.sendMessage("");
            player.sendMessage("  §7To: §e" + requester.getName());
            player.sendMessage("  §7Amount: §a" + economyManager.formatBalance(request.getAmount()));
            player.sendMessage("§8§m                                           ");
            
            requester.sendMessage("§8§m                                           ");
            requester.sendMessage("§a§l✓ PAYMENT RECEIVED");
            requester.sendMessage("");
            requester.sendMessage("  §7From: §e" + player.getName());
            requester.sendMessage("  §7Amount: §a" + economyManager.formatBalance(request.getAmount()));
            requester.sendMessage("§8§m                                           ");
            
            // Action bars
            player.sendActionBar("§a✓ Paid " + economyManager.formatBalance(request.getAmount()) + " to " + requester.getName());
            requester.sendActionBar("§a✓ Received " + economyManager.formatBalance(request.getAmount()) + " from " + player.getName());
        }
    }
    
    private void handleDenyRequest(Player player, String requesterName) {
        Player requester = Bukkit.getPlayer(requesterName);
        if (requester == null) {
            player.sendMessage("§c✖ Player not found or offline!");
            return;
        }
        
        List<PaymentRequest> requests = pendingRequests.get(player.getUniqueId());
        if (requests == null || requests.isEmpty()) {
            player.sendMessage("§c✖ You don't have any pending requests!");
            return;
        }
        
        PaymentRequest request = requests.stream()
            .filter(r -> r.getRequesterId().equals(requester.getUniqueId()) && r.isActive())
            .findFirst()
            .orElse(null);
            
        if (request == null) {
            player.sendMessage("§c✖ Request not found or expired!");
            return;
        }
        
        // Declining never moves money; the request is marked cancelled and removed before either
        // player is told.
        request.setCancelled(true);
        requests.remove(request);
        
        player.sendMessage("§c✖ Request declined!");
        requester.sendMessage("§c✖ " + player.getName() + " declined your payment request.");
    }
    
    private void showPendingRequests(Player player) {
        List<PaymentRequest> requests = pendingRequests.get(player.getUniqueId());
        // An absent or empty list prints the same empty box, and the map entry itself is left in
        // place.
        if (requests == null || requests.isEmpty()) {
            player.sendMessage("§8§m                                           ");
            player.sendMessage("§e§l    📋 PAYMENT REQUESTS");
            player.sendMessage("");
            player.sendMessage("  §7You have no pending requests");
            player.sendMessage("§8§m                                           ");
            return;
        }
        
        // Remove expired requests
        requests.removeIf(PaymentRequest::isExpired);
        
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§e§l    📋 PAYMENT REQUESTS");
        player.sendMessage("");
        
        for (PaymentRequest request : requests) {
            // Entries that remain in the list but are not active are skipped rather than removed.
            if (request.isActive()) {
                // The requester is looked up by UUID, so requesters who have gone offline still
                // appear; getName may give null for a player whose name the server does not have.
                OfflinePlayer requester = Bukkit.getOfflinePlayer(request.getRequesterId());
                player.sendMessage("  §7From: §e" + requester.getName());
                player.sendMessage("  §7Amount: §a" + economyManager.formatBalance(request.getAmount()));
                player.sendMessage("  §7Reason: §f" + request.getReason());
                player.sendMessage("");
            }
        }
        
        player.sendMessage("  §e/request accept <player>");
        player.sendMessage("  §e/request deny <player>");
        player.sendMessage("§8§m                                           ");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Subcommands are offered unfiltered, whatever has been typed so far.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("create", "accept", "deny", "list"));
        } else if (args.length == 2 && 
                  (args[0].equalsIgnoreCase("create") || 
                   args[0].equalsIgnoreCase("accept") || 
                   args[0].equalsIgnoreCase("deny"))) {
            // For create, accept and deny, the second argument gets every online name, including
            // the sender's, with no prefix filtering.
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
        }
        
        return completions;
    }
}
