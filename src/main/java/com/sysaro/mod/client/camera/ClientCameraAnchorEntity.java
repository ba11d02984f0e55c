/*
 * An Entity subclass that serves only as a holder of a camera position and orientation. Callers
 * construct it with a level and push a transform through setCameraTransform, while the overrides
 * stub out turning, velocity, data, tags, rendering and spawn packets.
 */
package com.sysaro.mod.client.camera;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only camera anchor entity.
 *
 * It only carries a camera position and rotation: it ignores turning and movement, is never rendered,
 * cannot be picked or attacked, and has no saved data or spawn packet.
 */
public class ClientCameraAnchorEntity extends Entity {
    public ClientCameraAnchorEntity(Level level) {
        super(EntityType.f_147036_, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * The position and angles are copied into the fields f_19854_ to f_19860_ as well as through
     * the setters, so both copies hold the same transform; the yaw also goes to m_5616_ and
     * m_5618_.
     */
    public void setCameraTransform(Vec3 pos, float yaw, float pitch) {
        this.f_19854_ = pos.f_82479_;
        this.f_19855_ = pos.f_82480_;
        this.f_19856_ = pos.f_82481_;
        this.f_19859_ = yaw;
        this.f_19860_ = pitch;
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
        this.m_5616_(yaw);
        this.m_5618_(yaw);
    }

    /**
     * Turn input is discarded, so the rotation comes from setCameraTransform rather than from
     * turning.
     */
    @Override
    public void m_19884_(double yawDelta, double pitchDelta) {
    }

    /**
     * Any velocity passed in is replaced by zero, so the anchor never drifts between transform
     * updates.
     */
    @Override
    public void m_20256_(Vec3 velocity) {
        super.m_20256_(Vec3.f_82478_);
    }

    /**
     * The anchor defines no synched data, and the two tag hooks below neither read nor write
     * anything, so it keeps no state beyond its transform.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return 0.0F;
    }

    @Override
    public boolean m_6783_(double distance) {
        // Never rendered, at any distance.
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_7313_(Entity source) {
        return true;
    }

    /**
     * Any request for a spawn packet throws UnsupportedOperationException, so the anchor must stay
     * on the client side.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        throw new UnsupportedOperationException("Client-only camera anchor does not use spawn packet.");
    }
}
