// Stand-in for Minecraft's AttributeInstance: only what this mod calls. Value = base + the added modifiers,
// kept in the attribute's range.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

public class AttributeInstance {
    private final Attribute attribute;
    private final double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** getModifier */
    @Nullable
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    /** addTransientModifier: an id already applied is an error, as in the game. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.m_22209_(), modifier);
    }

    /** removeModifier */
    public void m_22120_(UUID id) { modifiers.remove(id); }

    /** getValue */
    public double m_22135_() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            value += modifier.m_22218_();
        }
        return attribute.m_6740_(value);
    }
}
