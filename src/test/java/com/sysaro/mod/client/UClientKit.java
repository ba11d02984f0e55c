package com.sysaro.mod.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.stand.StandClientState;
import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;

/** Dev's client as a player uses it: key taps, and putting him back as he was. */
public final class UClientKit {
    private UClientKit() {
    }

    /** The keyboard's press then release, each followed by one game tick. */
    public static void tap(KeyMapping key) {
        key.press();
        JojoTestHost.tick(1);
        key.release();
        JojoTestHost.tick(1);
    }

    /** Dev owns Tusk (granted by command), has it out through key N, and is in combat mode. */
    public static TuskStandEntity devWithTuskOut() {
        ServerPlayer dev = JojoTestHost.dev();
        JojoTestHost.command(dev, "/jojo stand give Dev tusk");
        tap(ModKeyMappings.STAND_TOGGLE);
        JojoTestHost.tick(20);
        setCombat(true);
        return assertInstanceOf(TuskStandEntity.class, StandClientState.getLocalStand());
    }

    public static void setCombat(boolean on) {
        if (CombatModeData.isCombatMode(JojoTestHost.dev()) != on) {
            tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        }
    }

    /** No stand, no race, combat mode off, and healed of any sunburn taken as a vampire. */
    public static void resetDev() {
        ServerPlayer dev = JojoTestHost.dev();
        dev.m_7311_(0);
        dev.m_21153_(dev.m_21233_());
        JojoTestHost.command(dev, "/jojo stand remove Dev");
        JojoTestHost.command(dev, "/jojo race remove Dev");
        JojoTestHost.tick(2);
        setCombat(false);
        JojoTestHost.tick(12);
    }
}
