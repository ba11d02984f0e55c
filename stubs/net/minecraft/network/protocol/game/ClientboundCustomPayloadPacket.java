// Stand-in for Minecraft's ClientboundCustomPayloadPacket: a mod channel's message to a client (the channel's name and
// the encoded message), sent in order with the game's own packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ResourceLocation getIdentifier() { return identifier; }

    public FriendlyByteBuf getData() { return data; }
}
