// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls. send() keeps the packets in a list;
// the vehicle-move packet from the player's client moves the vehicle he controls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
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

    /** teleport: moves the player there with that rotation. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    public void m_9953_() {
    }

    /**
     * The vehicle-move packet: the root vehicle the player controls goes where his client moved it (the move re-run
     * from its old place, for ground and falls), with its passengers.
     */
    public void handleMoveVehicle(double x, double y, double z, float yRot, float xRot) {
        Entity vehicle = f_9743_.m_20201_();
        if (vehicle == f_9743_ || vehicle.m_6688_() != f_9743_) {
            return;
        }
        vehicle.m_6478_(MoverType.SELF, new Vec3(x - vehicle.m_20185_(), y - vehicle.m_20186_(), z - vehicle.m_20189_()));
        vehicle.m_6034_(x, y, z);
        vehicle.m_146922_(yRot);
        vehicle.m_146926_(xRot);
        for (Entity passenger : vehicle.m_146897_()) {
            vehicle.m_7332_(passenger);
        }
    }
}
