/*
 * Handles the /coinflip command for players. With no arguments it lists open bets. Otherwise the
 * first argument selects create, join, cancel, list, stats, history, help or admin, and any
 * unrecognised word is treated as a game code or creator name to join. All betting, matching and
 * bookkeeping go to the coinflip manager. This class parses arguments, validates amounts and
 * sides, and formats chat output through the economy manager's balance formatter. Tab completion
 * follows the same argument positions and pulls live game codes and creator names from the
 * manager's active games.
 */
package com.solridex.plugin.commands;

import com.solridex.plugin.SolriDexPlugin;
import com.solridex.plugin.data.CoinflipGame;
import com.solridex.plugin.economy.CoinflipManager;
import com.solridex.plugin.economy.EconomyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command for managing Coinflip (coinflip betting)
 * Based on bet + acceptance system
 */
public class CoinflipCommand implements CommandExecutor, TabCompleter {
    
    private final SolriDexPlugin plugin;
    private final CoinflipManager coinflipManager;
    private final EconomyManager economyManager;
    
    public CoinflipCommand(SolriDexPlugin plugin, CoinflipManager coinflipManager) {
        this.plugin = plugin;
        this.coinflipManager = coinflipManager;
        // The economy manager is fetched from the plugin once, here, and is then used only for
        // formatting balances in messages.
        this.economyManager = plugin.getEconomyManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below needs a Player for identity and replies, so console and other senders
        // are turned away.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // A bare /coinflip behaves the same as the list subcommand.
        if (args.length == 0) {
            showActiveGames(player);
            return true;
        }
        
        // Lower-casing makes subcommands case-insensitive, while the default branch passes the
        // untouched args[0] so a game code keeps its case.
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "create" -> {
                // create needs at least an amount, and the side in args[2] is optional.
                if (args.length < 2) {
                    player.sendMessage("§c§l[Coinflip] §cUsage: /coinflip create <amount> [heads|tails]");
                    return true;
                }
                handleCreateGame(player, args);
            }
            // join and accept are aliases, and both take the code or creator name from args[1].
            case "join", "accept" -> {
                if (args.length < 2) {
                    player.sendMessage("§c§l[Coinflip] §cUsage: /coinflip join <code>");
                    return true;
                }
                handleJoinGame(player, args[1]);
            }
            case "cancel" -> {
                handleCancelGame(player);
            }
            case "list" -> {
                showActiveGames(player);
            }
            case "stats" -> {
                showStats(player);
            }
            case "history" -> {
                showHistory(player);
            }
            case "help" -> {
                showHelp(player);
            }
            // The admin permission is checked here, before dispatch, so handleAdminCommand never
            // repeats the check.
            case "admin" -> {
                if (!player.hasPermission("solridex.admin")) {
                    player.sendMessage("§c§l[Coinflip] §cYou don't have permission!");
                    return true;
                }
                handleAdminCommand(player, args);
            }
            // A word matching no subcommand becomes a join target, so /coinflip ABC123 joins that
            // game. The lookup falls back to a creator name inside handleJoinGame.
            default -> {
                // Try to join by game code
                handleJoinGame(player, args[0]);
            }
        }
        
        // Returning true in every path stops Bukkit from printing the registered usage text, since
        // each branch sends its own usage message.
        return true;
    }
    
    /**
     * Handles game creation
     */
    private void handleCreateGame(Player player, String[] args) {
        double amount;
        try {
            // Non-numeric text stops here. No minimum or maximum bet is checked in this method.
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Coinflip] §cInvalid value! Use numbers only.");
            return;
        }
        
        // Zero and negative amounts are rejected before the manager is called.
        if (amount <= 0) {
            player.sendMessage("§c§l[Coinflip] §cThe value must be greater than zero!");
            return;
        }
        
        // Escolher lado (opcional)
        CoinflipGame.CoinSide choice = CoinflipGame.CoinSide.HEADS;
        // Without a third argument the bet is on heads. The short forms c and k are accepted
        // beside the English words, and any other word aborts creation instead of falling back to
        // heads.
        if (args.length >= 3) {
            String choiceStr = args[2].toLowerCase();
            if (choiceStr.equals("tails") || choiceStr.equals("c")) {
                choice = CoinflipGame.CoinSide.TAILS;
            } else if (choiceStr.equals("heads") || choiceStr.equals("k")) {
                choice = CoinflipGame.CoinSide.HEADS;
            } else {
                player.sendMessage("§c§l[Coinflip] §cInvalid choice! Use 'heads' or 'tails'.");
                return;
            }
        }
        
        // No confirmation is sent from this method, so any reply on success comes from the
        // manager.
        coinflipManager.createGame(player, amount, choice);
    }
    
    /**
     * Handles joining a game
     */
    private void handleJoinGame(Player player, String gameCode) {
        // Try by code first
        CoinflipGame game = coinflipManager.findGameByCode(gameCode);
        
        // If not found by code, try by creator name
        if (game == null) {
            // When the code lookup fails, active games are scanned for a case-insensitive
            // creator-name match. The first match wins, so a creator with several games is joined
            // on whichever is listed first.
            for (CoinflipGame g : coinflipManager.getActiveGames()) {
                if (g.getCreatorName().equalsIgnoreCase(gameCode)) {
                    game = g;
                    break;
                }
            }
        }
        
        if (game == null) {
            // The message echoes exactly what the player typed, whether it was meant as a code or
            // as a name.
            player.sendMessage("§c§l[Coinflip] §cGame not found! Code: §e" + gameCode);
            return;
        }
        
        // No eligibility checks are made here, and the found game goes straight to the manager.
        coinflipManager.joinGame(player, game);
    }
    
    /**
     * Handles game cancellation
     */
    private void handleCancelGame(Player player) {
        // No code is taken, because cancellation is keyed on the player alone and the manager
        // picks which game that means.
        coinflipManager.cancelGame(player);
    }
    
    /**
     * Shows active games
     */
    private void showActiveGames(Player player) {
        List<CoinflipGame> games = coinflipManager.getActiveGames();
        
        player.sendMessage("");
        player.sendMessage("§8§m                                                    ");
        player.sendMessage("§6§l           🪙 COINFLIP - BETS");
        player.sendMessage("");
        player.sendMessage("§8§m                                                    ");
        player.sendMessage("");
        
        if (!games.isEmpty()) {
            player.sendMessage("  §7Available games: §e" + games.size());
            // The pool total comes from the manager rather than being summed from the list shown.
            player.sendMessage("  §7Total pool: §a" + economyManager.formatBalance(coinflipManager.getTotalActivePool()));
            player.sendMessage("");
            
            int count = 0;
            for (CoinflipGame game : games) {
                // The limit is checked before printing, so at most ten games appear. With 13
                // games, ten lines print, and the eleventh pass prints "... and 3 more games" and
                // stops.
                if (count >= 10) {
                    player.sendMessage("  §7... and " + (games.size() - 10) + " more games");
                    break;
                }
                
                // Any side other than HEADS gets the tails icon.
                String choiceIcon = game.getCreatorChoice() == CoinflipGame.CoinSide.HEADS ? "§e👑" : "§b🌙";
                player.sendMessage("  " + choiceIcon + " §f" + game.getCreatorName() + 
                    " §7- §a" + economyManager.formatBalance(game.getBetAmount()) + 
                    " §7[§e" + game.getGameCode() + "§7]");
                count++;
            }
        } else {
            player.sendMessage("  §7No game available at the moment.");
            player.sendMessage("");
            player.sendMessage("  §eCreate a game: /coinflip create <amount>");
        }
        
        player.sendMessage("");
        player.sendMessage("  §e/coinflip create <amount> §7- Create game");
        player.sendMessage("  §e/coinflip join <code> §7- Join game");
        player.sendMessage("§8§m                                                    ");
    }
    
    /**
     * Shows player statistics
     */
    private void showStats(Player player) {
        CoinflipManager.CoinflipStats stats = coinflipManager.getPlayerStats(player.getUniqueId());
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l       📊 YOUR STATISTICS");
        player.sendMessage("");
        
        // Zero games played is handled separately, so a new player sees no win rate, profit or
        // streak lines.
        if (stats.getGamesPlayed() == 0) {
            player.sendMessage("  §7You haven't played coinflip yet.");
            player.sendMessage("");
            player.sendMessage("  §eCreate or join a game to get started!");
        } else {
            player.sendMessage("  §7Total games: §f" + stats.getGamesPlayed());
            // The win rate is printed to one decimal with a literal percent sign, so a value of
            // 66.666 shows as 66.7%.
            player.sendMessage("  §7Wins: §a" + stats.getWins() + " §7(" + String.format("%.1f", stats.getWinRate()) + "%)");
            player.sendMessage("  §7Losses: §c" + stats.getLosses());
            player.sendMessage("");
            
            double netProfit = stats.getNetProfit();
            // A net result of exactly zero counts as profit and gets a plus sign.
            if (netProfit >= 0) {
                player.sendMessage("  §7Total profit: §a+" + economyManager.formatBalance(netProfit));
            } else {
                player.sendMessage("  §7Total loss: §c" + economyManager.formatBalance(netProfit));
            }
            
            player.sendMessage("");
            player.sendMessage("  §7Longest winning streak: §a" + stats.getBestWinStreak());
            player.sendMessage("  §7Longest losing streak: §c" + stats.getWorstLossStreak());
            
            // A current win streak takes precedence. If neither streak is positive, no
            // current-streak line is printed.
            if (stats.getCurrentWinStreak() > 0) {
                player.sendMessage("  §7Current streak: §a" + stats.getCurrentWinStreak() + " wins");
            } else if (stats.getCurrentLossStreak() > 0) {
                player.sendMessage("  §7Current streak: §c" + stats.getCurrentLossStreak() + " losses");
            }
        }
        
        player.sendMessage("§8§m                                           ");
    }
    
    /**
     * Shows player game history
     */
    private void showHistory(Player player) {
        List<CoinflipGame> history = coinflipManager.getPlayerGameHistory(player.getUniqueId());
        
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l       📜 YOUR HISTORY");
        player.sendMessage("");
        
        if (history.isEmpty()) {
            player.sendMessage("  §7You haven't played coinflip yet.");
        } else {
            int count = 0;
            // The loop walks backwards from the end of the list, so the last ten entries show with
            // the last one first. count caps the loop at ten, separately from i.
            for (int i = history.size() - 1; i >= 0 && count < 10; i--, count++) {
                CoinflipGame game = history.get(i);
                
                String resultIcon;
                String opponent;
                String resultText;
                // Any game the player did not win is shown as a loss, and the opponent is taken
                // from the other side of the result.
                if (game.isWinner(player.getUniqueId())) {
                    resultIcon = "§a✓";
                    opponent = game.getLoserName();
                    // Both wins and losses display the bet amount itself as the change.
                    resultText = "§a+" + economyManager.formatBalance(game.getBetAmount());
                } else {
                    resultIcon = "§c✗";
                    opponent = game.getWinnerName();
                    resultText = "§c-" + economyManager.formatBalance(game.getBetAmount());
                }
                
                String coinResult = game.getResult() == CoinflipGame.CoinSide.HEADS ? "§e👑" : "§b🌙";
                
                player.sendMessage("  " + resultIcon + " vs §f" + opponent + " " + coinResult + " " + resultText);
            }
            
            // With 15 entries, ten lines print and this adds "... and 5 more games".
            if (history.size() > 10) {
                player.sendMessage("  §7... and " + (history.size() - 10) + " more games");
            }
        }
        
        player.sendMessage("§8§m                                           ");
    }
    
    /**
     * Shows help
     */
    private void showHelp(Player player) {
        player.sendMessage("");
        player.sendMessage("§8§m                                           ");
        player.sendMessage("§6§l        🪙 COINFLIP COMMANDS");
        player.sendMessage("");
        player.sendMessage("  §e/coinflip §7- View available games");
        player.sendMessage("");
        player.sendMessage("  §e/coinflip create <amount> [heads|tails]");
        player.sendMessage("    §8→ §7Create a new betting game");
        player.sendMessage("");
        player.sendMessage("  §e/coinflip join <code>");
        player.sendMessage("    §8→ §7Join an existing game");
        player.sendMessage("");
        player.sendMessage("  §e/coinflip cancel");
        player.sendMessage("    §8→ §7Cancel your active game");
        player.sendMessage("");
        player.sendMessage("  §e/coinflip stats §7- View your statistics");
        player.sendMessage("  §e/coinflip history §7- View history");
        player.sendMessage("");
        // Limits and fee are read from the manager on every call, so help always shows the current
        // values.
        player.sendMessage("  §7Minimum bet: §e" + economyManager.formatBalance(coinflipManager.getMinBet()));
        player.sendMessage("  §7Maximum bet: §e" + economyManager.formatBalance(coinflipManager.getMaxBet()));
        // The fee is printed as returned, followed by a percent sign.
        player.sendMessage("  §7House fee: §c" + (coinflipManager.getHouseFee()) + "%");
        player.sendMessage("");
        player.sendMessage("  §e👑 §7= Heads  |  §b🌙 §7= Tails");
        player.sendMessage("§8§m                                           ");
    }
    
    /**
     * Handles admin commands
     */
    private void handleAdminCommand(Player player, String[] args) {
        // onCommand has already checked permission and args[0] is "admin", so the action word sits
        // in args[1].
        if (args.length < 2) {
            player.sendMessage("§c§l[Coinflip Admin] §cUsage:");
            player.sendMessage("§c  /coinflip admin cancel <code> §7- Cancel game");
            player.sendMessage("§c  /coinflip admin clear §7- Cancel all games");
            player.sendMessage("§c  /coinflip admin info §7- View statistics");
            return;
        }
        
        String subcommand = args[1].toLowerCase();
        
        switch (subcommand) {
            case "cancel" -> {
                if (args.length < 3) {
                    player.sendMessage("§c§l[Coinflip Admin] §cUsage: /coinflip admin cancel <code>");
                    return;
                }
                
                // Admin cancel looks up by code only, with no creator-name fallback, and then
                // cancels by the game's id.
                CoinflipGame game = coinflipManager.findGameByCode(args[2]);
                if (game != null) {
                    coinflipManager.adminCancelGame(game.getGameId());
                    player.sendMessage("§a§l[Coinflip Admin] §aGame cancelled!");
                } else {
                    player.sendMessage("§c§l[Coinflip Admin] §cGame not found!");
                }
            }
            case "clear" -> {
                coinflipManager.adminCancelAllGames();
                player.sendMessage("§a§l[Coinflip Admin] §aAll games have been cancelled!");
            }
            // info and stats are aliases, and tab completion offers only info.
            case "info", "stats" -> {
                player.sendMessage("");
                player.sendMessage("§a§l[Coinflip Admin] §aStatistics:");
                player.sendMessage("§7  Active games: §e" + coinflipManager.getActiveGameCount());
                player.sendMessage("§7  Total pool: §a" + economyManager.formatBalance(coinflipManager.getTotalActivePool()));
                player.sendMessage("§7  History: §f" + coinflipManager.getGameHistory().size() + " games");
            }
            default -> player.sendMessage("§c§l[Coinflip Admin] §cInvalid subcommand!");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // The first position offers subcommands plus active game codes, because a bare code also
        // joins a game.
        if (args.length == 1) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // "admin" can be added.
            List<String> subcommands = Arrays.asList("create", "join", "cancel", "list", "stats", "history", "help");
            
            if (sender.hasPermission("solridex.admin")) {
                subcommands = new ArrayList<>(subcommands);
                subcommands.add("admin");
            }
            
            for (String sub : subcommands) {
                if (sub.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
            
            // Suggest game codes
            for (CoinflipGame game : coinflipManager.getActiveGames()) {
                if (game.getGameCode().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(game.getGameCode());
                }
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("create")) {
                // These are sample amounts only. The final filter narrows them to what has been
                // typed.
                completions.addAll(Arrays.asList("10", "50", "100", "500", "1000", "5000"));
            } else if (sub.equals("join") || sub.equals("accept")) {
                for (CoinflipGame game : coinflipManager.getActiveGames()) {
                    if (game.getGameCode().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(game.getGameCode());
                    }
                    // A game can add both its code and its creator's name, since handleJoinGame
                    // accepts either.
                    if (game.getCreatorName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(game.getCreatorName());
                    }
                }
            } else if (sub.equals("admin") && sender.hasPermission("solridex.admin")) {
                completions.addAll(Arrays.asList("cancel", "clear", "info"));
            }
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if (sub.equals("create")) {
                completions.addAll(Arrays.asList("heads", "tails"));
            } else if (sub.equals("admin") && args[1].equalsIgnoreCase("cancel")) {
                for (CoinflipGame game : coinflipManager.getActiveGames()) {
                    if (game.getGameCode().toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(game.getGameCode());
                    }
                }
            }
        }
        
        // Every suggestion is filtered once more against the last typed argument. This also
        // narrows the lists added without a prefix check, such as amounts, sides and admin
        // actions.
        return completions.stream()
            .filter(option -> option.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .collect(Collectors.toList());
    }
}
