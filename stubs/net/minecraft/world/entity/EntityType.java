// Stand-in for Minecraft's EntityType: only what this mod calls. A type keeps its factory, size, category and
// the settings its builder was given; m_20615_ makes a new entity of the type.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** HORSE */
    public static final EntityType<Horse> f_20457_ = new EntityType<>("minecraft:horse", Horse::new, MobCategory.MISC,
            EntityDimensions.m_20395_(1.3964844F, 1.6F), false, 10, 3);
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = new EntityType<>("minecraft:item", ItemEntity::new, MobCategory.MISC,
            EntityDimensions.m_20395_(0.25F, 0.25F), false, 6, 20);
    /** PLAYER */
    public static final EntityType<Player> f_20532_ = new EntityType<>("minecraft:player", null, MobCategory.MISC,
            EntityDimensions.m_20395_(0.6F, 1.8F), false, 32, 2);
    /** MARKER */
    public static final EntityType<Entity> f_147036_ = new EntityType<>("minecraft:marker", null, MobCategory.MISC,
            EntityDimensions.m_20395_(0.0F, 0.0F), false, 0, Integer.MAX_VALUE);

    private final String id;
    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;

    public EntityType(String id, @Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      boolean fireImmune, int clientTrackingRange, int updateInterval) {
        this.id = id;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    /** create: a new entity of this type in the level (not added to it), or null if the type has no factory. */
    @Nullable
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions m_20680_() { return dimensions; }

    public boolean m_20672_() { return fireImmune; }

    /** clientTrackingRange, in chunks. */
    public int clientTrackingRange() { return clientTrackingRange; }

    /** getDescriptionId: "entity.<namespace>.<path>". */
    public String m_20675_() {
        // This stub builds the key from the id given to the constructor, so an id without a colon
        // gives "entity.minecraft.<id>"; Minecraft builds it from the name the type is registered
        // under.
        int colon = id.indexOf(':');
        return "entity." + (colon < 0 ? "minecraft." + id : id.substring(0, colon) + "." + id.substring(colon + 1));
    }

    @Override
    public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** build: the id is the type's registry name. */
        public EntityType<T> m_20712_(String id) {
            // Minecraft's build also looks up the id among the data fixer's entity types for a
            // saved type and logs when it is missing; this stub only makes the type from the
            // builder's settings.
            return new EntityType<>(id, factory, category, dimensions, fireImmune, clientTrackingRange, updateInterval);
        }
    }
}
