/*
 * Chooses, for a given block state, the virtual tool and mining speed that a stand's barrage uses.
 * A profile pairs a ToolTier, whose item list is the set of candidates, with a speed multiplier.
 * selectTool builds an ItemStack for each candidate, asks it for its speed and harvest ability
 * against the state, and returns the best one scaled by the multiplier as a ToolSelection record.
 */
package com.sysaro.mod.stand.mining;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class StandBarrageMiningProfile {
    /**
     * Shared presets, each with multiplier 1.0; DISABLED makes selectTool report an empty stack,
     * zero speed and no harvest.
     */
    public static final StandBarrageMiningProfile DISABLED = new StandBarrageMiningProfile(ToolTier.DISABLED, 1.0F);
    public static final StandBarrageMiningProfile HAND = new StandBarrageMiningProfile(ToolTier.HAND, 1.0F);
    public static final StandBarrageMiningProfile WOOD = new StandBarrageMiningProfile(ToolTier.WOOD, 1.0F);
    public static final StandBarrageMiningProfile STONE = new StandBarrageMiningProfile(ToolTier.STONE, 1.0F);
    public static final StandBarrageMiningProfile IRON = new StandBarrageMiningProfile(ToolTier.IRON, 1.0F);
    public static final StandBarrageMiningProfile DIAMOND = new StandBarrageMiningProfile(ToolTier.DIAMOND, 1.0F);
    public static final StandBarrageMiningProfile NETHERITE = new StandBarrageMiningProfile(ToolTier.NETHERITE, 1.0F);

    private final ToolTier toolTier;
    private final float speedMultiplier;

    public StandBarrageMiningProfile(ToolTier toolTier, float speedMultiplier) {
        // A null tier falls back to DISABLED and the multiplier is floored at 0.05, so 0 or a
        // negative value becomes 0.05 and destroySpeed is never zero for an enabled profile.
        this.toolTier = toolTier == null ? ToolTier.DISABLED : toolTier;
        this.speedMultiplier = Math.max(0.05F, speedMultiplier);
    }

    public boolean enabled() {
        return this.toolTier != ToolTier.DISABLED;
    }

    public ToolTier toolTier() {
        return this.toolTier;
    }

    public float speedMultiplier() {
        return this.speedMultiplier;
    }

    public ToolSelection selectTool(BlockState state) {
        if (state == null || !this.enabled()) {
            return new ToolSelection(ItemStack.f_41583_, 0.0F, false);
        }

        // HAND, with its empty tool list, mines bare-handed: empty stack, speed equal to the
        // multiplier, and harvestable only when state.m_60834_() is false.
        if (this.toolTier.tools().isEmpty()) {
            return new ToolSelection(ItemStack.f_41583_, this.speedMultiplier, !state.m_60834_());
        }

        // The baseline is the bare hand at speed 1; if no listed tool beats it, the empty stack is
        // what gets returned.
        ItemStack bestStack = ItemStack.f_41583_;
        float bestSpeed = 1.0F;
        boolean bestCanHarvest = !state.m_60834_();

        for (Item item : this.toolTier.tools()) {
            ItemStack candidate = new ItemStack(item);
            float candidateSpeed = Math.max(1.0F, candidate.m_41691_(state));
            boolean candidateCanHarvest = !state.m_60834_() || candidate.m_41735_(state);
            // A candidate wins if it can harvest where the current best cannot, or if both match
            // on harvestability and it is strictly faster; ties keep the earlier item. Example:
            // best is empty at (1.0, false), and a candidate with speed 6 that can harvest
            // replaces it.
            if (candidateCanHarvest && !bestCanHarvest || candidateCanHarvest == bestCanHarvest && candidateSpeed > bestSpeed) {
                bestStack = candidate;
                bestSpeed = candidateSpeed;
                bestCanHarvest = candidateCanHarvest;
            }
        }

        // Example: best speed 6 with multiplier 1.5 gives destroySpeed 9.
        return new ToolSelection(bestStack, Math.max(0.0F, bestSpeed * this.speedMultiplier), bestCanHarvest);
    }

    /**
     * Each tier lists the items selectTool tries, in order; DISABLED and HAND have none.
     */
    public enum ToolTier {
        DISABLED(List.of()),
        HAND(List.of()),
        WOOD(List.of(Items.f_42422_, Items.f_42423_, Items.f_42421_, Items.f_42424_, Items.f_42420_)),
        STONE(List.of(Items.f_42427_, Items.f_42428_, Items.f_42426_, Items.f_42429_, Items.f_42425_)),
        IRON(List.of(Items.f_42385_, Items.f_42386_, Items.f_42384_, Items.f_42387_, Items.f_42383_)),
        DIAMOND(List.of(Items.f_42390_, Items.f_42391_, Items.f_42389_, Items.f_42392_, Items.f_42388_)),
        NETHERITE(List.of(Items.f_42395_, Items.f_42396_, Items.f_42394_, Items.f_42397_, Items.f_42393_));

        private final List<Item> tools;

        ToolTier(List<Item> tools) {
            this.tools = tools;
        }

        private List<Item> tools() {
            return this.tools;
        }
    }

    public record ToolSelection(ItemStack stack, float destroySpeed, boolean canHarvest) {
    }
}
