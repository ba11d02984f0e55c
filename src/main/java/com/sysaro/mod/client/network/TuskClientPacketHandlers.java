/*
 * Passes Tusk server packets straight to client code: data syncs go to TuskClientData and Act 4
 * hit sequence packets go to TuskAct4VHitClientState, with no processing here.
 */
package com.sysaro.mod.client.network;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.stand.TuskClientData;
import com.sysaro.mod.network.S2CSyncTuskDataPacket;
import com.sysaro.mod.network.S2CTuskAct4VHitSequencePacket;

public final class TuskClientPacketHandlers {
    private TuskClientPacketHandlers() {
    }

    public static void handleSync(S2CSyncTuskDataPacket packet) {
        TuskClientData.set(packet);
    }

    public static void handleAct4VHitSequence(S2CTuskAct4VHitSequencePacket packet) {
        TuskAct4VHitClientState.handle(packet);
    }
}
