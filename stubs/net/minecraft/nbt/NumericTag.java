// Stand-in for Minecraft's NumericTag: the number tags (byte, int, long, float, double) the compound keeps.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected final Number value;
    private final byte id;

    protected NumericTag(Number value, int id) {
        this.value = value;
        this.id = (byte) id;
    }

    public byte m_7060_() { return id; }

    public Tag m_6426_() { return this; }

    public Number getAsNumber() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * No type suffix, unlike Minecraft's 1b or 5L.
     */
    @Override
    public String toString() { return value.toString(); }
}
