// Stand-in for Minecraft's Mob: only what this mod calls (no-AI flag, target, navigation, persistence); a player's use
// on a mob goes to its mobInteract.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private boolean noAi;
    private boolean aggressive;
    private boolean persistenceRequired;
    @Nullable private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        // Only follow range is added here; Minecraft's version also adds attack knockback.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    public boolean m_21525_() { return noAi; }

    public PathNavigation m_21573_() { return navigation; }

    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }

    @Nullable
    public LivingEntity m_5448_() { return target; }

    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }

    public boolean m_21523_() { return false; }

    public void m_21530_() { this.persistenceRequired = true; }

    public boolean m_6785_(double distanceToClosestPlayer) { return !persistenceRequired; }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }

    /** What a kind of mob does when a player uses it (PASS here). */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
}
