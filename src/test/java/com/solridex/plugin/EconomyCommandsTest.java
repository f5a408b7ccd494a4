/*
 * Runs the economy commands against a test server and checks both chat output and stored balances,
 * starting each new player at 100. It covers payments with their limits and fee, balance lookups,
 * admin commands from the console, the bank, the daily reward, loans, history, payment requests,
 * the cancellable transaction event and the account created on first join.
 */
package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solridex.plugin.data.PlayerAccount;
import com.solridex.plugin.events.EconomyTransactionEvent;

import java.io.IOException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class EconomyCommandsTest extends PluginTestBase {

    /**
     * Paying 25 moves exactly that amount: 100 − 25 = 75 and 100 + 25 = 125, with no fee under the
     * default config.
     */
    @Test
    void balanceAndPayMoveMoneyBetweenTwoPlayers() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/balance").contains("$100.00"));
        assertTrue(run(steve, "/pay Alex 25").contains("PAYMENT COMPLETED SUCCESSFULLY"));

        assertEquals(75.0, balance(steve));
        assertEquals(125.0, balance(alex));
        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("+$25.00")));
    }

    /**
     * Each refusal is a separate rule: unknown player, self (matched ignoring case), non-number,
     * zero, below 1, above 10000, above the balance, and missing amount. The final assertions show
     * none of them moved money.
     */
    @Test
    void payRefusesWhatTheRulesForbid() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/pay Ghost 10").contains("has never played"));
        assertTrue(run(steve, "/pay steve 10").contains("cannot pay yourself"));
        assertTrue(run(steve, "/pay Alex ten").contains("Invalid value"));
        assertTrue(run(steve, "/pay Alex 0").contains("greater than zero"));
        assertTrue(run(steve, "/pay Alex 0.5").contains("minimum transfer value is $1.00"));
        assertTrue(run(steve, "/pay Alex 10001").contains("maximum transfer value is $10000.00"));
        assertTrue(run(steve, "/pay Alex 101").contains("INSUFFICIENT BALANCE"));
        assertTrue(run(steve, "/pay Alex").contains("Correct usage"));

        assertEquals(100.0, balance(steve));
        assertEquals(100.0, balance(alex));
    }

    /**
     * The 10% fee is charged to the sender on top of the amount. So 95 needs 104.50 and fails on
     * 100, while 50 costs 55, leaving 45, and the receiver gets the full 50.
     */
    @Test
    void payChargesTheConfiguredFeeOnTopOfTheAmount() throws IOException {
        restartWithConfig("economy:\n  transaction-fees:\n    enabled: true\n    percent: 10.0\n");
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/pay Alex 95").contains("INSUFFICIENT BALANCE"));
        assertTrue(run(steve, "/pay Alex 50").contains("Fee: -$5.00"));

        assertEquals(45.0, balance(steve));
        assertEquals(150.0, balance(alex));
    }

    /**
     * Operator status grants the permission in this test. The console is refused because the
     * command needs a player.
     */
    @Test
    void anotherPlayersBalanceNeedsThePermission() {
        StandInPlayer steve = server.join("Steve");
        server.join("Alex");

        assertTrue(run(steve, "/balance Alex").contains("don't have permission"));
        server.op("Steve");
        String shown = run(steve, "/balance Alex");
        assertTrue(shown.contains("BALANCE OF ALEX") && shown.contains("$100.00"));
        assertTrue(run(steve, "/balance Ghost").contains("has never played"));
        assertTrue(console("/balance").contains("Only players"));
    }

    /**
     * After the console gives 50, the ranking lists 150 before 100, and the stats add 100 + 150 =
     * 250 over 2 accounts for an average of 125. Only the console sees the admin section of help.
     */
    @Test
    void economyShowsHelpInfoRankingAndStats() {
        StandInPlayer steve = server.join("Steve");
        server.join("Alex");
        console("/economyadmin give Alex 50");

        String help = run(steve, "/economy");
        assertTrue(help.contains("Available Commands") && !help.contains("Admin Commands"));
        assertTrue(console("/economy help").contains("Admin Commands"));
        assertTrue(run(steve, "/economy info").contains("Version: 5.1.0"));
        String top = run(steve, "/economy ranking");
        assertTrue(top.indexOf("Alex → $150.00") < top.indexOf("Steve → $100.00"));
        String stats = run(steve, "/economy stats");
        assertTrue(stats.contains("Total Accounts: 2") && stats.contains("Money in Circulation: $250.00")
                && stats.contains("Average per Player: $125.00"));
    }

    /**
     * ecoadmin reaches the same command as economyadmin. Remove and take both subtract, set
     * overwrites the balance, and reset returns it to the 100 start.
     */
    @Test
    void adminCommandsNeedThePermissionAndSetBalances() {
        StandInPlayer steve = server.join("Steve");

        assertTrue(run(steve, "/economyadmin give Steve 10").contains("don't have permission"));
        assertEquals(100.0, balance(steve));

        console("/ecoadmin give Steve 50");
        assertEquals(150.0, balance(steve));
        console("/economyadmin remove Steve 20");
        assertEquals(130.0, balance(steve));
        console("/economyadmin take Steve 30");
        assertEquals(100.0, balance(steve));
        console("/economyadmin set Steve 500");
        assertEquals(500.0, balance(steve));
        console("/economyadmin reset Steve");
        assertEquals(100.0, balance(steve));
        assertTrue(console("/economyadmin give Ghost 5").contains("has never played"));
        assertTrue(console("/economyadmin reload").contains("SETTINGS RELOADED"));
    }

    /**
     * Depositing 60 leaves 40 in the wallet, so depositing 41 fails, and withdrawing 61 from a
     * bank holding 60 fails.
     */
    @Test
    void bankMovesMoneyBetweenWalletAndBank() {
        StandInPlayer steve = server.join("Steve");
        PlayerAccount account = plugin.getEconomyManager().getAccount(steve);

        assertTrue(run(steve, "/bank deposit 60").contains("DEPOSIT COMPLETED"));
        assertEquals(40.0, account.getBalance());
        assertEquals(60.0, account.getBankBalance());
        assertTrue(run(steve, "/bank deposit 41").contains("don't have enough balance"));
        assertTrue(run(steve, "/bank withdraw 61").contains("don't have enough balance in the bank"));
        run(steve, "/bank withdraw 60");
        assertEquals(100.0, account.getBalance());
        assertTrue(run(steve, "/bank").contains("Total: $100.00"));
    }

    /**
     * The first claim pays 110, which added to the 100 start gives 210. The second claim on the
     * same day pays nothing.
     */
    @Test
    void dailyRewardIsPaidOncePerDayWithTheStreakBonus() {
        StandInPlayer steve = server.join("Steve");

        assertTrue(run(steve, "/daily").contains("Total received: $110.00"));
        assertTrue(run(steve, "/daily").contains("REWARD ALREADY COLLECTED"));
        assertEquals(210.0, balance(steve));
    }

    /**
     * Interest is added when the loan is taken: borrowing 500 gives 550 owed and a 600 balance.
     * Paying 50 leaves 500 of debt, and pay tudo settles all 500, leaving 600 − 50 − 500 = 50 and
     * no active loan.
     */
    @Test
    void loanAddsInterestUpFrontAndOnlyOneAtATime() {
        StandInPlayer steve = server.join("Steve");
        PlayerAccount account = plugin.getEconomyManager().getAccount(steve);

        assertTrue(run(steve, "/loan take 5001").contains("maximum loan value is $5000.00"));
        assertTrue(run(steve, "/loan take 500").contains("Total to pay: $550.00"));
        assertEquals(600.0, account.getBalance());
        assertTrue(run(steve, "/loan take 100").contains("already have an active loan"));
        assertTrue(run(steve, "/loan").contains("Current debt: $550.00"));
        run(steve, "/loan pay 50");
        assertEquals(500.0, account.getLoanDebt());
        assertTrue(run(steve, "/loan pay tudo").contains("LOAN PAID OFF"));
        assertEquals(50.0, account.getBalance());
        assertFalse(account.hasActiveLoan());
        assertTrue(run(steve, "/loan pay 1").contains("don't have any active loans"));
    }

    /**
     * The receiver's history shows the incoming 10 with the payer's name, and a player with no
     * transactions gets the empty message.
     */
    @Test
    void historyListsTheCallersTransactions() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        run(steve, "/pay Alex 10");

        String history = run(alex, "/history");
        assertTrue(history.contains("+$10.00") && history.contains("Steve"));
        assertTrue(run(server.join("Bob"), "/history").contains("do not have any transaction history"));
    }

    /**
     * Accepting moves the requested 30 from the target to the requester. The 500 request is
     * refused for lack of balance, then denied, after which nothing is pending. A request to an
     * unknown player is refused as not found or offline.
     */
    @Test
    void paymentRequestsAreAcceptedOrDenied() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        run(steve, "/request create Alex 30 lunch");
        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("[ACCEPT]") && m.contains("[DECLINE]")));
        assertTrue(run(alex, "/request list").contains("Reason: lunch"));
        assertTrue(run(alex, "/request accept Steve").contains("PAYMENT COMPLETED"));
        assertEquals(130.0, balance(steve));
        assertEquals(70.0, balance(alex));

        run(steve, "/request create Alex 500");
        assertTrue(run(alex, "/request accept Steve").contains("don't have enough balance"));
        assertTrue(run(alex, "/request deny Steve").contains("Request declined"));
        assertTrue(run(alex, "/request accept Steve").contains("don't have any pending requests"));
        assertTrue(run(steve, "/request create Ghost 5").contains("not found or offline"));
        assertEquals(70.0, balance(alex));
    }

    /**
     * The listener cancels any event above 20, so the 25 payment reports an error and moves
     * nothing. The 15 payment goes through, leaving 100 − 15 = 85.
     */
    @Test
    void aListenerThatCancelsTheTransactionEventStopsThePayment() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onTransaction(EconomyTransactionEvent event) {
                event.setCancelled(event.getAmount() > 20);
            }
        }, plugin);

        assertTrue(run(steve, "/pay Alex 25").contains("Error making payment"));
        run(steve, "/pay Alex 15");
        assertEquals(85.0, balance(steve));
        assertEquals(115.0, balance(alex));
    }

    /**
     * The starting-balance message appears only on the first join. The 5 ms sleep makes the clock
     * advance, so the refreshed last-seen time is strictly greater than the first.
     */
    @Test
    void firstJoinCreatesTheAccountAndLaterJoinsRefreshLastSeen() throws InterruptedException {
        StandInPlayer steve = server.join("Steve");
        assertTrue(steve.getMessages().contains("» You received $100.00 as your starting balance!"));
        PlayerAccount account = plugin.getEconomyManager().getAccount(steve);
        long firstSeen = account.getLastSeen();

        server.quit("Steve");
        steve.clearMessages();
        Thread.sleep(5);
        server.join("Steve");
        assertTrue(steve.getMessages().isEmpty());
        assertTrue(account.getLastSeen() > firstSeen);
    }
}
