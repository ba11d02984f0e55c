// Stand-in for Minecraft's EntityDataAccessor: only what this mod calls (an id and the value's serializer).
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int m_135015_() { return id; }

    public EntityDataSerializer<T> m_135016_() { return serializer; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
