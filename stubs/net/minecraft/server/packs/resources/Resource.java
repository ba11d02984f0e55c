// Stand-in for Minecraft's Resource: only what this mod calls. A resource reads its bytes from the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final String path;

    public Resource(String path) {
        this.path = path;
    }

    public InputStream m_215507_() throws IOException {
        InputStream in = Resource.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Missing resource " + path);
        }
        return in;
    }
}
