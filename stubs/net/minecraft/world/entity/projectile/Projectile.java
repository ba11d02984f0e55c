// Stand-in for Minecraft's Projectile: only what this mod calls. Keeps its owner (by UUID, looked up in a server
// level); does not hit its owner until it has left the owner's box.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.cachedOwner = owner;
    }

    /** getOwner */
    @Nullable
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) {
            return cachedOwner;
        }
        if (ownerUUID != null && m_9236_() instanceof ServerLevel serverLevel) {
            cachedOwner = serverLevel.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    public void m_8119_() {
        if (!leftOwner) {
            leftOwner = checkLeftOwner();
        }
        super.m_8119_();
    }

    private boolean checkLeftOwner() {
        Entity owner = m_19749_();
        if (owner == null || m_9236_() == null) {
            return true;
        }
        for (Entity entity : m_9236_().m_6443_(Entity.class, m_20191_().m_82369_(m_20184_()).m_82400_(1.0D),
                e -> !e.m_5833_() && e.m_6087_())) {
            if (entity.m_20201_() == owner.m_20201_()) {
                return false;
            }
        }
        return true;
    }

    /** shoot: along (x, y, z) at the given speed, spread by the inaccuracy; faces the way it flies. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        Vec3 motion = dir.m_82520_(spread(inaccuracy), spread(inaccuracy), spread(inaccuracy)).m_82490_(velocity);
        m_20256_(motion);
        faceMotion(motion);
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    private double spread(float inaccuracy) {
        return (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.0172275D * inaccuracy;
    }

    void faceMotion(Vec3 motion) {
        double horizontal = Math.sqrt(motion.m_165925_());
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }

    /** shootFromRotation: the shooter's look direction, plus the shooter's own motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double x = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double y = -Math.sin(Math.toRadians(xRot + zOffset));
        double z = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_,
                shooterMotion.f_82481_));
    }

    /** canHitEntity: a living, pickable, non-spectator entity; not the owner's mount group until it has left it. */
    protected boolean m_5603_(Entity target) {
        if (target.m_5833_() || !target.m_6084_() || !target.m_6087_()) {
            return false;
        }
        Entity owner = m_19749_();
        return owner == null || leftOwner || !owner.m_20365_(target);
    }

    /** onHit: to onHitEntity or onHitBlock by the hit's type. */
    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) result);
        } else if (result.m_6662_() == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) result);
        }
    }

    protected void m_5790_(EntityHitResult result) {
    }

    /**
     * Does nothing in this stub; Minecraft's onHitBlock passes the impact to the hit block's state
     * (onProjectileHit).
     */
    protected void m_8060_(BlockHitResult result) {
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Reads nothing back in this stub; Minecraft restores the owner's UUID and the left-owner flag
     * from the tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    /**
     * Writes nothing in this stub; Minecraft saves the owner's UUID under "Owner" and the
     * left-owner flag.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Null in this stub; Minecraft returns an add-entity packet that carries the owner's id.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return null; }
}
