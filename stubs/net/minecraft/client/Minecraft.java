// Stand-in for Minecraft's Minecraft (the client): only what this mod calls. One instance; the launcher sets the joined
// player's client twin and the client level. Renderers, sound and textures are the stand-in's, which draw and play nothing.
// An attack or use click that the mod does not cancel goes on at what the crosshair is on, through to the server (a
// use in the air runs the item's use on the client first, as the game's does); a use the main hand does not consume
// is tried with the off hand. The drop key drops one of the selected stack on the server.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Optional;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen f_91080_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    // The game directory: the working directory, as the game's launcher gives it by default.
    public final File f_91069_ = new File(".");
    // The partial tick of the frame being drawn (set by GameRenderer's frame; the launcher draws none, so it stays 0 there).
    public float partialTick;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(true);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager("assets");
    private Entity cameraEntity;

    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    // setScreen: posts ScreenEvent.Opening (cancel: the screen stays as it is), then opens the new screen at the window's GUI size.
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        // The old screen's removed() is never called here, unlike the game, which calls it when
        // another screen replaces it.
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.m_90847_();
            screen.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    // The keybind step of the client tick: each drop click goes to the server; while an item is in use, letting the use
    // key go releases it (here, then on the server) and clicks do nothing; else each queued attack click fires Forge's
    // InteractionKeyMappingTriggered (ForgeHooksClient.onClickInput) and, unless that is cancelled, the attack goes on,
    // and each use click does the use (startUseItem).
    public void handleKeybinds() {
        if (f_91074_ == null) {
            return;
        }
        while (f_91066_.f_92094_.m_90859_()) {
            if (connection() != null) {
                connection().handleDropItem();
            }
        }
        if (f_91074_.m_6117_()) {
            if (!f_91066_.f_92095_.m_90857_() && connection() != null) {
                f_91074_.m_21253_();
                connection().handleReleaseUseItem();
            }
            while (f_91066_.f_92096_.m_90859_() || f_91066_.f_92095_.m_90859_()) {
                // no clicks while using an item
            }
            return;
        }
        while (f_91066_.f_92096_.m_90859_()) {
            if (!MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(f_91066_.f_92096_))) {
                startAttack();
            }
        }
        // Only queued clicks use items here; the game also repeats the use every 4 ticks while the
        // use key is held.
        while (f_91066_.f_92095_.m_90859_()) {
            startUseItem();
        }
    }

    /** The attack packet for the entity under the crosshair, or the start of digging for the block. */
    private void startAttack() {
        ServerGamePacketListenerImpl connection = connection();
        if (connection == null) {
            return;
        }
        HitResult hit = pick();
        if (hit instanceof EntityHitResult entityHit) {
            // Only the server acts here: the arm does not swing, unlike the game's, which swings
            // it and starts breaking on the client too.
            connection.handleAttack(entityHit.m_82443_().m_19879_());
        } else if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            connection.handleStartDestroyBlock(blockHit.m_82425_(), blockHit.m_82434_());
        }
    }

    /**
     * startUseItem: for the main hand, then the off hand, InteractionKeyMappingTriggered (cancel: no use), a use on the
     * entity or block under the crosshair and, when that passes, a use of the item in that hand (none for an empty
     * hand); it stops at the first hand whose use does not pass, or whose item's use on the client consumes the click.
     */
    private void startUseItem() {
        ServerGamePacketListenerImpl connection = connection();
        if (connection == null) {
            return;
        }
        HitResult hit = pick();
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(f_91066_.f_92095_))) {
                return;
            }
            InteractionResult result = InteractionResult.PASS;
            if (hit instanceof EntityHitResult entityHit) {
                result = connection.handleInteract(entityHit.m_82443_().m_19879_(), hand, hit.m_82450_());
            } else if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
                result = connection.handleUseItemOn(hand, blockHit);
            }
            if (result != InteractionResult.PASS) {
                return;
            }
            if (!f_91074_.m_21120_(hand).m_41619_()) {
                InteractionResult used = useItemHere(hand);
                connection.handleUseItem(hand);
                if (used == InteractionResult.SUCCESS || used == InteractionResult.CONSUME) {
                    return;
                }
            }
        }
    }

    /**
     * The client's half of a use in the air, before its packet goes: unless the item cools down, RightClickItem on the
     * client (cancel: no use here), then the item's use in the client level, whose result it returns (else PASS).
     */
    private InteractionResult useItemHere(InteractionHand hand) {
        ItemStack stack = f_91074_.m_21120_(hand);
        if (f_91074_.m_36335_().m_41519_(stack.m_41720_())
                || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(f_91074_, hand))) {
            return InteractionResult.PASS;
        }
        return stack.m_41682_(f_91073_, f_91074_, hand).m_19089_();
    }

    /** The integrated server's side of this client's connection: the server player of the local player's UUID. */
    private ServerGamePacketListenerImpl connection() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        return player == null ? null : player.f_8906_;
    }

    /**
     * What the crosshair is on (GameRenderer.pick): from the camera entity's eyes along its look, the nearest pickable
     * entity within 3 blocks, else the first block within 4.5 (or a miss).
     */
    private HitResult pick() {
        Entity camera = cameraEntity != null ? cameraEntity : f_91074_;
        Vec3 eye = camera.m_20299_(1.0F);
        Vec3 look = camera.m_20252_(1.0F);
        // The reaches are fixed whatever the game mode, unlike the game, which reaches blocks
        // within 5 and entities within 6 in creative.
        HitResult hit = f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(4.5D)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        double reach = hit.m_6662_() == HitResult.Type.MISS ? 3.0D : Math.min(3.0D, hit.m_82450_().m_82554_(eye));
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        for (Entity entity : f_91073_.m_6443_(Entity.class, new AABB(eye, end).m_82400_(1.0D),
                entity -> entity != camera && entity.m_6087_() && !entity.m_5833_())) {
            Optional<Vec3> at = entity.m_20191_().m_82371_(eye, end);
            if (at.isPresent() && (!(hit instanceof EntityHitResult) || at.get().m_82557_(eye) < hit.m_82450_().m_82557_(eye))) {
                hit = new EntityHitResult(entity, at.get());
            }
        }
        return hit;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public float m_91296_() {
        return partialTick;
    }

    // A local game pauses while a pause screen is open.
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }
}
