// Stand-in for Minecraft's FloatTag: a float value in a compound.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    public FloatTag(float value) {
        super(value, 5);
    }
}
