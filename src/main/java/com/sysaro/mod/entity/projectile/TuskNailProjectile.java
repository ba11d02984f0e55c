/*
 * Implements a nail projectile whose behaviour comes from a synchronized act (1 to 4), a mode and
 * a visual style, all set through configure and the setters after construction. On each update it
 * may steer toward a locked UUID target or the nearest valid living entity. For act 2 and up it
 * sweeps its own path so entities are struck before walls. Entity hits deal damage and, for act 2
 * and up or the rush-marker modes, spawn TuskRotationHoleEntity instances that TuskCombatHandler
 * is told about. Block hits spawn holes or start the act 3 evolution, and each server-side hit
 * ends with m_146870_().
 */
package com.sysaro.mod.entity.projectile;

import com.sysaro.mod.combat.CombatTargetRules;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.registry.ModEntities;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.tusk.TuskCombatHandler;
import com.sysaro.mod.stand.tusk.TuskDamageSources;
import com.sysaro.mod.stand.tusk.TuskSoundManager;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class TuskNailProjectile extends ThrowableItemProjectile {
    /**
     * Mode values are stored in the MODE data slot; configure clamps any requested mode into the
     * range MODE_NORMAL..MODE_ACT4_V_RUSH_MARKER, so these six values are the only ones configure
     * can produce.
     */
    public static final int MODE_NORMAL = 0;   public static final int MODE_GOLDEN = 1;
    public static final int MODE_GUIDED = 2;   public static final int MODE_RUSH_MARKER = 3;
    public static final int MODE_INFINITE = 4; public static final int MODE_ACT4_V_RUSH_MARKER = 5;

    /**
     * VISUAL_MANGA_SHOT fixes the guided speed and the per-update speed at MANGA_SHOT_SPEED;
     * setVisualStyle maps every other input to VISUAL_DEFAULT.
     */
    public static final int VISUAL_DEFAULT = 0;
    public static final int VISUAL_MANGA_SHOT = 1;
    public static final float MANGA_SHOT_SPEED = 9.0F;

    /**
     * Kept only on this object, not in the synced data, and saved under "GuidedTarget"; while
     * non-null, guidance runs even when the mode is not MODE_GUIDED.
     */
    private UUID guidedTargetUuid;

    /**
     * Each accessor is registered against this class, so every slot gets its starting value in
     * m_8097_ before configure or load code writes to it.
     */
    private static final EntityDataAccessor<Integer> ACT = SynchedEntityData.m_135353_(TuskNailProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(TuskNailProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DAMAGE = SynchedEntityData.m_135353_(TuskNailProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> BYPASS_HURT_INVULNERABILITY = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> FIRING_RIGHT = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> ACT2_Z_EVOLUTION_TRIGGER = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Integer> VISUAL_STYLE = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Boolean> HAS_VISUAL_ORIGIN = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_135035_
    );
    /**
     * The origin coordinates travel as raw long bits because these slots are Long-typed;
     * getVisualOrigin turns them back with longBitsToDouble, which restores the exact same double.
     */
    private static final EntityDataAccessor<Long> VISUAL_ORIGIN_X_BITS = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_244073_
    );
    private static final EntityDataAccessor<Long> VISUAL_ORIGIN_Y_BITS = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_244073_
    );
    private static final EntityDataAccessor<Long> VISUAL_ORIGIN_Z_BITS = SynchedEntityData.m_135353_(
            TuskNailProjectile.class,
            EntityDataSerializers.f_244073_
    );

    /**
     * Takes the entity type as a parameter; the owner-taking constructor below always uses the
     * registered TUSK_NAIL_PROJECTILE type.
     */
    public TuskNailProjectile(EntityType<? extends TuskNailProjectile> type, Level level) { super(type, level); }
    public TuskNailProjectile(Level level, LivingEntity owner) { super(ModEntities.TUSK_NAIL_PROJECTILE.get(), owner, level); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting values: act 1, normal mode, 4.0 damage, firing right, default visual and no
        // visual origin, so a nail that is never configured behaves as a plain act 1 shot.
        this.f_19804_.m_135372_(ACT, 1);
        this.f_19804_.m_135372_(MODE, MODE_NORMAL);
        this.f_19804_.m_135372_(DAMAGE, 4.0F);
        this.f_19804_.m_135372_(BYPASS_HURT_INVULNERABILITY, false);
        this.f_19804_.m_135372_(FIRING_RIGHT, true);
        this.f_19804_.m_135372_(ACT2_Z_EVOLUTION_TRIGGER, false);
        this.f_19804_.m_135372_(VISUAL_STYLE, VISUAL_DEFAULT);
        this.f_19804_.m_135372_(HAS_VISUAL_ORIGIN, false);
        this.f_19804_.m_135372_(VISUAL_ORIGIN_X_BITS, Double.doubleToRawLongBits(0.0D));
        this.f_19804_.m_135372_(VISUAL_ORIGIN_Y_BITS, Double.doubleToRawLongBits(0.0D));
        this.f_19804_.m_135372_(VISUAL_ORIGIN_Z_BITS, Double.doubleToRawLongBits(0.0D));
    }
    /**
     * Shortcut for the four-argument form with the hurt-invulnerability bypass turned off.
     */
    public void configure(int act, int mode, float damage) {
        configure(act, mode, damage, false);
    }
    public void configure(int act, int mode, float damage, boolean bypassHurtInvulnerability) {
        // Clamps every input, e.g. configure(7, -1, -2.0F) stores act 4, MODE_NORMAL and damage
        // 0.0.
        this.f_19804_.m_135381_(ACT, Math.max(1, Math.min(4, act)));
        this.f_19804_.m_135381_(MODE, Math.max(MODE_NORMAL, Math.min(MODE_ACT4_V_RUSH_MARKER, mode)));
        this.f_19804_.m_135381_(DAMAGE, Math.max(0.0F, damage));
        this.f_19804_.m_135381_(BYPASS_HURT_INVULNERABILITY, bypassHurtInvulnerability);
    }
    public int getMode() { return this.f_19804_.m_135370_(MODE); }
    public int getAct() { return this.f_19804_.m_135370_(ACT); }
    /**
     * Only the UUID is kept; resolveLockedGuidedTarget looks the entity up again on each update,
     * so a target that despawns simply stops guidance.
     */
    public void setGuidedTarget(LivingEntity target) { this.guidedTargetUuid = target == null ? null : target.m_20148_(); }
    public void setFiringRight(boolean firingRight) { this.f_19804_.m_135381_(FIRING_RIGHT, firingRight); }
    public boolean isFiringRight() { return this.f_19804_.m_135370_(FIRING_RIGHT); }
    public void setAct2ZEvolutionTrigger(boolean evolutionTrigger) { this.f_19804_.m_135381_(ACT2_Z_EVOLUTION_TRIGGER, evolutionTrigger); }
    public boolean isAct2ZEvolutionTrigger() { return this.f_19804_.m_135370_(ACT2_Z_EVOLUTION_TRIGGER); }
    public int getVisualStyle() { return this.f_19804_.m_135370_(VISUAL_STYLE); }
    public void setVisualStyle(int visualStyle) {
        this.f_19804_.m_135381_(VISUAL_STYLE, visualStyle == VISUAL_MANGA_SHOT ? VISUAL_MANGA_SHOT : VISUAL_DEFAULT);
    }
    public void setVisualOrigin(Vec3 origin) {
        // A null or non-finite origin clears the flag but leaves the old coordinate bits in place;
        // readers must check hasVisualOrigin first.
        if (origin == null || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_) || !Double.isFinite(origin.f_82481_)) {
            this.f_19804_.m_135381_(HAS_VISUAL_ORIGIN, false);
            return;
        }
        this.f_19804_.m_135381_(VISUAL_ORIGIN_X_BITS, Double.doubleToRawLongBits(origin.f_82479_));
        this.f_19804_.m_135381_(VISUAL_ORIGIN_Y_BITS, Double.doubleToRawLongBits(origin.f_82480_));
        this.f_19804_.m_135381_(VISUAL_ORIGIN_Z_BITS, Double.doubleToRawLongBits(origin.f_82481_));
        // The flag is written after the three coordinates.
        this.f_19804_.m_135381_(HAS_VISUAL_ORIGIN, true);
    }
    public boolean hasVisualOrigin() { return this.f_19804_.m_135370_(HAS_VISUAL_ORIGIN); }
    public Vec3 getVisualOrigin() {
        return new Vec3(
                Double.longBitsToDouble(this.f_19804_.m_135370_(VISUAL_ORIGIN_X_BITS)),
                Double.longBitsToDouble(this.f_19804_.m_135370_(VISUAL_ORIGIN_Y_BITS)),
                Double.longBitsToDouble(this.f_19804_.m_135370_(VISUAL_ORIGIN_Z_BITS))
        );
    }
    @Override protected Item m_7881_() { return ModItems.TUSK_NAIL.get(); }
    @Override protected float m_7139_() { return 0.0F; }
    @Override
    protected boolean m_5603_(Entity target) {
        // Part entities are resolved to their living parent, so checks on owner, stands and allies
        // apply to the whole creature.
        LivingEntity resolved = resolveLivingTarget(target);
        if (resolved == null || resolved == m_19749_() || resolved instanceof AbstractStandEntity) {
            return false;
        }
        if (resolved instanceof AbstractHorse horse && horse.m_30614_()) {
            return false;
        }
        // Only a ServerPlayer owner gets the ally and CombatTargetRules checks; nails with any
        // other owner skip them.
        if (m_19749_() instanceof ServerPlayer owner
                && (owner.m_7307_(resolved) || !CombatTargetRules.canReceiveJojoAttack(owner, resolved))) {
            return false;
        }
        // For act 2 and up the inherited check is replaced by three checks on the raw entity
        // passed in (a part, when a part was hit), not on the resolved parent.
        if (getAct() >= 2) {
            return target.m_6084_() && !target.m_5833_() && target.m_6087_();
        }
        return super.m_5603_(target);
    }
    @Override
    public void m_8119_() {
        // Guidance runs only when m_5776_() is false, and only in guided mode or when a locked
        // UUID exists.
        if (!this.m_9236_().m_5776_()
                && (this.f_19804_.m_135370_(MODE) == MODE_GUIDED || guidedTargetUuid != null)) {
            LivingEntity closest = resolveLockedGuidedTarget();
            boolean lockedGuidance = closest != null;
            // The nearest-entity search is used only in MODE_GUIDED; a nail that just has a lost
            // locked target keeps its current velocity.
            if (closest == null && this.f_19804_.m_135370_(MODE) == MODE_GUIDED) {
                closest = this.m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(8.0),
                        living -> living != m_19749_() && living.m_6084_() && m_5603_(living)).stream()
                        .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            }
            if (closest != null) {
                Vec3 desired = closest.m_146892_().m_82546_(m_20182_());
                // The length check avoids normalizing a zero vector when the nail already sits at
                // the target point.
                if (desired.m_82556_() > 1.0E-8) {
                    desired = desired.m_82541_();
                    double guidedSpeed = this.f_19804_.m_135370_(VISUAL_STYLE) == VISUAL_MANGA_SHOT
                            ? MANGA_SHOT_SPEED : 1.75;
                    // A locked target gets a direct heading; an unlocked one blends 0.78 of
                    // velocity with 0.38 of the unit heading. Example: velocity (1.75,0,0),
                    // heading (0,0,1) gives (1.365,0,0.38), normalized (0.963,0,0.268), then
                    // (1.686,0,0.469) at speed 1.75.
                    Vec3 guidedDirection = lockedGuidance
                            ? desired
                            : m_20184_().m_82490_(0.78).m_82549_(desired.m_82490_(0.38)).m_82541_();
                    m_20256_(guidedDirection.m_82490_(guidedSpeed));
                }
            }
        }
        // When the sweep hits an entity and that removes the nail, the inherited update is skipped
        // entirely, so the same step cannot also report a hit.
        if (!this.m_9236_().m_5776_() && getAct() >= 2 && hitAct2PlusEntityWithoutProjectileImpact()) {
            return;
        }
        super.m_8119_();
        // Rescales after the inherited update so a manga-shot nail keeps moving at exactly 9.0 per
        // step while it is alive and moving.
        if (this.f_19804_.m_135370_(VISUAL_STYLE) == VISUAL_MANGA_SHOT && !m_213877_()
                && m_20184_().m_82556_() > 1.0E-8) {
            m_20256_(m_20184_().m_82541_().m_82490_(MANGA_SHOT_SPEED));
        }
        // Server-side lifetime cap: once f_19797_ passes 100 the nail is removed, whether or not
        // it hit anything.
        if (!this.m_9236_().m_5776_() && this.f_19797_ > 100) { m_146870_(); }
    }

    /**
     * Looks one step of velocity ahead and returns true only if an entity lies no farther than the
     * first block collider and handling it removed the nail.
     */
    private boolean hitAct2PlusEntityWithoutProjectileImpact() {
        Vec3 start = m_20182_();
        Vec3 movement = m_20184_();
        // A nearly still nail has no path to sweep, so the inherited update handles it.
        if (movement.m_82556_() <= 1.0E-10) {
            return false;
        }
        Vec3 end = start.m_82549_(movement);
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        // The block hit point sets the squared search limit; when no block is hit, the clip
        // result's location is the segment end.
        double maximumDistanceSqr = start.m_82557_(blockHit.m_82450_());
        // Candidates come from the box swept along the motion and grown by 1.0, filtered by
        // m_5603_ so the same target rules apply as for normal hits.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                this,
                start,
                end,
                m_20191_().m_82369_(movement).m_82400_(1.0),
                this::m_5603_,
                maximumDistanceSqr
        );
        // Checked again against the block distance so that an entity behind a wall is never
        // struck.
        if (entityHit == null || start.m_82557_(entityHit.m_82450_()) > maximumDistanceSqr) {
            return false;
        }
        // Calls the entity-hit handler directly, which ends with m_146870_(), so m_213877_() is
        // normally true afterwards.
        m_5790_(entityHit);
        return m_213877_();
    }

    /**
     * Returns null unless the UUID resolves to a living entity in a ServerLevel that still passes
     * m_6084_, is not removed and passes m_5603_.
     */
    private LivingEntity resolveLockedGuidedTarget() {
        if (guidedTargetUuid == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(guidedTargetUuid);
        LivingEntity target = resolveLivingTarget(entity);
        return target == null || !target.m_6084_() || target.m_213877_() || !m_5603_(target) ? null : target;
    }
    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().m_5776_()) return;
        LivingEntity target = resolveLivingTarget(result.m_82443_());
        // Without a ServerPlayer owner or a living target the nail is removed and nothing else
        // happens.
        if (!(m_19749_() instanceof ServerPlayer owner) || target == null) { m_146870_(); return; }
        int mode = this.f_19804_.m_135370_(MODE);
        int act = this.f_19804_.m_135370_(ACT);
        // The hit entity's own box is used, not the resolved parent's, so impact position and
        // normal match the part that was struck.
        AABB collisionBox = result.m_82443_().m_20191_();
        Vec3 impactPosition = resolveActualImpactPosition(collisionBox);
        TuskSoundManager.playNailHit(owner, impactPosition);
        // MODE_INFINITE nails deal no damage but still play the sound and remove themselves.
        if (mode != MODE_INFINITE) {
            // Zeroing f_19802_ just before m_6469_ lets repeated nails land on a target that was
            // just hit.
            if (this.f_19804_.m_135370_(BYPASS_HURT_INVULNERABILITY)) {
                target.f_19802_ = 0;
            }
            target.m_6469_(resolveImpactDamageSource(owner, act),
                    this.f_19804_.m_135370_(DAMAGE));
        }
        // Both rush-marker modes spawn a role-0 hole tied to the target, then register it and
        // start the matching remote rush; the act 4 V variant flags the hole before registering
        // it.
        if (mode == MODE_RUSH_MARKER || mode == MODE_ACT4_V_RUSH_MARKER) {
            Vec3 surfaceNormal = resolveImpactSurfaceNormal(collisionBox, impactPosition,
                    m_20184_().m_82490_(-1.0));
            int surfaceColor  = findGroundSurfaceColor(target.m_20182_());
            TuskRotationHoleEntity hole = spawnHole(owner, target, impactPosition, surfaceNormal, 0, surfaceColor);
            if (mode == MODE_ACT4_V_RUSH_MARKER) {
                hole.setAct4VRushMarker(true);
                TuskCombatHandler.registerAct4VRemoteRushHole(owner, hole);
                TuskCombatHandler.beginAct4VRemoteRushFromProjectile(owner, target, hole);
            } else {
                TuskCombatHandler.registerAct4RemoteRushHole(owner, hole);
                TuskCombatHandler.beginRemoteRushFromProjectile(owner, target, hole);
            }
        } else if (act >= 2) {
            Vec3 surfaceNormal = resolveImpactSurfaceNormal(collisionBox, impactPosition,
                    m_20184_().m_82490_(-1.0));
            int surfaceColor  = findGroundSurfaceColor(target.m_20182_());
            spawnHole(owner, target, impactPosition, surfaceNormal, 0, surfaceColor);
        }
        m_146870_();
    }

    private DamageSource resolveImpactDamageSource(ServerPlayer owner, int act) {
        // Act 2 and up use the custom nail source; act 1 uses the owner's standard source built
        // from this nail and its owner.
        if (act >= 2) {
            return TuskDamageSources.act2PlusNail(owner.m_9236_(), owner);
        }
        return owner.m_269291_().m_269390_(this, owner);
    }

    /**
     * True exactly when the act is 2 or more, the same threshold that switches on the sweep and
     * hole spawning.
     */
    public boolean bypassesProjectileDefenses() {
        return getAct() >= 2;
    }

    private Vec3 resolveActualImpactPosition(AABB collisionBox) {
        Vec3 start = m_20182_();
        Vec3 movement = m_20184_();
        Vec3 end = start.m_82549_(movement);
        // First tries the exact point where this step's segment enters the target box.
        Optional<Vec3> exactImpact = collisionBox.m_82371_(start, end);
        if (exactImpact.isPresent()) {
            return exactImpact.get();
        }
        // If the segment stops short of the box, retries with the end pushed 0.75 further along
        // the unit direction.
        if (movement.m_82556_() > 1.0E-8) {
            Vec3 extendedEnd = end.m_82549_(movement.m_82541_().m_82490_(0.75));
            exactImpact = collisionBox.m_82371_(start, extendedEnd);
            if (exactImpact.isPresent()) {
                return exactImpact.get();
            }
        }
        // Last resort clamps the segment end into the box, e.g. box x 0..1 with end x 1.4 gives x
        // 1.0.
        return new Vec3(
                Math.max(collisionBox.f_82288_, Math.min(collisionBox.f_82291_, end.f_82479_)),
                Math.max(collisionBox.f_82289_, Math.min(collisionBox.f_82292_, end.f_82480_)),
                Math.max(collisionBox.f_82290_, Math.min(collisionBox.f_82293_, end.f_82481_))
        );
    }

    private static Vec3 resolveImpactSurfaceNormal(AABB box, Vec3 impact, Vec3 fallback) {
        // Distance from the impact point to each of the six faces, ordered to match the normals
        // array below.
        double[] distances = {
                Math.abs(impact.f_82479_ - box.f_82288_),
                Math.abs(impact.f_82479_ - box.f_82291_),
                Math.abs(impact.f_82480_ - box.f_82289_),
                Math.abs(impact.f_82480_ - box.f_82292_),
                Math.abs(impact.f_82481_ - box.f_82290_),
                Math.abs(impact.f_82481_ - box.f_82293_)
        };
        Vec3[] normals = {
                new Vec3(-1.0, 0.0, 0.0),
                new Vec3(1.0, 0.0, 0.0),
                new Vec3(0.0, -1.0, 0.0),
                new Vec3(0.0, 1.0, 0.0),
                new Vec3(0.0, 0.0, -1.0),
                new Vec3(0.0, 0.0, 1.0)
        };
        int nearestFace = 0;
        // Strict comparison keeps the earlier face on ties, so a point on an edge takes the
        // lower-index normal. Example: impact x equal to the box's max x gives distance 0 at index
        // 1 and normal (1,0,0).
        for (int i = 1; i < distances.length; i++) {
            if (distances[i] < distances[nearestFace]) {
                nearestFace = i;
            }
        }
        // A NaN in distances[0] fails every comparison, so nearestFace stays 0 and this check
        // sends the result to the fallback.
        if (Double.isFinite(distances[nearestFace])) {
            return normals[nearestFace];
        }
        // Falls back to the normalized fallback vector, or straight up when that vector is near
        // zero.
        return fallback.m_82556_() > 1.0E-8 ? fallback.m_82541_() : new Vec3(0.0, 1.0, 0.0);
    }

    private static LivingEntity resolveLivingTarget(Entity entity) {
        if (entity instanceof LivingEntity living) {
            return living;
        }
        // Forge part entities count as their living parent; anything else yields null, which
        // callers treat as no valid target.
        if (entity instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity parentLiving) {
            return parentLiving;
        }
        return null;
    }
    @Override
    protected void m_8060_(BlockHitResult result) {
        if (this.m_9236_().m_5776_()) return;
        if (m_19749_() instanceof ServerPlayer owner) {
            TuskSoundManager.playNailHit(owner, result.m_82450_());
            int act = this.f_19804_.m_135370_(ACT);
            boolean evolutionWormholeStarted = false;
            // The evolution needs act 2, the trigger flag, a hit face with positive m_122430_(),
            // owner m_6047_(), m_21223_() at most 30% of m_21233_() (e.g. 6.0 of 20.0) and
            // m_20238_ to the hit point at most 16.0.
            if (act == 2
                    && isAct2ZEvolutionTrigger()
                    && result.m_82434_().m_122430_() > 0
                    && owner.m_6047_()
                    && owner.m_21223_() <= owner.m_21233_() * 0.30F
                    && owner.m_20238_(result.m_82450_()) <= 16.0) {
                // The beginAct3Evolution result decides whether the normal block holes are
                // skipped; a refused evolution falls back to spawning them.
                evolutionWormholeStarted = TuskCombatHandler.beginAct3Evolution(owner, result.m_82450_(), isFiringRight());
            }

            if (act >= 2 && !evolutionWormholeStarted) {
                // The normal comes from the hit face's direction, so the holes sit flat on the
                // struck side.
                Vec3 surfaceNormal = Vec3.m_82528_(result.m_82434_().m_122436_());
                int surfaceColor  = surfaceColorAt(result.m_82425_());
                // Two holes share one position: role 1 is never registered, and the role-0 hole is
                // the one the rush modes hand to TuskCombatHandler.
                spawnHole(owner, null, result.m_82450_(), surfaceNormal, 1, surfaceColor);
                TuskRotationHoleEntity mobileHole = spawnHole(
                        owner, null, result.m_82450_(), surfaceNormal, 0, surfaceColor);
                if (this.f_19804_.m_135370_(MODE) == MODE_RUSH_MARKER) {
                    TuskCombatHandler.registerAct4RemoteRushHole(owner, mobileHole);
                } else if (this.f_19804_.m_135370_(MODE) == MODE_ACT4_V_RUSH_MARKER) {
                    mobileHole.setAct4VRushMarker(true);
                    TuskCombatHandler.registerAct4VRemoteRushHole(owner, mobileHole);
                }
            }
        }
        // Removal happens for every server-side block hit, even when the owner is not a
        // ServerPlayer.
        m_146870_();
    }
    /**
     * Adds the hole to the level before returning it, so callers flag and register a hole that is
     * already spawned.
     */
    private TuskRotationHoleEntity spawnHole(ServerPlayer owner, LivingEntity target, Vec3 position, Vec3 surfaceNormal, int role, int surfaceColor) {
        TuskRotationHoleEntity hole = new TuskRotationHoleEntity(
                this.m_9236_(),
                owner,
                position,
                target,
                surfaceNormal,
                role,
                surfaceColor
        );
        this.m_9236_().m_7967_(hole);
        return hole;
    }
    private int findGroundSurfaceColor(Vec3 around) {
        // Starts 0.2 above the given point so a position exactly on a block top still begins in
        // the block above it.
        BlockPos start = BlockPos.m_274561_(around.f_82479_, around.f_82480_ + 0.2, around.f_82481_);
        // Scans five positions downward (offsets 0 to 4) and takes the first one that is not
        // m_60795_() or whose fluid state is not empty.
        for (int offset = 0; offset <= 4; offset++) {
            BlockPos candidate = start.m_6625_(offset);
            BlockState state = this.m_9236_().m_8055_(candidate);
            if (!state.m_60795_() || !state.m_60819_().m_76178_()) return surfaceColorAt(candidate);
        }
        // When all five positions fail the test, the same fallback color as surfaceColorAt is
        // returned.
        return 0x786F62;
    }
    private int surfaceColorAt(BlockPos blockPos) {
        BlockState state = this.m_9236_().m_8055_(blockPos);
        // Masks to 24 bits, dropping any top byte, e.g. 0xFF123456 becomes 0x123456.
        int color = state.m_284242_(this.m_9236_(), blockPos).f_283871_ & 0xFFFFFF;
        return color == 0 ? 0x786F62 : color;
    }
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Every synced value is written, but the guided UUID and origin coordinates only when
        // present, which the load code mirrors.
        tag.m_128405_("Act", this.f_19804_.m_135370_(ACT));
        tag.m_128405_("Mode", this.f_19804_.m_135370_(MODE));
        tag.m_128350_("Damage", this.f_19804_.m_135370_(DAMAGE));
        tag.m_128379_("BypassHurtInvulnerability", this.f_19804_.m_135370_(BYPASS_HURT_INVULNERABILITY));
        tag.m_128379_("FiringRight", this.f_19804_.m_135370_(FIRING_RIGHT));
        tag.m_128379_("Act2ZEvolutionTrigger", this.f_19804_.m_135370_(ACT2_Z_EVOLUTION_TRIGGER));
        tag.m_128405_("VisualStyle", this.f_19804_.m_135370_(VISUAL_STYLE));
        if (guidedTargetUuid != null) {
            tag.m_128362_("GuidedTarget", guidedTargetUuid);
        }
        tag.m_128379_("HasVisualOrigin", this.f_19804_.m_135370_(HAS_VISUAL_ORIGIN));
        if (this.f_19804_.m_135370_(HAS_VISUAL_ORIGIN)) {
            Vec3 visualOrigin = getVisualOrigin();
            tag.m_128347_("VisualOriginX", visualOrigin.f_82479_);
            tag.m_128347_("VisualOriginY", visualOrigin.f_82480_);
            tag.m_128347_("VisualOriginZ", visualOrigin.f_82481_);
        }
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(ACT, tag.m_128451_("Act"));
        this.f_19804_.m_135381_(MODE, tag.m_128451_("Mode"));
        this.f_19804_.m_135381_(DAMAGE, tag.m_128457_("Damage"));
        this.f_19804_.m_135381_(BYPASS_HURT_INVULNERABILITY, tag.m_128471_("BypassHurtInvulnerability"));
        // A missing "FiringRight" key loads as true, matching the starting value in m_8097_.
        this.f_19804_.m_135381_(FIRING_RIGHT, !tag.m_128441_("FiringRight") || tag.m_128471_("FiringRight"));
        this.f_19804_.m_135381_(ACT2_Z_EVOLUTION_TRIGGER, tag.m_128471_("Act2ZEvolutionTrigger"));
        // Goes through the setter, so any stored style other than VISUAL_MANGA_SHOT loads as
        // VISUAL_DEFAULT.
        setVisualStyle(tag.m_128451_("VisualStyle"));
        guidedTargetUuid = tag.m_128403_("GuidedTarget") ? tag.m_128342_("GuidedTarget") : null;
        // Loading through setVisualOrigin means non-finite saved coordinates leave the flag false.
        if (tag.m_128471_("HasVisualOrigin")) {
            setVisualOrigin(new Vec3(
                    tag.m_128459_("VisualOriginX"),
                    tag.m_128459_("VisualOriginY"),
                    tag.m_128459_("VisualOriginZ")
            ));
        } else {
            this.f_19804_.m_135381_(HAS_VISUAL_ORIGIN, false);
        }
    }
}
