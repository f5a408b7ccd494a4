package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class FinesBountiesLotteryTest extends PluginTestBase {

    @Test
    void anAdminFinesAPlayerWhoPaysItByCode() {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");

        // The eight-character hex code printed by the apply command is the handle that the list,
        // view and pay commands below must accept.
        String code = code(run(admin, "/fine apply Steve 30 spam"));
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("YOU RECEIVED A FINE")));
        assertTrue(run(steve, "/fine").contains("[" + code + "] $30.00"));
        assertTrue(run(steve, "/fine view " + code).contains("spam"));
        run(steve, "/fine pay " + code);
        // Paying the 30 fine out of the starting 100 leaves 70, so the amount is taken exactly
        // once.
        assertEquals(70.0, balance(steve));
        assertTrue(run(steve, "/fine list").contains("don't have any pending fines"));
    }

    @Test
    void fineRulesCapTheAmountAndNeedThePermissionAndMoney() {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");

        // A non-op sender is refused, and an offline or unknown target is rejected before any fine
        // is created.
        assertTrue(run(steve, "/fine apply Admin 10").contains("permission"));
        assertTrue(run(admin, "/fine apply Ghost 10").contains("not found or offline"));
        // Asks for 250000 but expects the fine recorded as 100000, so amounts above the cap are
        // lowered rather than refused, and Steve's 100 cannot cover it.
        String applied = run(admin, "/fine apply Steve 250000 x");
        assertTrue(applied.contains("Amount: $100000.00"));
        assertTrue(run(steve, "/fine pay all").contains("enough balance"));
        assertTrue(run(steve, "/fine pay ABCDEF12").contains("not found"));
        assertTrue(run(admin, "/fine player Steve").contains("$100000.00"));
        assertTrue(run(admin, "/fine all").contains("Steve"));
        assertTrue(run(admin, "/fine pardon " + code(applied)).contains("forgiven successfully"));
        run(admin, "/fine apply Steve 5");
        // Only the 5 fine is left after the pardon, so the clear message counts exactly one. The
        // balance check that follows shows that neither pardon nor clear touched Steve's 100.
        assertTrue(run(admin, "/fine clear Steve").contains("All 1 fines for Steve have been forgiven"));
        assertEquals(100.0, balance(steve));
        assertTrue(run(steve, "/fine help").contains("FINE COMMANDS"));
    }

    @Test
    void joiningWithUnpaidFinesRemindsThePlayer() {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        run(admin, "/fine apply Steve 30");
        server.quit("Steve");
        // Messages are cleared before rejoining, so the reminder asserted below comes from the
        // join itself and not from the apply notice.
        steve.clearMessages();

        server.join("Steve");
        assertTrue(steve.getMessages().contains("⚠ YOU HAVE PENDING FINES!"));
        // With auto-pay off by default, the reminder leaves the balance at 100.
        assertEquals(100.0, balance(steve));
    }

    @Test
    void joiningWithUnpaidFinesPaysThemWhenAutoPayIsOn() throws IOException {
        // Turning auto-pay on means the same rejoin as above now takes the 30, leaving 70.
        restartWithConfig("fines:\n  auto-pay-on-join: true\n");
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        run(admin, "/fine apply Steve 30");
        server.quit("Steve");

        server.join("Steve");
        assertEquals(70.0, balance(steve));
        assertTrue(run(steve, "/fine").contains("don't have any pending fines"));
    }

    @Test
    void theKillerOfAPlayerWithABountyCollectsIt() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        StandInPlayer bob = server.join("Bob");
        console("/ecoadmin give Steve 400");

        assertTrue(run(steve, "/bounty place Alex 200 griefer").contains("Bounty of $200.00 placed on Alex"));
        run(steve, "/bounty add Alex 100");
        // Steve starts with 100 + 400 = 500, then places 200 and adds 100, leaving 200, so both
        // amounts were withdrawn when placed.
        assertEquals(200.0, balance(steve));
        server.kill(alex, bob);

        // Bob's starting 100 plus 285 gives 385, so only 285 of the 300 bounty reaches the killer.
        assertEquals(385.0, balance(bob));
        assertTrue(run(bob, "/bounty history").contains("You collected from Alex"));
        assertTrue(run(steve, "/bounty view Alex").contains("no active bounty"));
    }

    @Test
    void bountyRulesAndListings() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        console("/ecoadmin give Steve 400");

        assertTrue(run(steve, "/bounty place Steve 200").contains("cannot place a bounty on yourself"));
        // The checks run as follows: self-targeting, a 50 offer below the 100 minimum, Alex's 100
        // not covering 150, then an offline target.
        assertTrue(run(steve, "/bounty place Alex 50").contains("minimum value is $100.00"));
        assertTrue(run(alex, "/bounty place Steve 150").contains("enough balance"));
        assertTrue(run(steve, "/bounty place Ghost 150").contains("not found or offline"));
        run(steve, "/bounty place Alex 150 reason");
        run(steve, "/bounty increase Alex 100");
        assertTrue(run(steve, "/bounty view Alex").contains("Amount: $250.00"));
        assertTrue(run(steve, "/bounty list").contains("Alex ● - $250.00"));
        assertTrue(run(steve, "/bounty top").contains("Alex - $250.00"));
        assertTrue(run(steve, "/bounty mine").contains("Total invested: $250.00"));
        assertTrue(run(alex, "/bounty mine").contains("bounty of $250.00 on you"));
        String help = run(steve, "/bounty help");
        assertTrue(help.contains("/bounty mine") && !help.contains("minhas"));
        // Alex kills himself. Steve's balance is expected to stay at 500 - 150 - 100 = 250
        // afterwards.
        server.kill(alex, alex);
        assertEquals(250.0, balance(steve));
    }

    @Test
    void adminBountiesHaveNoPlacerAndAreRemovedWithRefundsToPlacersOnly() throws IOException {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        // Steve ends with 200, which is exactly enough for the 200 bounty placed below.
        console("/ecoadmin give Steve 100");

        run(admin, "/bounty admin set Alex 500");
        assertTrue(run(alex, "/bounty mine").contains("bounty of $500.00 on you"));
        // Restarting checks that a bounty set by an admin, which has no paying placer, is reloaded
        // with its 500 amount. The references are re-bound because join after a restart hands back
        // players from the new server.
        restart();
        admin = server.join("Admin");
        steve = server.join("Steve");
        alex = server.join("Alex");
        assertTrue(run(steve, "/bounty view Alex").contains("Amount: $500.00"));
        assertTrue(run(alex, "/bounty history").contains("no bounty history"));

        run(admin, "/bounty admin remove Alex");
        assertTrue(run(steve, "/bounty history").contains("no bounty history"));
        assertTrue(run(alex, "/bounty history").contains("Console → You"));
        run(steve, "/bounty place Alex 200");
        run(admin, "/bounty admin set Steve 300");
        run(admin, "/bounty admin clear");
        // Steve's 200 bounty is refunded as 190 by the clear. Admin stays at 100 because setting a
        // bounty never charged Admin and clearing one pays nothing back.
        assertEquals(190.0, balance(steve));
        assertEquals(100.0, balance(admin));
        String list = run(steve, "/bounty list");
        assertFalse(list.contains("Alex ●") || list.contains("Steve ●"));
    }

    @Test
    void anExpiredBountyIsRefundedToItsPlacer() throws IOException {
        // A negative expiration period means the bounties placed below are past their expiry as
        // soon as they exist.
        restartWithConfig("bounty:\n  expiration-days: -1\n");
        StandInPlayer steve = server.join("Steve");
        server.join("Alex");
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        console("/ecoadmin give Steve 100");
        run(steve, "/bounty place Alex 200");
        run(admin, "/bounty admin set Admin 300");

        // Advancing 6000 ticks lets the periodic expiry check run, and awaiting background work
        // lets any off-thread part of it finish. The refund is then 190 of Steve's 200, as with
        // admin removal.
        server.tick(6000);
        server.awaitBackgroundWork();
        assertEquals(190.0, balance(steve));
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("expired. Refund: $190.00")));
        assertTrue(run(steve, "/bounty list").contains("No active bounties"));
    }

    @Test
    void lotteryTicketsAreBoughtAndTheAdminDrawStartsANewRound() {
        server.op("Admin");
        StandInPlayer admin = server.join("Admin");
        StandInPlayer steve = server.join("Steve");
        console("/ecoadmin give Steve 100");

        assertTrue(run(steve, "/lottery buy 1 2 3 4 5").contains("TICKET PURCHASED SUCCESSFULLY"));
        run(steve, "/lottery buy random");
        assertTrue(run(steve, "/lottery random").contains("RANDOM TICKET PURCHASED"));
        // Steve's 200 (100 + 100 given) drops to 50 after three tickets, so each one costs 50. The
        // rejected three-number buy that follows must not charge him.
        assertEquals(50.0, balance(steve));
        assertTrue(run(steve, "/lottery buy 1 2 3").contains("must choose 5 numbers"));
        assertTrue(run(steve, "/lottery tickets").contains("Ticket #1: 1, 2, 3, 4, 5"));
        assertTrue(run(steve, "/lottery").contains("Tickets sold: 3"));
        assertTrue(run(steve, "/lottery rules").contains("LOTTERY RULES"));
        assertTrue(run(steve, "/lottery admin draw").contains("permission"));

        // The jackpot is set to 2000 and 100 is added, giving 2100. The draw then reports round 1
        // and opens round 2, which history lists as #1.
        run(admin, "/lottery admin jackpot 2000");
        assertTrue(run(admin, "/lottery admin add 100").contains("New jackpot: $2100.00"));
        assertTrue(run(admin, "/lottery admin draw").contains("LOTTERY RESULT - 1"));
        assertTrue(run(steve, "/lottery info").contains("Current round: #2"));
        assertTrue(run(steve, "/lottery history").contains("#1"));
    }

    @Test
    void theLotteryDrawsByItselfWhenItsTimeComes() throws IOException {
        // An interval of zero hours makes a draw due at once, so twenty ticks are enough for the
        // scheduler to broadcast round 1's result and move the round on.
        restartWithConfig("lottery:\n  draw-interval-hours: 0\n");
        StandInPlayer steve = server.join("Steve");

        server.tick(20);
        assertTrue(steve.getMessages().stream().anyMatch(m -> m.contains("LOTTERY RESULT - 1")));
        assertFalse(run(steve, "/lottery info").contains("Current round: #1"));
    }
}
