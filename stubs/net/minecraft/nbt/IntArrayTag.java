// Stand-in for Minecraft's IntArrayTag: an int array in a compound (UUIDs are kept as four ints).
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public byte m_7060_() { return 11; }

    public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    public int[] getAsIntArray() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints [1, 2], not Minecraft's [I;1,2].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
