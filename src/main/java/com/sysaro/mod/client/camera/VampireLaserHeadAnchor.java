/*
 * Tracks, per player UUID, where the player's two model eyes sit in the world and which way the
 * head faces, for use while a vampire laser or weak-ultimate effect is active on that player.
 * updateFromHeadModel computes the anchor from the player model's head part: it builds a yaw
 * basis, places the head pivot, rotates eye offsets and unit axes by the head's rotation, and
 * converts pixels to blocks. It stores the result with the current game time in a shared static
 * map. getFresh then hands out only recent entries, and both methods remove old or invalid ones.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.effect.VampireLaserClientEffects;
import com.sysaro.mod.client.effect.VampireWeakUltimateClientEffects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VampireLaserHeadAnchor
{
    private static final double MODEL_HEIGHT_PIXELS = 24.0D;
    private static final double EYE_X_PIXELS = 1.7D;
    private static final double EYE_Y_PIXELS = -4.05D;
    private static final double EYE_Z_PIXELS = -4.15D;
    /**
     * Shared mutable state, keyed by player UUID; entries are written only by updateFromHeadModel
     * and removed on inactivity, bad input, staleness or clear().
     */
    private static final Map<UUID, HeadAnchor> HEADS = new HashMap<>();

    private VampireLaserHeadAnchor()
    {
    }

    public static void updateFromHeadModel(PlayerModel<AbstractClientPlayer> model, Player player, float partialTick)
    {
        if (model == null || player == null) return;
        // An anchor is kept only while one of the two effects applies to this player, so a
        // finished effect leaves no stale entry behind.
        if (!VampireLaserClientEffects.isActiveFor(player) && !VampireWeakUltimateClientEffects.isActiveForCaster(player))
        {
            HEADS.remove(player.m_20148_());
            return;
        }

        ModelPart head = model.f_102808_;
        if (head == null)
        {
            HEADS.remove(player.m_20148_());
            return;
        }

        // Position and yaw are interpolated between the previous and current tick by partialTick,
        // so the anchor follows the rendered model rather than the last tick.
        Vec3 playerPos = new Vec3(Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()), Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()), Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()));
        float yaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        ModelBasis basis = modelBasis(yaw);
        // Subtracting 24 pixels before the Y negation lifts the origin: a head pivot at y 0
        // becomes 24 pixels, or 1.5 blocks, above the player position.
        Vec3 headOrigin = modelPointToWorld(playerPos, basis, head.f_104200_, head.f_104201_ - MODEL_HEIGHT_PIXELS, head.f_104202_);
        // The two eyes mirror each other across model X at 1.7 pixels, sit 4.05 pixels above the
        // pivot and 4.15 pixels forward, once Y and Z are negated.
        Vec3 leftEye = transformedPoint(headOrigin, basis, head, EYE_X_PIXELS, EYE_Y_PIXELS, EYE_Z_PIXELS);
        Vec3 rightEye = transformedPoint(headOrigin, basis, head, -EYE_X_PIXELS, EYE_Y_PIXELS, EYE_Z_PIXELS);
        Vec3 forward = transformedDirection(basis, head, 0.0D, 0.0D, -1.0D);
        Vec3 headRight = transformedDirection(basis, head, -1.0D, 0.0D, 0.0D);
        Vec3 headUp = transformedDirection(basis, head, 0.0D, -1.0D, 0.0D);
        // Only the eyes and forward are checked; a non-finite or near-zero forward cannot be
        // normalised into a usable direction.
        if (!isFinite(leftEye) || !isFinite(rightEye) || !isFinite(forward) || forward.m_82556_() < 0.000001D)
        {
            HEADS.remove(player.m_20148_());
            return;
        }

        HEADS.put(player.m_20148_(), new HeadAnchor(leftEye, rightEye, forward.m_82541_(), headRight.m_82541_(), headUp.m_82541_(), player.m_9236_().m_46467_()));
        pruneStale(player.m_9236_().m_46467_());
    }

    /**
     * An anchor counts as fresh for up to 2 game ticks: recorded at time 100, it is returned at
     * 102 and removed, giving null, at 103.
     */
    public static HeadAnchor getFresh(Player player)
    {
        if (player == null) return null;
        HeadAnchor anchor = HEADS.get(player.m_20148_());
        if (anchor == null) return null;
        if (player.m_9236_().m_46467_() - anchor.gameTime > 2L)
        {
            HEADS.remove(player.m_20148_());
            return null;
        }
        return anchor;
    }

    public static void clear()
    {
        HEADS.clear();
    }

    private static Vec3 transformedPoint(Vec3 origin, ModelBasis basis, ModelPart head, double x, double y, double z)
    {
        Vec3 rotated = rotateModelVector(x, y, z, head.f_104203_, head.f_104204_, head.f_104205_);
        return modelPointToWorld(origin, basis, rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
    }

    private static Vec3 transformedDirection(ModelBasis basis, ModelPart head, double x, double y, double z)
    {
        Vec3 rotated = rotateModelVector(x, y, z, head.f_104203_, head.f_104204_, head.f_104205_);
        return modelDirectionToWorld(basis, rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
    }

    /**
     * The basis turns with the yaw: yaw 0 gives modelX (1,0,0) and backward (0,0,1), while yaw 90
     * gives modelX (0,0,1) and backward (-1,0,0).
     */
    private static ModelBasis modelBasis(float yaw)
    {
        float radians = yaw * ((float)Math.PI / 180.0F);
        Vec3 modelX = new Vec3(Mth.m_14089_(radians), 0.0D, Mth.m_14031_(radians));
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 modelBackward = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        return new ModelBasis(modelX, up, modelBackward);
    }

    // Model coordinates are in pixels; one pixel is 1/16 of a block.
    private static Vec3 modelPointToWorld(Vec3 origin, ModelBasis basis, double x, double y, double z)
    {
        Vec3 world = modelDirectionToWorld(basis, x, y, z);
        return origin.m_82549_(world.m_82490_(0.0625D));
    }

    // Model Y points down and model Z points forward, so both are negated.
    private static Vec3 modelDirectionToWorld(ModelBasis basis, double x, double y, double z)
    {
        return basis.modelX.m_82490_(x).m_82549_(basis.worldUp.m_82490_(-y)).m_82549_(basis.modelBackward.m_82490_(-z));
    }

    // Applies the part rotation in X, then Y, then Z order.
    private static Vec3 rotateModelVector(double x, double y, double z, float xRot, float yRot, float zRot)
    {
        double cosX = Math.cos(xRot);
        double sinX = Math.sin(xRot);
        double cosY = Math.cos(yRot);
        double sinY = Math.sin(yRot);
        double cosZ = Math.cos(zRot);
        double sinZ = Math.sin(zRot);
        // Rotation about X mixes Y and Z; the next pair rotates X and the new Z about Y; the
        // return rotates X and Y about Z.
        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;
        double x2 = x;
        double x1 = x2 * cosY + z1 * sinY;
        double z2 = -x2 * sinY + z1 * cosY;
        double y2 = y1;
        return new Vec3(x1 * cosZ - y2 * sinZ, x1 * sinZ + y2 * cosZ, z2);
    }

    /**
     * Runs only after a successful update and drops entries more than 20 ticks old, such as those
     * of players who are no longer rendered.
     */
    private static void pruneStale(long currentGameTime)
    {
        Iterator<Map.Entry<UUID, HeadAnchor>> iterator = HEADS.entrySet().iterator();
        while (iterator.hasNext())
        {
            if (currentGameTime - iterator.next().getValue().gameTime > 20L)
            {
                iterator.remove();
            }
        }
    }

    /**
     * Null or any NaN or infinite component counts as not finite.
     */
    private static boolean isFinite(Vec3 value)
    {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    public record HeadAnchor(Vec3 leftEye, Vec3 rightEye, Vec3 forward, Vec3 right, Vec3 up, long gameTime)
    {
        public Vec3 center()
        {
            // The midpoint of the two eyes.
            return leftEye.m_82549_(rightEye).m_82490_(0.5D);
        }
    }

    private record ModelBasis(Vec3 modelX, Vec3 worldUp, Vec3 modelBackward)
    {
    }
}
