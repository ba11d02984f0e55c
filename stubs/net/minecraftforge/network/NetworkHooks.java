// Stand-in for Forge's NetworkHooks: only what this mod calls. The client sees the server's entities directly,
// so no spawn packet is built; a mod channel's message that reaches the client goes to the channel of its name.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    public static boolean onCustomPayload(ClientboundCustomPayloadPacket packet) {
        return NetworkRegistry.findTarget(packet.getIdentifier()).map(channel -> {
            channel.dispatch(packet.getData(), NetworkDirection.PLAY_TO_CLIENT, null);
            return true;
        }).orElse(false);
    }
}
