package com.sysaro.mod.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.stand.entity.TuskStandEntity;

/** Dev's client as a player uses it. */
public final class ClientTestKit {
    private ClientTestKit() {
    }

    /** Dev owns Tusk (granted by command), has it out through key N, and is in combat mode. */
    public static TuskStandEntity devWithTuskOut() {
        JojoTestHost.command(JojoTestHost.dev(), "/jojo stand give Dev tusk");
        JojoTestHost.tap(ModKeyMappings.STAND_TOGGLE);
        // Twenty ticks for the summon to reach Dev's client before its local stand is read.
        JojoTestHost.tick(20);
        JojoTestHost.setDevCombatMode(true);
        // Fails the test unless the client's local stand is a Tusk.
        return assertInstanceOf(TuskStandEntity.class, StandClientState.getLocalStand());
    }
}
