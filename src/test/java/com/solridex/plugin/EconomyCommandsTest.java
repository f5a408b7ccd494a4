package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class EconomyCommandsTest extends PluginTestBase {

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
}
