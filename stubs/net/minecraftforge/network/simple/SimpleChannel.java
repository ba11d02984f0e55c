// Stand-in for Forge's SimpleChannel: only what this mod calls. A loop-back channel: a message is encoded into a
// FriendlyByteBuf, decoded, and handed to its handler on the other side. The client is the single local player:
// a message to clients is sent only when the target includes the server player with the local player's UUID, on that
// player's connection, in order with the game's packets, and his client handles it with them.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate discriminator " + index + " on channel " + name);
        }
        Message<M> message = new Message<>(index, encoder, decoder, handler, direction);
        byType.put(type, message);
        byIndex.put(index, message);
    }

    /**
     * The server's handler runs at once, within this call, and the message is dropped silently
     * when there is no server or local player; Forge sends it over the client's connection.
     */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        UUID local = localPlayerId();
        if (server != null && local != null) {
            sender = server.m_6846_().m_11259_(local);
        }
        if (sender == null) {
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        UUID local = localPlayerId();
        if (local == null) {
            return;
        }
        for (ServerPlayer player : new ArrayList<>(target.getPlayers())) {
            if (player != null && local.equals(player.m_20148_())) {
                player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, encode(message)));
                return;
            }
        }
    }

    private static UUID localPlayerId() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null || minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        dispatch(encode(message), direction, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> codec = (Message<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(codec.index());
        codec.encoder().accept(message, buf);
        return buf;
    }

    /** An encoded message that reached this side: decoded and handed to its handler. */
    @SuppressWarnings("unchecked")
    public <M> void dispatch(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Message<M> receiver = (Message<M>) byIndex.get(buf.m_130242_());
        M decoded = receiver.decoder().apply(buf);
        if (receiver.direction().isPresent() && receiver.direction().get() != direction) {
            System.err.println("[network] " + decoded.getClass().getSimpleName() + " dropped: registered "
                    + receiver.direction().get() + ", sent " + direction);
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        receiver.handler().accept(decoded, () -> context);
    }
}
