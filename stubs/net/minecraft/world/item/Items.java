// Stand-in for Minecraft's Items: only what this mod calls (plain items; tools have no tiers here).
package net.minecraft.world.item;

public class Items {
    /** AIR */
    public static final Item f_41852_ = new Item(new Item.Properties());
    /** SUNFLOWER */
    public static final Item f_42206_ = new Item(new Item.Properties());
    /** IRON_SWORD, IRON_SHOVEL, IRON_PICKAXE, IRON_AXE, IRON_HOE */
    public static final Item f_42383_ = tool(), f_42384_ = tool(), f_42385_ = tool(), f_42386_ = tool(), f_42387_ = tool();
    /** DIAMOND_SWORD, DIAMOND_SHOVEL, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_HOE */
    public static final Item f_42388_ = tool(), f_42389_ = tool(), f_42390_ = tool(), f_42391_ = tool(), f_42392_ = tool();
    /** NETHERITE_SWORD, NETHERITE_SHOVEL, NETHERITE_PICKAXE, NETHERITE_AXE, NETHERITE_HOE */
    public static final Item f_42393_ = tool(), f_42394_ = tool(), f_42395_ = tool(), f_42396_ = tool(), f_42397_ = tool();
    /** WOODEN_SWORD, WOODEN_SHOVEL, WOODEN_PICKAXE, WOODEN_AXE, WOODEN_HOE */
    public static final Item f_42420_ = tool(), f_42421_ = tool(), f_42422_ = tool(), f_42423_ = tool(), f_42424_ = tool();
    /** STONE_SWORD, STONE_SHOVEL, STONE_PICKAXE, STONE_AXE, STONE_HOE */
    public static final Item f_42425_ = tool(), f_42426_ = tool(), f_42427_ = tool(), f_42428_ = tool(), f_42429_ = tool();
    /** SADDLE */
    public static final Item f_42450_ = new Item(new Item.Properties().m_41487_(1));
    /** NAUTILUS_SHELL */
    public static final Item f_42715_ = new Item(new Item.Properties());

    private static Item tool() {
        return new Item(new Item.Properties().m_41487_(1));
    }
}
