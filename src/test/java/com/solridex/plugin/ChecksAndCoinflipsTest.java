/*
 * Drives the check and coin-flip commands through a test server, asserting on chat replies and
 * balances. Each player joins with 100, so the numbers trace the fees. Writing a check costs its
 * amount plus 1%, cancelling or expiring refunds the amount minus 1%, and cashing pays the face
 * value. A coin flip takes the full bet from each side, and the winner gets the pot less 5%.
 * Restarts and config overrides come from the base class, and tick counts advance the server's
 * scheduled work.
 */
package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ChecksAndCoinflipsTest extends PluginTestBase {

    /**
     * Writing a 50 check leaves 100 − 50 − 0.50 = 49.5, and the code appears in the lore of the
     * paper item in the first slot. The second player's cash brings them to 150, while a second
     * cash of the same code is refused.
     */
    @Test
    void aCheckIsWrittenAsPaperAndCashedByAnotherPlayer() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        String code = code(run(steve, "/check create 50 gift"));
        assertEquals(49.5, balance(steve));
        assertTrue(steve.getInventory().getItem(0).getItemMeta().getLore().stream().anyMatch(l -> l.contains(code)));
        assertTrue(run(alex, "/check view " + code).contains("gift"));
        assertTrue(run(steve, "/check list").contains("[" + code + "] $50.00 - gift"));

        assertTrue(run(alex, "/check cash " + code).contains("CHECK CASHED SUCCESSFULLY"));
        assertEquals(150.0, balance(alex));
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("Alex cashed your check")));
        assertTrue(run(alex, "/check cash " + code).contains("already been cashed"));
        assertTrue(run(steve, "/check help").contains("CHECK COMMANDS"));
    }

    /**
     * A 100 check fails on a 100 balance because the 1% fee makes it 101. Cancelling a 20 check
     * gives 100 − 20.20 + 19.80 = 99.6, compared within 1e-9 because of double rounding.
     */
    @Test
    void checkRulesRefuseBadAmountsStrangersAndUnknownCodes() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/check create 5").contains("minimum value is $10.00"));
        assertTrue(run(steve, "/check create 100").contains("enough balance"));
        assertTrue(run(alex, "/check cash ABCDEF12").contains("Check not found"));
        String code = code(run(steve, "/check create 20"));
        assertTrue(run(alex, "/check cancel " + code).contains("Only the issuer"));
        assertTrue(run(steve, "/check cancel " + code).contains("Refund: $19.80"));
        assertEquals(99.6, balance(steve), 1e-9);
        assertTrue(run(steve, "/check admin info").contains("permission"));
    }

    /**
     * Three admin checks are made and one is cancelled, leaving two active. The same count after
     * admin clear and a restart shows that active checks outlive both. Cashing the 40 check names
     * Console as issuer and gives 100 + 40.
     */
    @Test
    void adminChecksHaveNoIssuerAndSurviveARestart() throws IOException {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        String code = code(run(admin, "/check admin create 40 bonus"));
        code(run(admin, "/check admin create 15"));
        String other = code(run(admin, "/check admin create 10"));
        run(admin, "/check admin cancel " + other);
        assertTrue(run(admin, "/check admin info").contains("Active checks: 2"));
        run(admin, "/check admin clear");

        restart();
        assertTrue(run(server.join("Admin"), "/check admin info").contains("Active checks: 2"));
        StandInPlayer alex = server.join("Alex");
        assertTrue(run(alex, "/check cash " + code).contains("Issued by: Console"));
        assertEquals(140.0, balance(alex));
    }

    /**
     * An expiration of -1 days puts every check past its limit at once, so the sweep within 36000
     * ticks expires both; awaitBackgroundWork waits for it before balances are read. The player's
     * check refunds 49.50 onto 49.5, while the admin check refunds no one and cashing it is
     * refused.
     */
    @Test
    void anExpiredCheckIsRefundedToItsIssuerButAnAdminCheckToNobody() throws IOException {
        restartWithConfig("checks:\n  expiration-days: -1\n");
        server.op("Admin");
        StandInPlayer steve = server.join("Steve");
        StandInPlayer admin = server.join("Admin");
        run(steve, "/check create 50");
        String adminCode = code(run(admin, "/check admin create 40"));

        server.tick(36000);
        server.awaitBackgroundWork();
        assertEquals(99.0, balance(steve), 1e-9);
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("expired. Refund: $49.50")));
        assertEquals(100.0, balance(admin));
        assertTrue(run(steve, "/check cash " + adminCode).contains("cancelled or expired"));
    }

    /**
     * The result lands on tick 41, not 40. Both sides stake 30, so 140 stays in wallets and the
     * pot of 60 loses 3 (5%). Whoever wins holds 70 + 57 = 127, and the pair sums to 197.
     */
    @Test
    void aCoinFlipResolvesFortyTicksAfterTheJoin() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/coinflip create 30 tails").contains("COINFLIP GAME CREATED"));
        assertEquals(70.0, balance(steve));
        run(alex, "/coinflip join Steve");
        assertEquals(70.0, balance(alex));
        server.tick(40);
        assertTrue(alex.getMessages().stream().noneMatch(m -> m.contains("COINFLIP RESULT")));
        server.tick(1);

        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("COINFLIP RESULT")));
        assertEquals(197.0, balance(steve) + balance(alex), 1e-9);
        assertTrue(balance(steve) == 127.0 || balance(alex) == 127.0);
        assertTrue(run(steve, "/coinflip stats").contains("Total games: 1"));
        assertTrue(run(alex, "/coinflip history").contains("vs Steve"));
    }

    /**
     * Twenty ticks in, the restart interrupts the flip. After rejoining, 41 more ticks produce a
     * result with the same 197 total, so a joined game and its pot persist across restarts.
     */
    @Test
    void aCoinFlipCutShortByAStopIsFlippedAfterTheNextStart() throws IOException {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        run(steve, "/coinflip create 30 tails");
        run(alex, "/coinflip join Steve");
        server.tick(20);

        restart();
        steve = server.join("Steve");
        alex = server.join("Alex");
        server.tick(41);
        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("COINFLIP RESULT")));
        assertEquals(197.0, balance(steve) + balance(alex), 1e-9);
        assertTrue(run(steve, "/coinflip stats").contains("Total games: 1"));
    }

    /**
     * Cancelling a waiting game refunds the whole 20 with no fee. Admin clear refunds both waiting
     * 10 bets, leaving each player at 100.
     */
    @Test
    void coinflipRulesRefuseBadBetsAndRefundCancelledGames() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");

        assertTrue(run(steve, "/coinflip create 5").contains("minimum bet is $10.00"));
        assertTrue(run(steve, "/coinflip create 101").contains("enough balance"));
        String code = code(run(steve, "/coinflip create 20"));
        assertTrue(run(steve, "/coinflip join " + code).contains("own game"));
        assertTrue(run(alex, "/coinflip join FFFFFFFF").contains("Game not found"));
        assertTrue(run(alex, "/coinflip list").contains("[" + code + "]"));
        assertTrue(run(steve, "/coinflip cancel").contains("Refund: $20.00"));
        assertEquals(100.0, balance(steve));
        assertTrue(run(steve, "/coinflip help").contains("COINFLIP COMMANDS"));

        server.op("Steve");
        code(run(steve, "/coinflip create 10"));
        run(alex, "/coinflip create 10");
        assertTrue(run(steve, "/coinflip admin info").contains("Active games: 2"));
        run(steve, "/coinflip admin clear");
        assertEquals(100.0, balance(steve));
        assertEquals(100.0, balance(alex));
    }

    /**
     * With expiration-minutes set to -1, a waiting game is stale at once. Within 1200 ticks it is
     * refunded back to 100 and dropped from the list.
     */
    @Test
    void aWaitingCoinFlipExpiresAndIsRefunded() throws IOException {
        restartWithConfig("coinflip:\n  expiration-minutes: -1\n");
        StandInPlayer steve = server.join("Steve");
        run(steve, "/coinflip create 25");

        server.tick(1200);
        server.awaitBackgroundWork();
        assertEquals(100.0, balance(steve));
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("expired")));
        assertFalse(run(steve, "/coinflip list").contains("Steve - $25.00"));
    }
}
