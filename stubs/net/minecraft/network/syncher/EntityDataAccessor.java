// Stand-in for Minecraft's EntityDataAccessor: only what this mod calls (an id).
package net.minecraft.network.syncher;

/**
 * No equals by id here, unlike Minecraft's accessor.
 */
public class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
    }

    public int m_135015_() { return id; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
