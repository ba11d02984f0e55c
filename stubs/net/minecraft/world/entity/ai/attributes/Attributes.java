// Stand-in for Minecraft's Attributes: only what this mod calls, and the attack damage of a player's attack.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    /**
     * Defaults to 1.0 here; Minecraft's attack damage defaults to 2.0.
     */
    public static final Attribute ATTACK_DAMAGE = new Attribute("attribute.name.generic.attack_damage", 1.0D, 0.0D, 2048.0D);
}
