// Stand-in for Minecraft's BuiltInLootTables: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    public static final ResourceLocation f_78764_ = new ResourceLocation("minecraft", "chests/desert_pyramid");
}
