// Stand-in for Minecraft's RenderStateShard: only what this mod calls (the protected shard constants its RenderType subclasses reach).
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * The constructor drops the setup and clear actions that Minecraft's shards run around a draw, so
 * no shard here changes render state. The shader shards ignore their supplier, and the texture
 * shard keeps only its location, not its blur or mipmap flags.
 */
public abstract class RenderStateShard {
    protected final String name;

    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::m_172820_);
    protected static final ShaderStateShard f_173091_ = new ShaderStateShard(GameRenderer::m_172820_);
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(GameRenderer::m_172820_);
    protected static final RenderStateShard f_110139_ = new Plain("f_110139_");
    protected static final RenderStateShard f_110135_ = new Plain("f_110135_");
    protected static final RenderStateShard f_110110_ = new Plain("f_110110_");
    protected static final RenderStateShard f_110152_ = new Plain("f_110152_");
    protected static final RenderStateShard f_110154_ = new Plain("f_110154_");
    protected static final RenderStateShard f_110111_ = new Plain("f_110111_");
    protected static final RenderStateShard f_110113_ = new Plain("f_110113_");
    protected static final RenderStateShard f_110114_ = new Plain("f_110114_");
    protected static final RenderStateShard f_110115_ = new Plain("f_110115_");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Plain extends RenderStateShard {
        Plain(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("texture", () -> { }, () -> { });
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }
}
