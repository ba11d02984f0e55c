// Stand-in for Minecraft's StringTag: a string value in a compound.
package net.minecraft.nbt;

/**
 * A plain string value.
 */
public class StringTag implements Tag {
    private final String value;

    public StringTag(String value) {
        this.value = value;
    }

    public byte m_7060_() { return 8; }

    public Tag m_6426_() { return this; }

    public String getAsString() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * This stub wraps the value in double quotes without escaping it, while the game's StringTag
     * picks the quote character and escapes quotes and backslashes.
     */
    @Override
    public String toString() { return "\"" + value + "\""; }
}
