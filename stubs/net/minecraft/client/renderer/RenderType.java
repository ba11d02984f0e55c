// Stand-in for Minecraft's RenderType: only what this mod calls; a named render type that draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * The constructor ignores the format, mode, buffer size and flags, and the composite-state builder
 * ignores every shard it is given, so a type here is only its name. Each built-in getter is cached
 * by its method name plus any texture, so repeated calls return one instance. Every built-in type
 * shares one vertex format and a buffer size of 256, where the game's types differ.
 */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BUILT_IN = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
    }

    private static RenderType builtIn(String name, VertexFormat.Mode mode) {
        return BUILT_IN.computeIfAbsent(name, key -> new RenderType(key, DefaultVertexFormat.f_85812_, mode, 256,
                false, false, () -> { }, () -> { }));
    }

    public static RenderType m_110458_(ResourceLocation texture) { return builtIn("m_110458_:" + texture, VertexFormat.Mode.QUADS); }
    public static RenderType m_110473_(ResourceLocation texture) { return builtIn("m_110473_:" + texture, VertexFormat.Mode.QUADS); }
    public static RenderType m_234338_(ResourceLocation texture) { return builtIn("m_234338_:" + texture, VertexFormat.Mode.QUADS); }
    public static RenderType m_110466_() { return builtIn("m_110466_", VertexFormat.Mode.QUADS); }
    public static RenderType m_110502_() { return builtIn("m_110502_", VertexFormat.Mode.QUADS); }
    public static RenderType m_110504_() { return builtIn("m_110504_", VertexFormat.Mode.LINES); }
    public static RenderType m_269166_() { return builtIn("m_269166_", VertexFormat.Mode.QUADS); }
    public static RenderType m_286086_() { return builtIn("m_286086_", VertexFormat.Mode.QUADS); }

    public static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shader) { return this; }
            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard texture) { return this; }
            public CompositeStateBuilder m_110685_(RenderStateShard transparency) { return this; }
            public CompositeStateBuilder m_110661_(RenderStateShard cull) { return this; }
            public CompositeStateBuilder m_110671_(RenderStateShard lightmap) { return this; }
            public CompositeStateBuilder m_110677_(RenderStateShard overlay) { return this; }
            public CompositeStateBuilder m_110663_(RenderStateShard depthTest) { return this; }
            public CompositeStateBuilder m_110687_(RenderStateShard writeMask) { return this; }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
