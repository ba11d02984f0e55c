// Stand-in for Minecraft's ResourceManager: only what this mod calls. Resources are the files
// assets/<namespace>/<path> (or data/...) found on the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final String root;

    public ResourceManager(String root) {
        this.root = root;
    }

    public Optional<Resource> m_213713_(ResourceLocation location) {
        String path = root + "/" + location.m_135827_() + "/" + location.m_135815_();
        return ResourceManager.class.getClassLoader().getResource(path) == null
                ? Optional.empty() : Optional.of(new Resource(path));
    }
}
