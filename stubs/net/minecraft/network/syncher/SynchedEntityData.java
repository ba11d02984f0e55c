// Stand-in for Minecraft's SynchedEntityData: only what this mod calls. Ids are numbered per entity class (after
// those of its superclasses); each entity keeps the values its accessors define, by id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /**
     * No cap at 254 ids here, unlike Minecraft's defineId.
     */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int next;
        if (ID_COUNTS.containsKey(owner)) {
            next = ID_COUNTS.get(owner);
        } else {
            next = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    next = ID_COUNTS.get(c);
                    break;
                }
            }
        }
        ID_COUNTS.put(owner, next + 1);
        return new EntityDataAccessor<>(next, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (values.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + " in " + entity.getClass().getName());
        }
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        int id = accessor.m_135015_();
        if (!values.containsKey(id)) {
            throw new IllegalArgumentException("Unknown data id " + id + " in " + entity.getClass().getName());
        }
        return (T) values.get(id);
    }

    /**
     * Only stores: Minecraft's set also calls the entity's onSyncedDataUpdated when the value
     * changes.
     */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (!values.containsKey(id)) {
            throw new IllegalArgumentException("Unknown data id " + id + " in " + entity.getClass().getName());
        }
        values.put(id, value);
    }

    /** assignValues: takes every value of the same entity's data on the other side, as the data packet does. */
    public void assignValues(SynchedEntityData from) {
        values.putAll(from.values);
    }
}
