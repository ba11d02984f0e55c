// Stand-in for Minecraft's ClientPacketListener: the client's end of the local player's connection. It sends his
// moves to the server and, before each client tick, handles what the server sent him: his motion and teleports.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener(ServerGamePacketListenerImpl server) {
        this.server = server;
    }

    public void send(ServerboundMovePlayerPacket packet) {
        server.handleMovePlayer(packet);
    }

    /** The packets sent since the last tick, in order: a motion for the local player, a teleport (which stops him). */
    public void handlePackets() {
        List<Packet<?>> packets = new ArrayList<>(server.sentPackets);
        server.sentPackets.clear();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        for (Packet<?> packet : packets) {
            if (packet instanceof ClientboundSetEntityMotionPacket motion && motion.getId() == player.m_19879_()) {
                player.m_20256_(motion.getMotion());
            } else if (packet instanceof ClientboundPlayerPositionPacket teleport) {
                player.m_7678_(teleport.x(), teleport.y(), teleport.z(), teleport.yRot(), teleport.xRot());
                player.m_20256_(Vec3.f_82478_);
            }
        }
    }
}
