// Stand-in for Minecraft's ClientPacketListener: the client's end of Dev's connection. Before each client tick it
// applies what the server sent (login, respawn and change of dimension: a new local player, in a new client level for
// a new dimension; then the entity copies, his inventory, motion, teleports, sounds and the mod channels' messages); his
// moves, shift key, sprint and hotbar selection go to the server, and after the tick the move of a vehicle the local
// player controls goes back too.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl connection;
    /** The server player the local player is the twin of. */
    private ServerPlayer twin;
    /** The inventory slots as last sent to this client, by slot. */
    private final Map<Integer, ItemStack> sentSlots = new HashMap<>();

    public ClientPacketListener(ServerGamePacketListenerImpl connection) {
        this.connection = connection;
    }

    public void send(ServerboundMovePlayerPacket packet) {
        connection.handleMovePlayer(packet);
    }

    /** The player-command packet: his shift key or sprint changed. */
    public void send(ServerboundPlayerCommandPacket packet) {
        connection.handlePlayerCommand(packet);
    }

    /** The carried-item packet: the hotbar slot the player selected. */
    public void sendCarriedItem(int slot) {
        connection.handleSetCarriedItem(slot);
    }

    /**
     * What the server sent since the last tick: a respawn, the entity copies, then in order a motion for the local
     * player, teleports (which stop him), sounds and the mod channels' messages.
     */
    public void handlePackets() {
        ServerPlayer serverPlayer = connection.f_9743_;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (serverPlayer != twin || level.getMirroredLevel() != serverPlayer.m_9236_()) {
            handleRespawn(serverPlayer);
        }
        Minecraft.m_91087_().f_91073_.receive(serverPlayer);
        syncInventory(serverPlayer.m_150109_(), Minecraft.m_91087_().f_91074_.m_150109_());
        List<Packet<?>> packets = new ArrayList<>(connection.sentPackets);
        connection.sentPackets.clear();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Other packet kinds are dropped here, unlike the game, which handles each.
        for (Packet<?> packet : packets) {
            if (packet instanceof ClientboundSetEntityMotionPacket motion && motion.getId() == player.m_19879_()) {
                player.m_20256_(motion.getMotion());
            } else if (packet instanceof ClientboundPlayerPositionPacket teleport) {
                // All coordinates are taken as absolute and no teleport is confirmed; the game
                // applies the packet's relative flags, keeps motion on relative axes and answers
                // with an accept packet.
                player.m_7678_(teleport.x(), teleport.y(), teleport.z(), teleport.yRot(), teleport.xRot());
                player.m_20256_(Vec3.f_82478_);
            } else if (packet instanceof ClientboundSoundPacket sound) {
                sound.handle(Minecraft.m_91087_().f_91073_);
            } else if (packet instanceof ClientboundCustomPayloadPacket payload) {
                NetworkHooks.onCustomPayload(payload);
            }
        }
    }

    /**
     * The container and carried-item packets: each slot of the server player's inventory that changed since it was
     * last sent (what the client changed itself stays until then), and his selected slot.
     */
    private void syncInventory(Inventory server, Inventory client) {
        for (int slot = 0; slot < server.m_6643_(); slot++) {
            ItemStack stack = server.m_8020_(slot);
            ItemStack sent = sentSlots.get(slot);
            if (sent == null || !ItemStack.m_150942_(stack, sent) || stack.m_41613_() != sent.m_41613_()) {
                sentSlots.put(slot, stack.m_41777_());
                client.m_6836_(slot, stack.m_41777_());
            }
        }
        client.f_35977_ = server.f_35977_;
    }

    /**
     * The login and respawn packets (a change of dimension sends one too): a new local player with the server player's
     * id, UUID and place, in a new client level when the dimension is new (the old level's entities leave it).
     */
    private void handleRespawn(ServerPlayer serverPlayer) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_142687_(Entity.RemovalReason.DISCARDED);
        }
        if (level == null || level.getMirroredLevel() != serverPlayer.m_9236_()) {
            if (level != null) {
                level.getAllEntities().forEach(level::removeEntity);
            }
            level = new ClientLevel(serverPlayer.m_9236_());
        } else {
            level.removeEntity(minecraft.f_91074_);
        }
        LocalPlayer player = new LocalPlayer(level, this, serverPlayer.m_20148_(), serverPlayer.m_7755_().getString());
        player.m_20234_(serverPlayer.m_19879_());
        player.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                serverPlayer.m_146908_(), serverPlayer.m_146909_());
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = player;
        level.m_7967_(player);
        minecraft.m_91118_(player);
        minecraft.f_91063_.m_109153_().setup(player, 0.0F);
        twin = serverPlayer;
        sentSlots.clear();
    }

    /** The vehicle-move packet: where the local player's client moved the root vehicle he controls. */
    public void sendVehicleMove() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Entity vehicle = player.m_20201_();
        if (vehicle != player && vehicle.isControlledByLocalInstance()) {
            connection.handleMoveVehicle(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(),
                    vehicle.m_146908_(), vehicle.m_146909_());
        }
    }
}
