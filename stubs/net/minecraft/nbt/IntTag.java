// Stand-in for Minecraft's IntTag: a int value in a compound.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public IntTag(int value) {
        super(value, 3);
    }
}
