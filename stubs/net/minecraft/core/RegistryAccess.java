// Stand-in for Minecraft's RegistryAccess: only what this mod calls. Registries are made on first use; the
// damage-type registry reads data/<ns>/damage_type/<path>.json from the class path.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // Any key gets a registry, made on first request, while the game's access throws for a
        // registry it does not hold.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry(k, loaderFor(k)));
    }

    private static Function<ResourceKey<?>, ?> loaderFor(ResourceKey<?> registry) {
        if (registry == Registries.f_268580_) {
            return key -> {
                String json = readJson("damage_type", key.m_135782_());
                if (json == null) {
                    return null;
                }
                // Only message_id and exhaustion are read, and a missing exhaustion reads as 0.
                String exhaustion = jsonField(json, "exhaustion");
                return new DamageType(jsonField(json, "message_id"), exhaustion == null ? 0.0F : Float.parseFloat(exhaustion));
            };
        }
        return null;
    }

    private static String readJson(String folder, ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/" + folder + "/" + id.m_135815_() + ".json";
        try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.eE+]+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }
}
