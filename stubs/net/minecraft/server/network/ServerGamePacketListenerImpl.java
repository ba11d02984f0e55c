// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls. send() keeps the packets in a list
// (a client here takes them from it); a move from the
// player's client puts him where his client moved him, and a vehicle-move the vehicle he controls. The handle members
// are also the server's side of the packets a client sends for a click: attacking or using an entity, hitting a
// block, using an item on a block or in the air; of the drop key; and of his shift key and sprint.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        // Packets pile up in sentPackets, and nothing here clears them; Minecraft writes them to
        // the network connection.
        sentPackets.add(packet);
    }

    /** teleport: moves the player there with that rotation, and tells his client. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        m_9829_(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public void m_9953_() {
    }

    /** An attack on the entity of that id (ServerboundInteractPacket). */
    public void handleAttack(int entityId) {
        // No distance or reach check here, unlike Minecraft's handling of an attack packet.
        Entity target = f_9743_.m_284548_().m_6815_(entityId);
        if (target != null && target != f_9743_) {
            f_9743_.attack(target);
        }
    }

    /** A use on the entity of that id at a point of it: EntityInteractSpecific (cancel: FAIL), then the player's interactOn. */
    public InteractionResult handleInteract(int entityId, InteractionHand hand, Vec3 location) {
        Entity target = f_9743_.m_284548_().m_6815_(entityId);
        if (target == null || target == f_9743_) {
            return InteractionResult.PASS;
        }
        Vec3 local = location.m_82546_(target.m_20182_());
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(f_9743_, hand, target, local))) {
            return InteractionResult.FAIL;
        }
        return f_9743_.interactOn(target, hand);
    }

    /** A left click on a block (ServerboundPlayerActionPacket, start of digging). */
    public void handleStartDestroyBlock(BlockPos pos, Direction face) {
        f_9743_.f_8941_.handleBlockBreakAction(pos, face);
    }

    /** A right click on a block (ServerboundUseItemOnPacket). */
    public InteractionResult handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        return f_9743_.f_8941_.useItemOn(hand, hit);
    }

    /** A right click in the air, or after a use on a block or entity that passed (ServerboundUseItemPacket). */
    public InteractionResult handleUseItem(InteractionHand hand) {
        return f_9743_.f_8941_.m_6261_(f_9743_, f_9743_.m_284548_(), f_9743_.m_21120_(hand), hand);
    }

    /** The use key let go while an item is in use (ServerboundPlayerActionPacket): the item's release. */
    public void handleReleaseUseItem() {
        f_9743_.m_21253_();
    }

    /** The drop key (ServerboundPlayerActionPacket, DROP_ITEM): one of the selected stack dropped, not by a spectator. */
    public void handleDropItem() {
        if (!f_9743_.m_5833_()) {
            f_9743_.drop();
        }
    }

    /** handlePlayerCommand: the shift key pressed or let go, sprinting started or stopped, as his client says. */
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.action()) {
            case PRESS_SHIFT_KEY -> f_9743_.m_20260_(true);
            case RELEASE_SHIFT_KEY -> f_9743_.m_20260_(false);
            case START_SPRINTING -> f_9743_.m_6858_(true);
            case STOP_SPRINTING -> f_9743_.m_6858_(false);
        }
    }

    /** handleSetCarriedItem: the hotbar slot his client selected. */
    public void handleSetCarriedItem(int slot) {
        if (slot >= 0 && slot < 9) {
            f_9743_.m_150109_().f_35977_ = slot;
        }
    }

    /**
     * handleMovePlayer: a passenger only turns (his vehicle places him); otherwise the server moves him from where it
     * had him by the same amount (which works out on-ground, collisions and the fall), then takes his client's place;
     * leaving the ground upwards is his jump.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Unlike Minecraft, a move is never refused as too fast or wrong, so the client's place is
        // always taken.
        if (!f_9743_.m_20159_()) {
            boolean wasOnGround = f_9743_.m_20096_();
            double rise = packet.y() - f_9743_.m_20186_();
            f_9743_.m_6478_(MoverType.PLAYER, new Vec3(packet.x() - f_9743_.m_20185_(), rise,
                    packet.z() - f_9743_.m_20189_()));
            f_9743_.m_6034_(packet.x(), packet.y(), packet.z());
            if (wasOnGround && !f_9743_.m_20096_() && rise > 0.0D) {
                f_9743_.jumpFromGround();
            }
        }
        f_9743_.m_146922_(packet.yRot());
        f_9743_.m_146926_(packet.xRot());
    }

    /**
     * The vehicle-move packet: the root vehicle the player controls goes where his client moved it (the move re-run
     * from its old place, for ground and falls), with its passengers.
     */
    public void handleMoveVehicle(double x, double y, double z, float yRot, float xRot) {
        Entity vehicle = f_9743_.m_20201_();
        if (vehicle == f_9743_ || vehicle.m_6688_() != f_9743_) {
            return;
        }
        vehicle.m_6478_(MoverType.SELF, new Vec3(x - vehicle.m_20185_(), y - vehicle.m_20186_(), z - vehicle.m_20189_()));
        vehicle.m_6034_(x, y, z);
        vehicle.m_146922_(yRot);
        vehicle.m_146926_(xRot);
        for (Entity passenger : vehicle.m_146897_()) {
            vehicle.m_7332_(passenger);
        }
    }
}
