// Stand-in for Forge's RegisterEvent: fired on the mod bus once per registry; DeferredRegisters fill theirs.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<ResourceLocation> registeredNames = new ArrayList<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** Each object made during this event, by name; the launcher logs them as Forge's registry dump does. */
    public void registered(ResourceLocation name) { registeredNames.add(name); }

    public List<ResourceLocation> getRegisteredNames() { return registeredNames; }
}
