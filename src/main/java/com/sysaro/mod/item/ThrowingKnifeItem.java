/*
 * Defines a knife item that is held with the bow pose and spawns a knife in m_5551_, with damage
 * and speed scaled by the held time. m_7203_ begins holding unless the player's m_36335_ object
 * reports m_41519_ for this item. m_5551_ turns the held time into a charge and scales it through
 * TheWorldBalance. On a ServerLevel it spawns a ThrownKnifeEntity and plays a sound, and on both
 * sides it then records 10 on m_36335_ and increments a stat.
 */
package com.sysaro.mod.item;

import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.stand.theworld.TheWorldBalance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class ThrowingKnifeItem extends Item {

    public ThrowingKnifeItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public int m_8105_(ItemStack pStack) {
        // m_5551_ subtracts pTimeCharged from this 72000 to get the charge.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack pStack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        ItemStack stack = pPlayer.m_21120_(pUsedHand);
        if (pPlayer.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        pPlayer.m_6672_(pUsedHand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack pStack, Level pLevel, LivingEntity pEntity, int pTimeCharged) {
        if (!(pEntity instanceof Player player)) {
            return;
        }

        // The charge is 72000 minus pTimeCharged, floored at 0. For example, a pTimeCharged of
        // 71980 gives a charge of 20, while 72000 or more gives 0 and returns with no knife, no
        // record and no stat.
        int charge = Math.max(0, m_8105_(pStack) - pTimeCharged);
        if (charge <= 0) {
            return;
        }

        // The scaled charge feeds both the knife damage and the launch speed below.
        int balancedCharge = TheWorldBalance.scaleThrowingKnifeItemCharge(charge);

        // Only a ServerLevel spawns the entity and plays the sound; the record and stat at the end
        // still run on both sides.
        if (!pLevel.m_5776_() && pLevel instanceof ServerLevel serverLevel) {
            ThrownKnifeEntity knife = new ThrownKnifeEntity(serverLevel, player);
            // 8 and true are passed as fixed combat values alongside the scaled damage.
            knife.setCombatValues(TheWorldBalance.knifeDamage(balancedCharge), 8, true);
            knife.m_37251_(
                player,
                player.m_146909_(),
                player.m_146908_(),
                0.0F,
                TheWorldBalance.knifeSpeed(balancedCharge),
                0.15F
            );
            serverLevel.m_7967_(knife);

            serverLevel.m_6263_(
                null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_,
                SoundSource.PLAYERS,
                0.55F,
                1.35F
            );
        }

        player.m_36335_().m_41524_(this, 10);
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }
}
