// Stand-in for Minecraft's AbstractHorse: only what this mod calls (tamed state and owner, the saddle, kept in its
// synched data as the game does; the first passenger, if a player, controls a saddled horse and steers it by his input
// as it travels). A right click with a saddle fits it; on a tamed horse, mounts it.
package net.minecraft.world.entity.animal.horse;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private static final EntityDataAccessor<Boolean> DATA_TAMED = SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SADDLED = SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.m_135353_(AbstractHorse.class, EntityDataSerializers.f_135041_);

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_TAMED, false);
        f_19804_.m_135372_(DATA_SADDLED, false);
        f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    /** isTamed */
    public boolean m_30614_() { return f_19804_.m_135370_(DATA_TAMED); }

    /** tameWithName: tamed, owned by the player. */
    public boolean m_30637_(Player player) {
        f_19804_.m_135381_(DATA_OWNER, Optional.of(player.m_20148_()));
        f_19804_.m_135381_(DATA_TAMED, true);
        return true;
    }

    @Nullable
    @Override
    public UUID m_21805_() { return f_19804_.m_135370_(DATA_OWNER).orElse(null); }

    private boolean isSaddled() { return f_19804_.m_135370_(DATA_SADDLED); }

    /** A saddle in hand is fitted (the stack shrinks); otherwise a tamed horse with no rider is mounted. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Any horse takes a saddle here, unlike the game, where only a tamed horse can be saddled.
        if (stack.m_150930_(Items.f_42450_) && !isSaddled()) {
            f_19804_.m_135381_(DATA_SADDLED, true);
            stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }
        // Only a tamed horse is mounted here; in the game an untamed one can be ridden too.
        if (m_30614_() && !m_20160_() && player.m_20329_(this)) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** The rider who steers: the first passenger, if a player, on a saddled horse. */
    @Nullable
    @Override
    public LivingEntity m_6688_() {
        List<Entity> passengers = m_146897_();
        return isSaddled() && !passengers.isEmpty() && passengers.get(0) instanceof Player player ? player : null;
    }

    /**
     * travel: ridden by its controlling player, it faces his way and goes by his input (half as fast sideways, a
     * quarter as fast backwards).
     */
    @Override
    protected void travel(Vec3 input) {
        if (m_6688_() instanceof Player rider) {
            m_146922_(rider.m_146908_());
            input = new Vec3(rider.xxa * 0.5F, 0.0D, rider.zza <= 0.0F ? rider.zza * 0.25F : rider.zza);
        }
        super.travel(input);
    }
}
