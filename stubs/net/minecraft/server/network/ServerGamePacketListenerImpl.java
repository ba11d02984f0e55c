// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls. send() keeps the packets in a list
// (a client here takes them from it); a move from the player's client puts him where his client moved him.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sentPackets.add(packet);
    }

    /** teleport: moves the player there with that rotation, and tells his client. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        m_9829_(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public void m_9953_() {
    }

    /**
     * handleMovePlayer: a passenger only turns (his vehicle places him); otherwise the server moves him from where it
     * had him by the same amount (which works out on-ground, collisions and the fall), then takes his client's place.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (!f_9743_.m_20159_()) {
            f_9743_.m_6478_(MoverType.PLAYER, new Vec3(packet.x() - f_9743_.m_20185_(), packet.y() - f_9743_.m_20186_(),
                    packet.z() - f_9743_.m_20189_()));
            f_9743_.m_6034_(packet.x(), packet.y(), packet.z());
        }
        f_9743_.m_146922_(packet.yRot());
        f_9743_.m_146926_(packet.xRot());
    }
}
