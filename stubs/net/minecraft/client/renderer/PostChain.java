// Stand-in for Minecraft's PostChain: only what this mod calls. It reads its chain file's targets and passes, and fails
// where the game would: when the file, or a pass's program, is missing. It draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    /** The game's own post programs that the chains here name; its jar ships them, the class path here does not. */
    private static final Set<String> GAME_PROGRAMS = Set.of("blit");

    private final ResourceManager resourceManager;
    private final RenderTarget screenTarget;
    private final Map<String, RenderTarget> targets = new HashMap<>();

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException {
        this.resourceManager = resourceManager;
        this.screenTarget = screenTarget;
        Resource resource = resourceManager.m_213713_(name).orElseThrow(() -> new FileNotFoundException(name.toString()));
        JsonObject chain;
        try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            chain = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (chain.has("targets")) {
            for (JsonElement target : chain.getAsJsonArray("targets")) {
                String targetName = target.isJsonObject() ? target.getAsJsonObject().get("name").getAsString() : target.getAsString();
                targets.put(targetName, new RenderTarget(true));
            }
        }
        if (chain.has("passes")) {
            for (JsonElement element : chain.getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                // An unknown target becomes null here, and auxtargets and uniforms go unread; the
                // game rejects the unknown target and reads both.
                m_110042_(pass.get("name").getAsString(), target(pass.get("intarget").getAsString()),
                        target(pass.get("outtarget").getAsString()));
            }
        }
    }

    private RenderTarget target(String name) {
        return name.equals("minecraft:main") ? screenTarget : targets.get(name);
    }

    public RenderTarget m_110036_(String name) {
        return targets.get(name);
    }

    /** addPass: the pass's program is the game's own or the file shaders/program/<name>.json of its namespace. */
    public PostPass m_110042_(String name, RenderTarget in, RenderTarget out) throws IOException {
        ResourceLocation program = new ResourceLocation(name);
        if (!GAME_PROGRAMS.contains(name) && resourceManager.m_213713_(new ResourceLocation(program.m_135827_(),
                "shaders/program/" + program.m_135815_() + ".json")).isEmpty()) {
            throw new FileNotFoundException("Missing post program " + name);
        }
        return new PostPass();
    }

    public void m_110025_(int width, int height) {
    }

    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
    }
}
