/*
 * Declares a plain item with no behaviour beyond what Item gives it for the supplied properties.
 */
package com.sysaro.mod.item;

import net.minecraft.world.item.Item;

public final class SteelBallItem extends Item {

    public SteelBallItem(Properties pProperties) {
        super(pProperties);
    }
}
