// Stand-in for Minecraft's LongTag: a long value in a compound.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    public LongTag(long value) {
        super(value, 4);
    }
}
