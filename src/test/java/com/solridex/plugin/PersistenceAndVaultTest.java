package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PersistenceAndVaultTest extends PluginTestBase {

    @Test
    void everythingSavedOnDisableIsThereAfterANewStart() throws IOException {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        console("/ecoadmin give Steve 1000");
        run(steve, "/pay Alex 100");
        String check = code(run(steve, "/check create 50"));
        String flip = code(run(steve, "/coinflip create 20"));
        String fine = code(run(admin, "/fine apply Alex 30"));
        run(steve, "/bounty place Alex 200");
        run(steve, "/lottery buy 1 2 3 4 5");
        // Links a Discord id directly through the linker, since no command is dispatched for it;
        // the last assertion reads it back after the restart.
        plugin.getDiscordAccountLinker().linkAccounts(steve.getUniqueId(), "4242", "Steve");

        restart();
        steve = server.join("Steve");
        alex = server.join("Alex");
        // The exact balance left after the payment, check, coinflip stake, bounty and ticket must
        // come back from disk. The delta only absorbs floating-point rounding.
        assertEquals(679.5, balance(steve), 1e-9);
        assertTrue(run(alex, "/history").contains("Steve"));
        assertTrue(run(steve, "/check view " + check).contains("$50.00"));
        assertTrue(run(alex, "/coinflip list").contains("[" + flip + "]"));
        assertTrue(run(alex, "/fine").contains("[" + fine + "] $30.00"));
        assertTrue(run(alex, "/bounty mine").contains("bounty of $200.00 on you"));
        assertTrue(run(steve, "/lottery tickets").contains("1, 2, 3, 4, 5"));
        assertEquals(steve.getUniqueId(), plugin.getDiscordAccountLinker().getMinecraftUUID("4242"));
    }

    @Test
    void aPartlyWrittenDataFileIsKeptAsideAndNotOverwritten() throws IOException {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        run(steve, "/check create 20");
        run(admin, "/fine apply Steve 5");
        run(admin, "/bounty admin set Steve 300");
        // Stopping saves every store, so each file read below is complete before its first half is
        // written back in its place.
        server.stop();

        Map<File, String> halves = new HashMap<>();
        for (String name : List.of("accounts.json", "checks.json", "fines.json", "bounties.json")) {
            File file = new File(plugin.getDataFolder(), name);
            String content = Files.readString(file.toPath());
            halves.put(file, content.substring(0, content.length() / 2));
            Files.writeString(file.toPath(), halves.get(file));
        }
        // Starting on the damaged files and then restarting, which saves again, must leave exactly
        // one ".broken-" copy per file holding the truncated text.
        start(true);
        restart();
        halves.forEach((file, half) -> {
            File[] kept = file.getParentFile().listFiles((dir, name) -> name.startsWith(file.getName() + ".broken-"));
            assertEquals(1, kept.length, file.getName());
            assertEquals(half, assertDoesNotThrow(() -> Files.readString(kept[0].toPath())));
        });
    }

    @Test
    void historyAfterARestartListsTheNewestTenWithTheTimesTheyWereMade() throws Exception {
        StandInPlayer bob = server.join("Bob");
        server.join("Carl");
        for (int i = 1; i <= 12; i++) {
            run(bob, "/pay Carl " + i);
            // The short sleep gives each of the twelve payments a distinct timestamp, so the
            // identifiers plus times compared across the restart are ordered without ties.
            Thread.sleep(5);
        }
        List<String> before = idsAndTimesOfLastTen(bob);

        restart();
        bob = server.join("Bob");
        assertEquals(before, idsAndTimesOfLastTen(bob));
        String history = run(bob, "/history");
        assertTrue(history.indexOf("-$12.00") < history.indexOf("-$11.00"));
        // Newest first, so 12 comes before 11, and the ten kept are 12 down to 3, which drops the
        // payments of 1 and 2.
        assertTrue(history.contains("-$3.00") && !history.contains("-$2.00"));
    }

    private List<String> idsAndTimesOfLastTen(StandInPlayer player) {
        return plugin.getEconomyManager().getPlayerTransactions(player.getUniqueId(), 10).stream()
                .map(t -> t.getTransactionId() + "@" + t.getTimestamp()).toList();
    }

    @Test
    void theEconomyIsSavedByItsTimer() throws IOException {
        // A one-minute interval is 1200 ticks at 20 per second, which is what the tick call below
        // advances.
        restartWithConfig("storage:\n  save-interval-minutes: 1\n");
        StandInPlayer steve = server.join("Steve");
        server.awaitBackgroundWork();
        File accounts = new File(plugin.getDataFolder(), "accounts.json");
        plugin.getEconomyManager().getAccount(steve).setBalance(42);
        // The balance is changed only in memory, so the file must not yet show 42. Awaiting
        // background work above keeps an earlier save from writing it in between.
        assertFalse(Files.readString(accounts.toPath()).contains("\"balance\": 42"));

        server.tick(1200);
        server.awaitBackgroundWork();
        assertTrue(Files.readString(accounts.toPath()).contains("\"balance\": 42"));
    }

    @Test
    void withVaultAnotherPluginUsesTheEconomyThroughTheService() {
        StandInPlayer steve = server.join("Steve");
        // Loading from the services manager is how another plug-in would reach the economy when
        // Vault is present.
        Economy economy = server.getServicesManager().load(Economy.class);

        EconomyResponse deposit = economy.depositPlayer(steve, 25);
        assertTrue(deposit.transactionSuccess());
        assertEquals(125.0, deposit.balance);
        assertTrue(run(steve, "/balance").contains("$125.00"));
        assertEquals("$125.00", economy.format(economy.getBalance(steve)));

        EconomyResponse tooMuch = economy.withdrawPlayer(steve, 500);
        assertFalse(tooMuch.transactionSuccess());
        assertEquals("Insufficient funds", tooMuch.errorMessage);
        assertFalse(economy.withdrawPlayer(steve, -1).transactionSuccess());
        assertFalse(economy.depositPlayer(steve, -1).transactionSuccess());
        assertTrue(economy.withdrawPlayer(steve, 25).transactionSuccess());
        assertEquals(100.0, balance(steve));

        // Steve already has an account, so creation reports false. An unknown offline player has
        // none until created, and then starts with the default 100.
        assertFalse(economy.createPlayerAccount(steve));
        assertFalse(economy.hasAccount(server.getOfflinePlayer("Ghost")));
        assertTrue(economy.createPlayerAccount(server.getOfflinePlayer("Ghost")));
        assertTrue(economy.has(server.getOfflinePlayer("Ghost"), 100));

        server.stop();
        assertNull(server.getServicesManager().load(Economy.class));
        // Clearing the field stops the after-each hook from stopping the server a second time.
        server = null;
    }

    @Test
    void withoutVaultThePluginRunsStandalone() throws IOException {
        server.stop();
        // Starting with the Vault flag off must register no Economy service while commands still
        // work on the default 100 balance.
        start(false);
        assertNull(server.getServicesManager().load(Economy.class));
        StandInPlayer steve = server.join("Steve");
        assertTrue(run(steve, "/balance").contains("$100.00"));
    }
}
