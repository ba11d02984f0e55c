// Stand-in for Minecraft's Items: only what this mod calls (plain items; of the tools, pickaxes keep their tier speed
// and harvest the stand-in's tool-requiring blocks, which are all pickaxe blocks such as stone).
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public class Items {
    /** AIR */
    public static final Item f_41852_ = new Item(new Item.Properties());
    /** SUNFLOWER */
    public static final Item f_42206_ = new Item(new Item.Properties());
    /** IRON_SWORD, IRON_SHOVEL, IRON_PICKAXE, IRON_AXE, IRON_HOE */
    public static final Item f_42383_ = tool(), f_42384_ = tool(), f_42385_ = pickaxe(6.0F), f_42386_ = tool(), f_42387_ = tool();
    /** DIAMOND_SWORD, DIAMOND_SHOVEL, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_HOE */
    public static final Item f_42388_ = tool(), f_42389_ = tool(), f_42390_ = pickaxe(8.0F), f_42391_ = tool(), f_42392_ = tool();
    /** NETHERITE_SWORD, NETHERITE_SHOVEL, NETHERITE_PICKAXE, NETHERITE_AXE, NETHERITE_HOE */
    public static final Item f_42393_ = tool(), f_42394_ = tool(), f_42395_ = pickaxe(9.0F), f_42396_ = tool(), f_42397_ = tool();
    /** WOODEN_SWORD, WOODEN_SHOVEL, WOODEN_PICKAXE, WOODEN_AXE, WOODEN_HOE */
    public static final Item f_42420_ = tool(), f_42421_ = tool(), f_42422_ = pickaxe(2.0F), f_42423_ = tool(), f_42424_ = tool();
    /** STONE_SWORD, STONE_SHOVEL, STONE_PICKAXE, STONE_AXE, STONE_HOE */
    public static final Item f_42425_ = tool(), f_42426_ = tool(), f_42427_ = pickaxe(4.0F), f_42428_ = tool(), f_42429_ = tool();
    /** SADDLE */
    public static final Item f_42450_ = new Item(new Item.Properties().m_41487_(1));
    /** NAUTILUS_SHELL */
    public static final Item f_42715_ = new Item(new Item.Properties());

    private static Item tool() {
        return new Item(new Item.Properties().m_41487_(1));
    }

    private static Item pickaxe(float tierSpeed) {
        return new Item(new Item.Properties().m_41487_(1)) {
            @Override
            public float m_8102_(ItemStack stack, BlockState state) { return state.m_60834_() ? tierSpeed : 1.0F; }

            @Override
            public boolean m_8096_(BlockState state) { return state.m_60834_(); }
        };
    }
}
