// Stand-in for Minecraft's ByteTag: a byte value in a compound.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public ByteTag(byte value) {
        super(value, 1);
    }
}
