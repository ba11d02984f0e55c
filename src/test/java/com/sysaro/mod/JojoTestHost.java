package com.sysaro.mod;

import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.network.ModNetwork;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.DevLauncher;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The game the tests run in: the stand-in launcher, started once per JVM as the real game is, with
 * JojoMod constructed and Dev joined. Tests that need a clean player join one of their own; a test
 * that joins players calls {@link #leaveAll}, and one that uses Dev calls {@link #resetDev}, when it ends.
 */
public final class JojoTestHost {
    /**
     * Only players joined through joinAt. Dev is never added, so leaveAll keeps him online.
     */
    private static final List<UUID> JOINED = new ArrayList<>();

    private JojoTestHost() {
    }

    public static DevLauncher game() {
        return DevLauncher.start();
    }

    /** The server twin of the player the client sees. */
    public static ServerPlayer dev() {
        return game().player;
    }

    /** A new operator on the server, logged in at the spawn as the game does it. */
    public static ServerPlayer join(String name) {
        return joinAt(name, 0.0D, 0.0D, 0.0D);
    }

    /** A new operator logged in standing at (x, y, z), facing +Z. */
    public static ServerPlayer joinAt(String name, double x, double y, double z) {
        DevLauncher game = game();
        ServerPlayer player = new ServerPlayer(game.server, game.level,
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        // Yaw and pitch 0, the +Z facing the javadoc promises.
        player.m_7678_(x, y, z, 0.0F, 0.0F);
        game.server.m_6846_().placeNewPlayer(player);
        JOINED.add(player.m_20148_());
        return player;
    }

    /** The player of that UUID now online: after a respawn, the new one. */
    public static ServerPlayer online(ServerPlayer player) {
        return game().server.m_6846_().m_11259_(player.m_20148_());
    }

    public static void leave(ServerPlayer player) {
        // Resolved through online first, so a reference from before a respawn still makes the
        // current player leave.
        ServerPlayer current = online(player);
        game().server.m_6846_().remove(current);
        JOINED.remove(current.m_20148_());
    }

    /** Every player joined here leaves, and what is left in the level (horses, stands, projectiles, drops) goes. */
    public static void leaveAll() {
        // Iterates a copy, since leave removes from JOINED.
        for (UUID uuid : new ArrayList<>(JOINED)) {
            leave(game().server.m_6846_().m_11259_(uuid));
        }
        discardAllButPlayers();
    }

    private static void discardAllButPlayers() {
        for (ServerLevel level : game().server.m_129785_()) {
            level.getAllEntities().stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::m_146870_);
        }
        // One tick so the discards take effect before the caller goes on.
        tick(1);
    }

    /**
     * Dev as the launcher made him: respawned if dead, in the overworld, no stand, no race, combat mode
     * off (through his key, so his client follows), healed, at the origin facing +Z (his client's look too) on
     * foot with empty hands, no screen, first person, keys up; what he left in the level (his companion horse,
     * projectiles) goes.
     */
    public static void resetDev() {
        if (dev().m_21224_()) {
            // Two ticks for the launcher to respawn him; everything after acts on the new player.
            tick(2);
        }
        dev().m_5489_(game().level);
        command(dev(), "/jojo stand remove Dev");
        command(dev(), "/jojo race remove Dev");
        tick(2);
        // Read only after the respawn and commands have run, so the changes below go to the
        // current player object.
        ServerPlayer dev = dev();
        setDevCombatMode(false);
        dev.m_8127_();
        dev.f_8906_.m_9774_(0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
        dev.m_20256_(Vec3.f_82478_);
        dev.m_7311_(0);
        for (int slot = 0; slot < dev.m_150109_().m_6643_(); slot++) {
            dev.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        dev.m_150109_().f_35977_ = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91074_.m_146922_(0.0F);
        minecraft.f_91074_.m_146926_(0.0F);
        minecraft.m_91152_(null);
        // Keys are released first, then every queued click is drained, so a press from an earlier
        // test can't fire in the next.
        KeyMapping.m_90847_();
        for (KeyMapping key : minecraft.f_91066_.f_92059_) {
            while (key.m_90859_()) {
                // drop the clicks no tick consumed
            }
        }
        tick(12);
        // Healing comes after the twelve ticks, so damage taken while they run is undone as well.
        dev.m_21153_(dev.m_21233_());
        dev.f_19802_ = 0;
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Last, so entities spawned during the reset's own ticks are removed too.
        discardAllButPlayers();
    }

    /** The keyboard's press then release, each followed by one game tick. */
    public static void tap(KeyMapping key) {
        // One tick while held, so the key is seen down for a tick, and one after the release so it
        // is handled before the caller goes on.
        key.press();
        tick(1);
        key.release();
        tick(1);
    }

    /** Dev's combat mode, switched by his key when it differs. */
    public static void setDevCombatMode(boolean on) {
        // The key toggles, so it is tapped only when the state differs; an extra tap would flip it
        // back.
        if (CombatModeData.isCombatMode(dev()) != on) {
            tap(ModKeyMappings.VAMPIRE_COMBAT_TOGGLE);
        }
    }

    /**
     * A packet from the sender's client, delivered through the mod's channel: Dev's by his client, another
     * player's as the channel hands the server a message from that player's client.
     */
    public static void send(ServerPlayer sender, Object packet) {
        // An identity check: a Dev reference from before a respawn is not the current dev() and
        // takes the reflective path.
        if (sender == dev()) {
            ModNetwork.CHANNEL.sendToServer(packet);
            return;
        }
        try {
            // deliver is not public, so it is reached by reflection, with the given player as the
            // sender.
            Method deliver = SimpleChannel.class.getDeclaredMethod("deliver", Object.class, NetworkDirection.class,
                    ServerPlayer.class);
            deliver.setAccessible(true);
            deliver.invoke(ModNetwork.CHANNEL, packet, NetworkDirection.PLAY_TO_SERVER, sender);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions from the handler are rethrown unchanged, so a test sees what a
            // real delivery would raise; anything else becomes an AssertionError.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player's attack on the entity, as his client's attack packet reaches the server. */
    public static void attack(ServerPlayer player, Entity target) {
        player.f_8906_.handleAttack(target.m_19879_());
    }

    /** The player's right click on the entity, as his client's use packet reaches the server. */
    public static InteractionResult useOn(ServerPlayer player, Entity target) {
        return player.f_8906_.handleInteract(target.m_19879_(), InteractionHand.MAIN_HAND, target.m_20182_());
    }

    /** The player's left click on the block's top, as his client's digging packet reaches the server. */
    public static void hitBlock(ServerPlayer player, BlockPos pos) {
        player.f_8906_.handleStartDestroyBlock(pos, Direction.UP);
    }

    /** The player lets the use key go, as his client's release packet reaches the server. */
    public static void releaseUse(ServerPlayer player) {
        player.f_8906_.handleReleaseUseItem();
    }

    /** The item put in the player's main hand and used, as his client's right click in the air reaches the server. */
    public static InteractionResult useItem(ServerPlayer player, Item item) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        return player.f_8906_.handleUseItem(InteractionHand.MAIN_HAND);
    }

    /** Raises the entity's max health to the given value and heals it to full. */
    public static void raiseMaxHealth(LivingEntity entity, double health) {
        // The target is reached only from a base of 20: raising to 40 adds +20. Each call adds
        // another modifier with a random UUID, so calls stack.
        entity.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(UUID.randomUUID(), "test", health - 20.0D,
                AttributeModifier.Operation.ADDITION));
        // Set after the modifier, so the raised maximum is in place when health is filled.
        entity.m_21153_((float) health);
    }

    /** Whether a chat or action-bar line the player got contains the text. */
    public static boolean chatContains(ServerPlayer player, String text) {
        return player.getChatLines().stream().anyMatch(line -> line.contains(text));
    }

    /** A chat line typed by the player, with operator rights. */
    public static int command(ServerPlayer player, String line) {
        // Permission level 4, the highest operator level.
        return game().commands.m_230957_(new CommandSourceStack(player, game().server, 4), line);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game().tick();
        }
    }
}
