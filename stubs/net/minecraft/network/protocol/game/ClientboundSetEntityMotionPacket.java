// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only what this mod calls (keeps the id and motion).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.m_19879_();
        // Kept exact; Minecraft's packet caps each axis at 3.9.
        this.motion = entity.m_20184_();
    }

    public int getId() { return id; }

    public Vec3 getMotion() { return motion; }
}
