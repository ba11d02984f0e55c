// Stand-in for PlayerAnimator's PlayerAnimationRegistry: the animations of assets/<namespace>/player_animation/*.json on
// the class path, read as the game's resource reload reads them (each animation's name, length and loop).
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    /** Read once, when the registry is first asked, as the client's first resource reload has read them by then. */
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = load();

    private PlayerAnimationRegistry() {
    }

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return ANIMATIONS.get(id);
    }

    /** Each file's animations under its namespace and their own names; lengths are in seconds, 20 ticks each. */
    private static Map<ResourceLocation, KeyframeAnimation> load() {
        Map<ResourceLocation, KeyframeAnimation> animations = new HashMap<>();
        try {
            for (URL url : Collections.list(PlayerAnimationRegistry.class.getClassLoader().getResources("assets"))) {
                // Only directories on the class path are read, so assets inside jars are skipped,
                // unlike the library, which reads every resource pack through the game's resource
                // manager.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path assets = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(assets, 3)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path path = assets.relativize(file);
                        if (path.getNameCount() != 3 || !path.getName(1).toString().equals("player_animation")
                                || !path.toString().endsWith(".json")) {
                            continue;
                        }
                        JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                                .getAsJsonObject("animations");
                        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
                            JsonObject animation = entry.getValue().getAsJsonObject();
                            float seconds = animation.has("animation_length") ? animation.get("animation_length").getAsFloat() : 0.0F;
                            boolean loop = animation.has("loop") && !animation.get("loop").getAsString().equals("false");
                            animations.put(new ResourceLocation(path.getName(0).toString(), entry.getKey()),
                                    new KeyframeAnimation(Math.round(seconds * 20.0F), loop));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the player animations", e);
        }
        return animations;
    }
}
