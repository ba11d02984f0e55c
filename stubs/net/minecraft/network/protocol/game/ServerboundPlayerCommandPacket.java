// Stand-in for Minecraft's ServerboundPlayerCommandPacket: what the local player's client sends when his shift key or
// sprint changes (only those actions).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public enum Action {
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, START_SPRINTING, STOP_SPRINTING
    }
}
