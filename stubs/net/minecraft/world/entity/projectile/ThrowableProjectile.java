// Stand-in for Minecraft's ThrowableProjectile: only what this mod calls. Each tick it looks for a block, then an
// entity, along its motion and calls onHit; then it moves, slows by 1% and falls by its gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        if (level != null) {
            Vec3 start = m_20182_();
            Vec3 end = start.m_82549_(m_20184_());
            HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                end = hit.m_82450_();
            }
            EntityHitResult entityHit = ProjectileUtil.entityHit(this, start, end,
                    m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), this::m_5603_, 0.3D, Double.MAX_VALUE);
            if (entityHit != null) {
                hit = entityHit;
            }
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Goes straight to onHit; Minecraft first handles nether portal and end gateway
                // blocks and, under Forge, a cancellable impact event.
                m_6532_(hit);
            }
        }
        Vec3 motion = m_20184_();
        double x = m_20185_() + motion.f_82479_;
        double y = m_20186_() + motion.f_82480_;
        double z = m_20189_() + motion.f_82481_;
        if (motion.m_82556_() > 0.0D) {
            faceMotion(motion);
        }
        // Always 0.99 here; Minecraft slows a projectile in water by 0.8 instead.
        Vec3 slowed = motion.m_82490_(0.99D);
        m_20256_(m_20068_() ? slowed : slowed.m_82492_(0.0D, m_7139_(), 0.0D));
        m_6034_(x, y, z);
    }

    /** getGravity */
    protected float m_7139_() { return 0.03F; }
}
