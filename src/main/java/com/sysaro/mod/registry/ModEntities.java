/*
 * Defines seven entity types for the jojo namespace. Each is a lazily run supplier that configures
 * an EntityType builder from the entity class's constructor reference and MobCategory.MISC. The
 * suppliers run only after register has attached ENTITY_TYPES to the mod event bus and Forge fires
 * registration. Other classes, such as ModEntityAttributes, then read the types through the
 * RegistryObject fields.
 */
package com.sysaro.mod.registry;

import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.sysaro.mod.entity.projectile.SteelBallProjectile;
import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * The namespace jojo matches the one used by the other registers in this package, so every id
     * here comes out as jojo:<name>.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "jojo");

    /**
     * The registry name and the string handed to the last builder call carry the same id,
     * jojo:the_world_stand; renaming one means renaming the other to keep them equal.
     */
    public static final RegistryObject<EntityType<TheWorldStandEntity>> THE_WORLD_STAND =
            ENTITY_TYPES.register("the_world_stand", () -> EntityType.Builder
                    .m_20704_(TheWorldStandEntity::new, MobCategory.MISC)
                    .m_20699_(0.78F, 1.95F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("jojo:the_world_stand"));

    /**
     * The explicit type argument gives the builder its entity type directly. A call at the head of
     * a chain gets no target type from what the chain finally returns, so Java cannot infer the
     * type from the field.
     */
    public static final RegistryObject<EntityType<ThrownKnifeEntity>> THROWN_KNIFE =
            ENTITY_TYPES.register("thrown_knife", () -> EntityType.Builder
                    .<ThrownKnifeEntity>m_20704_(ThrownKnifeEntity::new, MobCategory.MISC)
                    .m_20699_(0.24F, 0.24F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("jojo:thrown_knife"));

    public static final RegistryObject<EntityType<SteelBallProjectile>> STEEL_BALL_PROJECTILE =
            ENTITY_TYPES.register("steel_ball_projectile", () -> EntityType.Builder
                    .<SteelBallProjectile>m_20704_(SteelBallProjectile::new, MobCategory.MISC)
                    .m_20699_(0.34F, 0.34F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("jojo:steel_ball_projectile"));

    public static final RegistryObject<EntityType<TuskStandEntity>> TUSK_STAND =
            ENTITY_TYPES.register("tusk_stand", () -> EntityType.Builder
                    .m_20704_(TuskStandEntity::new, MobCategory.MISC)
                    .m_20699_(0.68F, 1.75F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("jojo:tusk_stand"));

    public static final RegistryObject<EntityType<TuskNailProjectile>> TUSK_NAIL_PROJECTILE =
            ENTITY_TYPES.register("tusk_nail_projectile", () -> EntityType.Builder
                    .<TuskNailProjectile>m_20704_(TuskNailProjectile::new, MobCategory.MISC)
                    .m_20699_(0.16F, 0.16F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("jojo:tusk_nail_projectile"));

    public static final RegistryObject<EntityType<TuskRotationHoleEntity>> TUSK_ROTATION_HOLE =
            ENTITY_TYPES.register("tusk_rotation_hole", () -> EntityType.Builder
                    .<TuskRotationHoleEntity>m_20704_(TuskRotationHoleEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 1.2F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("jojo:tusk_rotation_hole"));

    public static final RegistryObject<EntityType<RoadRollerEntity>> ROAD_ROLLER =
            ENTITY_TYPES.register("road_roller", () -> EntityType.Builder
                    .<RoadRollerEntity>m_20704_(RoadRollerEntity::new, MobCategory.MISC)
                    .m_20699_(5.9F, 3.85F)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("jojo:road_roller"));

    /**
     * The class only holds static registrations, so it is never instantiated.
     */
    private ModEntities() {}

    /**
     * Call once with the mod event bus. A RegistryObject here has no value until Forge has run the
     * registration this hooks up, so get() must not be called earlier.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
