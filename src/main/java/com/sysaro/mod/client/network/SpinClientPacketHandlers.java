/*
 * Forwards spin-related server packets to client stores, the lesson book screen and the corpse
 * binding effect. Sync and presentation packets go to their client data classes, and the lesson
 * book packet opens a screen built from four packet fields. The corpse binding handler reads no
 * packet data and only starts the effect.
 */
package com.sysaro.mod.client.network;

import com.sysaro.mod.client.effect.SpinCorpseBindingClientEffect;
import com.sysaro.mod.client.screen.SpinLessonBookScreen;
import com.sysaro.mod.client.spin.SpinClientData;
import com.sysaro.mod.client.spin.SpinPlayerPresentationData;
import com.sysaro.mod.network.S2COpenSpinLessonBookPacket;
import com.sysaro.mod.network.S2CSpinPlayerPresentationPacket;
import com.sysaro.mod.network.S2CSyncSpinDataPacket;

import net.minecraft.client.Minecraft;

public final class SpinClientPacketHandlers {
    private SpinClientPacketHandlers() {}

    public static void handleSync(S2CSyncSpinDataPacket packet) {
        SpinClientData.set(packet);
    }

    public static void handlePlayerPresentation(S2CSpinPlayerPresentationPacket packet) {
        SpinPlayerPresentationData.update(packet);
    }

    /**
     * A new screen is built on every packet, so it always shows the lesson and observation flags
     * carried by this packet.
     */
    public static void handleOpenLessonBook(S2COpenSpinLessonBookPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new SpinLessonBookScreen(
                packet.completedLessons(),
                packet.corpseLeftArmBound(),
                packet.sunflowerObserved(),
                packet.nautilusObserved()
        ));
    }

    public static void handleCorpseBinding() {
        SpinCorpseBindingClientEffect.start();
    }
}
