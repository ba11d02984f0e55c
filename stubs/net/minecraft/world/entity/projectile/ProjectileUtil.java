// Stand-in for Minecraft's ProjectileUtil: only what this mod calls. Finds the nearest entity whose box the segment
// from start to end meets.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** getEntityHitResult: the nearest entity in the box (not the shooter) that passes the filter and lies on the segment. */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        // Boxes are not grown by each entity's pick radius here, as Minecraft grows them.
        return entityHit(shooter, start, end, box, filter, 0.0D, maxDistanceSqr);
    }

    @Nullable
    static EntityHitResult entityHit(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter,
                                     double inflate, double maxDistanceSqr) {
        if (shooter.m_9236_() == null) {
            return null;
        }
        Entity best = null;
        Vec3 bestLocation = null;
        double bestDistance = maxDistanceSqr;
        for (Entity entity : shooter.m_9236_().m_6443_(Entity.class, box, e -> e != shooter && filter.test(e))) {
            AABB target = entity.m_20191_().m_82400_(inflate);
            if (target.m_82390_(start)) {
                if (bestDistance >= 0.0D) {
                    best = entity;
                    bestLocation = start;
                    bestDistance = 0.0D;
                }
                continue;
            }
            Optional<Vec3> clip = target.m_82371_(start, end);
            if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                if (distance < bestDistance || bestDistance == 0.0D && best == null) {
                    best = entity;
                    bestLocation = clip.get();
                    bestDistance = distance;
                }
            }
        }
        return best == null ? null : new EntityHitResult(best, bestLocation);
    }
}
