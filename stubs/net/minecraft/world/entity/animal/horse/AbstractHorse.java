// Stand-in for Minecraft's AbstractHorse: only what this mod calls (tamed state and owner; the first passenger, if a
// player, controls it).
package net.minecraft.world.entity.animal.horse;

import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private boolean tamed;
    @Nullable private UUID ownerUuid;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** isTamed */
    public boolean m_30614_() { return tamed; }

    /** tameWithName: tamed, owned by the player. */
    public boolean m_30637_(Player player) {
        this.ownerUuid = player.m_20148_();
        this.tamed = true;
        return true;
    }

    @Nullable
    @Override
    public UUID m_21805_() { return ownerUuid; }

    @Nullable
    @Override
    public LivingEntity m_6688_() {
        List<Entity> passengers = m_146897_();
        return !passengers.isEmpty() && passengers.get(0) instanceof Player player ? player : null;
    }
}
