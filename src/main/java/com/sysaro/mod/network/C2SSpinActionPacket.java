/*
 * Handles the spin user's steel-ball actions, sent by the client as one action byte plus an
 * optional aim ray. handle runs on the server thread, checks that the sender is a spin user,
 * fetches the player's SpinRuntime state and dispatches on the action: charging, releasing,
 * throwing, precision and Golden Rectangle toggles, and recall. A throw reads the prepared charge
 * from that state and the prepared spin from SpinManager, picks damage, speed and spread, computes
 * a right-hand spawn point and an aim target, then spawns a SteelBallProjectile and records its
 * UUID in the state. findActiveSteelBalls keeps that UUID in step with the balls actually present
 * in every level.
 */
package com.sysaro.mod.network;

import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.sysaro.mod.registry.ModItems;
import com.sysaro.mod.spin.SpinAnimationNames;
import com.sysaro.mod.spin.SpinBalance;
import com.sysaro.mod.spin.SpinData;
import com.sysaro.mod.spin.SpinManager;
import com.sysaro.mod.spin.SpinRuntime;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.tusk.TuskData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class C2SSpinActionPacket {
    /**
     * Action codes travel as a single byte; any value outside 0 to 7 falls into handle's empty
     * default branch and does nothing.
     */
    public static final byte CHARGE_START = 0;
    public static final byte CHARGE_RELEASE = 1;
    public static final byte THROW = 2;
    public static final byte PRECISION_START = 3;
    public static final byte PRECISION_STOP = 4;
    public static final byte GOLDEN_START = 5;
    public static final byte GOLDEN_STOP = 6;
    public static final byte RECALL = 7;

    // Server-side limits for the aim ray supplied by the client.
    private static final double MAX_AIM_START_DISTANCE = 6.0D;
    /**
     * Length of the block and entity ray cast along the aim direction when resolving a crosshair
     * target.
     */
    private static final double STEEL_BALL_AIM_RANGE = 72.0D;

    private final byte action;
    /**
     * False when the packet was built without a ray; then both vectors hold the ray-less default
     * and neither is written to or read from the buffer.
     */
    private final boolean hasAimRay;
    private final Vec3 aimStart;
    private final Vec3 aimDirection;

    public C2SSpinActionPacket(byte action) {
        this(action, false, Vec3.f_82478_, Vec3.f_82478_);
    }

    public C2SSpinActionPacket(byte action, Vec3 aimStart, Vec3 aimDirection) {
        this(action, true, aimStart, aimDirection);
    }

    /**
     * Null vectors are replaced by Vec3.f_82478_, the same value the ray-less constructor stores,
     * so the fields are never null.
     */
    private C2SSpinActionPacket(byte action, boolean hasAimRay, Vec3 aimStart, Vec3 aimDirection) {
        this.action = action;
        this.hasAimRay = hasAimRay;
        this.aimStart = aimStart == null ? Vec3.f_82478_ : aimStart;
        this.aimDirection = aimDirection == null ? Vec3.f_82478_ : aimDirection;
    }

    /**
     * Wire layout is the action byte, the hasAimRay flag, then only when the flag is set six
     * doubles: the three components of the start followed by the three of the direction; decode
     * reads them in exactly this order.
     */
    public static void encode(C2SSpinActionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.action);
        buffer.writeBoolean(packet.hasAimRay);
        if (!packet.hasAimRay) {
            return;
        }

        buffer.writeDouble(packet.aimStart.f_82479_);
        buffer.writeDouble(packet.aimStart.f_82480_);
        buffer.writeDouble(packet.aimStart.f_82481_);
        buffer.writeDouble(packet.aimDirection.f_82479_);
        buffer.writeDouble(packet.aimDirection.f_82480_);
        buffer.writeDouble(packet.aimDirection.f_82481_);
    }

    /**
     * A false flag yields the ray-less constructor, so the handler later passes nulls and the aim
     * falls back to the player's own view.
     */
    public static C2SSpinActionPacket decode(FriendlyByteBuf buffer) {
        byte action = buffer.readByte();
        if (!buffer.readBoolean()) {
            return new C2SSpinActionPacket(action);
        }

        return new C2SSpinActionPacket(
                action,
                true,
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(C2SSpinActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Work is queued onto the server thread, while the packet is marked handled at once, even
        // when the queued task later returns early.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Senders that are not spin users get no response at all, whatever the action.
            if (player == null || !SpinData.isSpinUser(player)) {
                return;
            }

            SpinRuntime.State state = SpinRuntime.state(player);
            switch (packet.action) {
                case CHARGE_START -> {
                    // Charging is allowed once the book has been started or lesson 1 is done;
                    // lesson 1 itself is earned by releasing a charge in the optimal band, so this
                    // is how a new user practices it.
                    if (!SpinData.hasStartedBook(player) && !SpinData.hasCompletedLesson(player, 1)) {
                        showFailure(player, "message.jojo.spin.lesson_locked");
                        return;
                    }
                    if (!hasSteelBallEquipped(player)) {
                        showFailure(player, "message.jojo.spin.requires_steel_ball");
                        return;
                    }
                    // A new charge is refused while one of the player's balls is still in the world.
                    if (!state.isCharging()) {
                        if (!findActiveSteelBalls(player, state).isEmpty()) {
                            showFailure(player, "message.jojo.spin.ball_already_active");
                            return;
                        }
                        // beginCharge is reached only from a non-charging state, so a repeated
                        // CHARGE_START neither restarts the count nor repeats the ball check; the
                        // animation below is resent either way.
                        state.beginCharge();
                    }
                    sendChargeAnimation(player);
                }
                // A release without a running charge does nothing.
                case CHARGE_RELEASE -> releaseCharge(player, state);
                // Without an aim ray the throw receives nulls, which the sanitizers replace with
                // the player's view direction and start point.
                case THROW -> throwSteelBall(player, state,
                        packet.hasAimRay ? packet.aimStart : null,
                        packet.hasAimRay ? packet.aimDirection : null);
                case PRECISION_START -> {
                    // With exactly one lesson done and a companion horse, precision may be
                    // practiced before lesson 2 is completed.
                    boolean lessonTwoTraining = SpinData.getCompletedLessons(player) == 1
                            && SpinData.getCompanionHorseUuid(player).isPresent();
                    if (SpinData.hasCompletedLesson(player, 2) || lessonTwoTraining) {
                        state.setPrecisionMode(true);
                    } else {
                        showFailure(player, "message.jojo.spin.lesson_locked");
                    }
                }
                // Stopping is unconditional, so it also clears a precision mode that was entered
                // through lesson 2 training.
                case PRECISION_STOP -> state.setPrecisionMode(false);
                case GOLDEN_START -> beginGoldenRectangle(player, state);
                case GOLDEN_STOP -> releaseGoldenRectangle(player, state);
                case RECALL -> recallSteelBall(player, state);
                default -> {
                }
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Ends a charge, tells tracking clients to stop the player animation through the reserved stop
     * name, and completes lesson 1 the first time the held ticks fall in the OPTIMAL band; the
     * spin sync is sent even when no lesson changes.
     */
    private static void releaseCharge(ServerPlayer player, SpinRuntime.State state) {
        if (!state.isCharging()) {
            return;
        }
        int chargeTicks = state.releaseCharge();
        ModNetwork.sendPlayerAnimationToTracking(player, "__jojo_stop_player_animation__");
        if (!SpinData.hasCompletedLesson(player, 1)
                && SpinBalance.chargeBand(chargeTicks) == SpinBalance.ChargeBand.OPTIMAL) {
            SpinManager.completeLesson(player, 1);
        }
        ModNetwork.sendSpinSync(player);
    }

    private static void sendChargeAnimation(ServerPlayer player) {
        String baseAnimation = "spin_steel_ball_charge_right";
        // Tusk holders get the Tusk-arm variant only when not riding a horse; mounted players keep
        // the base charge animation.
        String animationName = playerHasTusk(player) && !(player.m_20202_() instanceof Horse)
                ? SpinAnimationNames.forTuskArms(baseAnimation)
                : baseAnimation;
        ModNetwork.sendPlayerAnimationToTracking(player, animationName);
    }

    /**
     * The throw action doubles as a recall: if any owned ball is still in the world, each one is
     * asked to return and nothing new is thrown.
     */
    private static void throwSteelBall(ServerPlayer player, SpinRuntime.State state, Vec3 requestedAimStart,
                                       Vec3 requestedAimDirection) {
        if (!SpinData.hasCompletedLesson(player, 1)) {
            showFailure(player, "message.jojo.spin.lesson_locked");
            return;
        }
        if (!hasSteelBallEquipped(player)) {
            showFailure(player, "message.jojo.spin.requires_steel_ball");
            return;
        }
        // A throw during a charge releases it first, so its lesson check, animation stop and sync
        // happen before the prepared charge is consumed below.
        if (state.isCharging()) {
            releaseCharge(player, state);
        }

        ServerLevel level = player.m_284548_();
        List<SteelBallProjectile> activeBalls = findActiveSteelBalls(player, state);
        if (!activeBalls.isEmpty()) {
            for (SteelBallProjectile activeBall : activeBalls) {
                if (activeBall.requestImmediateReturn()) {
                    playReturnSound(activeBall);
                }
            }
            return;
        }

        int chargeTicks = state.consumePreparedCharge();
        SpinBalance.ChargeBand band = SpinBalance.chargeBand(chargeTicks);
        SpinManager.PreparedSpin preparedSpin = SpinManager.preparedSpin(player);

        // Decide what kind of impact this throw carries: ordinary strike,
        // Golden Rectangle, or complete golden rotation.
        boolean goldenRectangle = preparedSpin.goldenRectangleComplete();
        boolean completeGoldenRotation = preparedSpin.completeGoldenRotation();
        boolean precision = state.isPrecisionMode();

        // Precision throws deal 0; otherwise WEAK gives 2, OPTIMAL 6 and OVERCHARGED 4, raised to
        // at least 10 for a Golden Rectangle and set to 20 for a complete golden rotation.
        // Example: an OVERCHARGED Golden Rectangle throw gives max(4, 10) = 10.
        float baseDamage = precision ? 0.0F : switch (band) {
            case WEAK -> 2.0F;
            case OPTIMAL -> 6.0F;
            case OVERCHARGED -> 4.0F;
        };
        if (goldenRectangle && !precision) {
            baseDamage = Math.max(baseDamage, 10.0F);
        }
        if (completeGoldenRotation && !precision) {
            baseDamage = 20.0F;
        }

        float speed = SpinBalance.ballSpeed(band);
        float inaccuracy = SpinBalance.ballInaccuracy(band);
        int returnAfterTicks = SpinBalance.ballReturnAfterTicks(band);
        // Precision keeps 68% of the band speed with no spread; golden throws then force a speed
        // of at least 2.05, no spread and a return delay of at least 38 ticks, so a precision
        // golden throw still flies at 2.05 or more.
        if (precision) {
            speed *= 0.68F;
            inaccuracy = 0.0F;
        }
        if (goldenRectangle || completeGoldenRotation) {
            speed = Math.max(speed, 2.05F);
            inaccuracy = 0.0F;
            returnAfterTicks = Math.max(returnAfterTicks, 38);
        }

        SteelBallProjectile ball = new SteelBallProjectile(level, player);
        // Precision and golden throws fly on the optimal trajectory regardless of the charge band.
        SpinBalance.ChargeBand trajectoryBand = precision || goldenRectangle || completeGoldenRotation
                ? SpinBalance.ChargeBand.OPTIMAL
                : band;
        // Attachment lasts 200 ticks only for a precision throw charged in the OPTIMAL band and
        // 100 otherwise; the value is passed to configure for every throw.
        int precisionAttachmentTicks = precision && band == SpinBalance.ChargeBand.OPTIMAL ? 200 : 100;
        ball.configure(baseDamage, precision, goldenRectangle, completeGoldenRotation, returnAfterTicks,
                trajectoryBand, precisionAttachmentTicks, preparedSpin.impactSpinDurationTicks(),
                preparedSpin.hasInfiniteImpactSpin());

        // The spawn is computed before aiming so the launch direction can be recomputed from this
        // real spawn point.
        Vec3 spawn = resolveRightHandThrowOrigin(player, requestedAimDirection);
        ball.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);

        CrosshairAim aim;
        if (precision && player.m_20202_() instanceof Horse riddenHorse
                && SpinManager.isOwnedHorse(player, riddenHorse)) {
            // Precision throws from an owned horse aim at the horse itself.
            aim = resolveMountedCompanionHorseAim(riddenHorse, spawn);
        } else {
            aim = resolveCrosshairAim(player, requestedAimStart, requestedAimDirection, spawn,
                    STEEL_BALL_AIM_RANGE);
        }
        ball.setIntendedImpact(aim.livingTarget(), aim.target());
        ball.m_6686_(aim.launchDirection().f_82479_, aim.launchDirection().f_82480_, aim.launchDirection().f_82481_, speed, inaccuracy);

        // Only a successful spawn records the ball, consumes the prepared spin, awards lesson 4
        // and plays the throw animation and sound; if the level refuses the ball, the prepared
        // charge is already consumed and nothing else changes.
        if (level.m_7967_(ball)) {
            state.setActiveBallUuid(ball.m_20148_());
            // Prepared spin is consumed only when it holds gauge or a Golden Rectangle is
            // charging, so an empty preparation is left untouched.
            if (preparedSpin.gauge() > 0 || state.isGoldenRectangleCharging()) {
                SpinManager.consumePreparedSpin(player);
            }
            // Lesson 4 is granted for an unmounted Golden Rectangle throw only when 2 or 3 lessons
            // are already done.
            if (goldenRectangle && !(player.m_20202_() instanceof Horse)) {
                int lessons = SpinData.getCompletedLessons(player);
                if (lessons >= 2 && lessons <= 3) {
                    SpinManager.completeLesson(player, 4);
                }
            }

            state.beginThrowAnimation();
            String throwAnimation = player.m_20202_() instanceof Horse
                    ? "spin_steel_ball_throw_right_mounted"
                    : "spin_steel_ball_throw_right";
            if (playerHasTusk(player) && !(player.m_20202_() instanceof Horse)) {
                throwAnimation = SpinAnimationNames.forTuskArms(throwAnimation);
            }
            ModNetwork.sendPlayerAnimationToTracking(player, throwAnimation);
            // Precision throws play the launch sound at a higher pitch, 1.55 against 1.15.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 0.65F, precision ? 1.55F : 1.15F);
        }
    }

    /**
     * Recall only asks balls to return; each ball's requestImmediateReturn decides whether it
     * accepts, and the sound plays only for those that do.
     */
    private static void recallSteelBall(ServerPlayer player, SpinRuntime.State state) {
        for (SteelBallProjectile activeBall : findActiveSteelBalls(player, state)) {
            if (activeBall.requestImmediateReturn()) {
                playReturnSound(activeBall);
            }
        }
    }

    private static void playReturnSound(SteelBallProjectile ball) {
        // The sound plays only in a server level and at the ball's position, not the player's.
        if (ball.m_9236_() instanceof ServerLevel ballLevel) {
            ballLevel.m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                    SoundEvents.f_12516_, SoundSource.PLAYERS, 0.7F, 1.35F);
        }
    }

    /**
     * Casts a ray from the sanitized start along the sanitized direction up to range, takes the
     * first block hit or the ray end, then swaps in a living entity hit that is strictly closer;
     * the launch direction returned points from the real spawn to that target.
     */
    private static CrosshairAim resolveCrosshairAim(ServerPlayer player, Vec3 requestedAimStart,
                                                    Vec3 requestedAimDirection, Vec3 projectileSpawn,
                                                    double range) {
        Vec3 fallbackDir = player.m_20252_(1.0F).m_82541_();
        Vec3 start = sanitizeAimStart(player, requestedAimStart);
        Vec3 dir = sanitizeAimDirection(requestedAimDirection, fallbackDir);

        Vec3 end = start.m_82549_(dir.m_82490_(range));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // A miss targets the far end of the ray, for example 72 blocks ahead of the start, so a
        // throw into open air still has a point to converge on.
        Vec3 target = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        LivingEntity livingTarget = null;


        double blockDistanceSqr = start.m_82557_(target);
        // Entities are searched in the ray's bounding box grown by 1, filtered by
        // isValidCrosshairTarget and limited to the squared distance of the block point.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, start, end,
                new AABB(start, end).m_82400_(1.0D),
                entity -> isValidCrosshairTarget(player, entity),
                blockDistanceSqr);
        // Only a living entity strictly closer than the block point replaces the target, so an
        // entity standing exactly at the wall keeps the block point.
        if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity living
                && start.m_82557_(entityHit.m_82450_()) < blockDistanceSqr) {
            target = entityHit.m_82450_();
            livingTarget = living;
        }

        // Recompute the launch ray from the projectile's real spawn position so a
        // right-hand throw still converges on the crosshair target.
        Vec3 toTarget = target.m_82546_(projectileSpawn);
        // If the target is within 0.25 of the spawn (0.0625 squared) or no more than 0.05 ahead of
        // it along the aim direction, the raw aim direction is kept, so the ball is never launched
        // backwards toward a point behind the hand.
        if (toTarget.m_82556_() < 0.0625D || toTarget.m_82526_(dir) <= 0.05D) {
            return new CrosshairAim(target, dir, livingTarget);
        }
        return new CrosshairAim(target, toTarget.m_82541_(), livingTarget);
    }

    /**
     * Aims at a point on the ridden horse, raised by 0.62 of m_20206_, shifted sideways by 0.48 of
     * m_20205_ and 0.08 along its facing, with the angle f_20883_ converted from degrees using
     * pi/180.
     */
    private static CrosshairAim resolveMountedCompanionHorseAim(Horse horse, Vec3 projectileSpawn) {
        double yawRadians = horse.f_20883_ * 0.017453292F;
        Vec3 horseForward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 horseRight = new Vec3(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
        Vec3 base = horse.m_20182_().m_82520_(0.0D, horse.m_20206_() * 0.62D, 0.0D);
        Vec3 target = base.m_82549_(horseRight.m_82490_(horse.m_20205_() * 0.48D))
                .m_82549_(horseForward.m_82490_(0.08D));

        Vec3 toTarget = target.m_82546_(projectileSpawn);
        // When spawn and target coincide within 1e-6 squared, the ball is sent straight down
        // rather than normalizing a zero vector.
        Vec3 direction = toTarget.m_82556_() < 1.0E-6D ? new Vec3(0.0D, -1.0D, 0.0D) : toTarget.m_82541_();
        return new CrosshairAim(target, direction, horse);
    }

    /**
     * Places the spawn 0.48 below the point m_146892_ returns, 0.36 to the side of the horizontal
     * aim and 0.18 along it. The horizontal aim falls back to the view direction and then to +z
     * when nearly vertical, so a throw aimed straight up or down still gets a sideways offset.
     */
    private static Vec3 resolveRightHandThrowOrigin(ServerPlayer player, Vec3 requestedAimDirection) {
        Vec3 fallbackDir = player.m_20252_(1.0F).m_82541_();
        Vec3 aimDirection = sanitizeAimDirection(requestedAimDirection, fallbackDir);
        Vec3 horizontal = new Vec3(aimDirection.f_82479_, 0.0D, aimDirection.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6D) {
            horizontal = new Vec3(fallbackDir.f_82479_, 0.0D, fallbackDir.f_82481_);
        }
        if (horizontal.m_82556_() < 1.0E-6D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontal = horizontal.m_82541_();
        }

        // Mapping (x, z) to (-z, x) gives the horizontal perpendicular; for example aim (0, 0, 1)
        // yields (-1, 0, 0).
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
        return player.m_146892_()
                .m_82520_(0.0D, -0.48D, 0.0D)
                .m_82549_(right.m_82490_(0.36D))
                .m_82549_(horizontal.m_82490_(0.18D));
    }

    /**
     * Rejects the thrower, the entity it rides and entities for which m_20365_(player) is true,
     * then anything failing m_6084_ or m_6087_ or not living; stands pass only when owned by
     * someone else.
     */
    private static boolean isValidCrosshairTarget(ServerPlayer player, Entity entity) {
        if (entity == player || entity == player.m_20202_() || entity.m_20365_(player)) {
            return false;
        }
        if (!entity.m_6084_() || !entity.m_6087_() || !(entity instanceof LivingEntity)) {
            return false;
        }
        if (entity instanceof AbstractStandEntity stand) {
            // A stand with no owner counts as a valid target.
            return stand.getOwnerUuid().map(uuid -> !uuid.equals(player.m_20148_())).orElse(true);
        }
        return true;
    }

    private record CrosshairAim(Vec3 target, Vec3 launchDirection, LivingEntity livingTarget) {
    }

    /**
     * Gathers the player's live owned balls across every server level, first by the tracked UUID
     * and then by scanning all entities, dropping duplicates by UUID.
     */
    private static List<SteelBallProjectile> findActiveSteelBalls(ServerPlayer player, SpinRuntime.State state) {
        List<SteelBallProjectile> found = new ArrayList<>();
        UUID activeUuid = state.getActiveBallUuid();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            if (activeUuid != null) {
                Entity tracked = level.m_8791_(activeUuid);
                if (tracked instanceof SteelBallProjectile ball
                        && ball.m_6084_() && !ball.m_213877_() && ball.isOwnedBy(player)) {
                    found.add(ball);
                }
            }
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof SteelBallProjectile ball
                        && ball.m_6084_() && !ball.m_213877_() && ball.isOwnedBy(player)
                        && found.stream().noneMatch(existing -> existing.m_20148_().equals(ball.m_20148_()))) {
                    found.add(ball);
                }
            }
        }
        // The tracked UUID is reset to the first ball found, or null when none remain, so a ball
        // that has gone never blocks a new charge.
        state.setActiveBallUuid(found.isEmpty() ? null : found.get(0).m_20148_());
        return found;
    }

    private static Vec3 sanitizeAimStart(ServerPlayer player, Vec3 requested) {
        Vec3 fallback = player.m_146892_();
        // A start that is not finite or lies more than 6 from the fallback (compared squared,
        // against 36) is replaced, so the ray can never begin far from the player.
        if (!isFinite(requested) || requested.m_82557_(fallback) > MAX_AIM_START_DISTANCE * MAX_AIM_START_DISTANCE) {
            return fallback;
        }
        return requested;
    }

    private static Vec3 sanitizeAimDirection(Vec3 requested, Vec3 fallback) {
        // Non-finite directions and near-zero ones (squared length below 1e-6) fall back; valid
        // ones are normalized, so callers always get a unit vector or the fallback.
        if (!isFinite(requested) || requested.m_82556_() < 1.0E-6D) {
            return fallback;
        }
        return requested.m_82541_();
    }

    /**
     * Null counts as not finite, which is how the ray-less throw path reaches the fallbacks.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private static void beginGoldenRectangle(ServerPlayer player, SpinRuntime.State state) {
        // SpinManager decides whether the conditions are met; a false result only shows a message
        // here.
        if (!SpinManager.beginGoldenRectangle(player)) {
            showFailure(player, "message.jojo.spin.golden_conditions_missing");
        }
    }

    private static void releaseGoldenRectangle(ServerPlayer player, SpinRuntime.State state) {
        SpinManager.releaseGoldenRectangle(player);
    }


    private static boolean hasSteelBallEquipped(ServerPlayer player) {
        return player.m_21205_().m_150930_(ModItems.STEEL_BALL.get());
    }

    private static boolean playerHasTusk(ServerPlayer player) {
        // Any unlocked Tusk act above 0 selects the Tusk-arm animation variants.
        return TuskData.getUnlockedAct(player) > 0;
    }

    private static void showFailure(ServerPlayer player, String translationKey) {
        // All refusals in this class are reported through this one call with a translation key.
        player.m_5661_(Component.m_237115_(translationKey), true);
    }
}
