// The stand-in server's console (the host's part; the Minecraft server itself is not rebuilt):
// loads each jar in <folder>/plugins, enables it and reads the lines a person types.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Usage: java -jar standin-server.jar [folder] [--no-vault]. Lines: join|quit|op <player>,
 * <player> /<command> [args], /<command> [args] (as the console), kill <victim> <killer>,
 * tick <n>, vault balance|deposit|withdraw <player> [amount], stop.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return "[" + record.getLevel() + "] [" + record.getLoggerName() + "] "
                            + StandInServer.stripColors(formatMessage(record)) + System.lineSeparator();
                }
            });
        }
        File folder = new File(".");
        boolean vault = true;
        for (String arg : args) {
            if (arg.equals("--no-vault")) {
                vault = false;
            } else {
                folder = new File(arg);
            }
        }
        StandInServer server = new StandInServer(folder, vault);
        server.setOutput((who, text) -> System.out.println("[" + who + "] " + text));
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<JavaPlugin> plugins = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            plugins.add(server.loadPlugin(jar));
        }
        plugins.forEach(server::enablePlugin);
        System.out.println("Done. Type join <player>, <player> /<command>, tick <n> or stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                run(server, line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            server.dispatch(server.getConsole(), line);
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> server.op(words[1]);
            case "kill" -> server.kill(player(server, words[1]), player(server, words[2]));
            // Ticks pass only when this line asks for them, unlike a running server, which
            // advances them on its own.
            case "tick" -> server.tick(Integer.parseInt(words[1]));
            case "vault" -> vault(server, words);
            default -> {
                StandInPlayer player = player(server, words[0]);
                if (words.length < 2 || !player.isOnline()) {
                    System.out.println("Unknown line, or " + words[0] + " is not online: " + line);
                } else {
                    server.dispatch(player, line.substring(words[0].length()).trim());
                }
            }
        }
        server.awaitBackgroundWork();
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.getKnownPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    /** Another plug-in's use of Vault: through the registered Economy service. */
    private static void vault(StandInServer server, String[] words) {
        Economy economy = server.getServicesManager().load(Economy.class);
        if (economy == null) {
            System.out.println("[vault] no Economy service is registered");
            return;
        }
        OfflinePlayer player = server.getOfflinePlayer(words[2]);
        switch (words[1]) {
            case "balance" -> System.out.println("[vault] " + economy.getName() + ": " + player.getName()
                    + " has " + economy.format(economy.getBalance(player)));
            case "deposit", "withdraw" -> {
                double amount = Double.parseDouble(words[3]);
                EconomyResponse response = words[1].equals("deposit")
                        ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, amount);
                System.out.println("[vault] " + response.type + " amount " + economy.format(response.amount)
                        + ", balance " + economy.format(response.balance)
                        + (response.transactionSuccess() ? "" : ": " + response.errorMessage));
            }
            default -> System.out.println("[vault] use balance|deposit|withdraw <player> [amount]");
        }
    }
}
