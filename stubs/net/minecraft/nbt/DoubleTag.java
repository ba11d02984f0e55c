// Stand-in for Minecraft's DoubleTag: a double value in a compound.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    public DoubleTag(double value) {
        super(value, 6);
    }
}
