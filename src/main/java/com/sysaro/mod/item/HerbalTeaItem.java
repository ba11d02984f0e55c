package com.sysaro.mod.item;

import net.minecraft.world.item.Item;

/**
 * The tea Tusk's user is drawn holding during the herbal tea sequence. It has no use of its own:
 * the tea is started by the special power key, not by using this item.
 */
public final class HerbalTeaItem extends Item {

    /**
     * Passes the properties through unchanged; no behaviour is overridden.
     */
    public HerbalTeaItem(Properties pProperties) {
        super(pProperties);
    }
}
