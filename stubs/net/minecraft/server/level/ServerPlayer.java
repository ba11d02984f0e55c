// Stand-in for Minecraft's ServerPlayer: only what this mod calls. Holds its connection (which keeps the packets
// sent to it) and its game mode; changes dimension.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public MinecraftServer m_20194_() { return server; }

    /** sendSystemMessage: recorded and printed like a chat line. */
    public void m_213846_(Component message) { m_5661_(message, false); }

    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** Dev, whose client is this one, moves himself there; the others have no client here, so the server moves them. */
    @Override
    public boolean isControlledByLocalInstance() {
        Player local = Minecraft.m_91087_().f_91074_;
        return local == null || !local.m_20148_().equals(m_20148_());
    }

    /** changeDimension: leaves this level for the destination at the same place, then PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel destination) {
        ServerLevel from = m_284548_();
        if (destination == from) {
            return;
        }
        m_8127_();
        from.removeEntity(this);
        destination.addNewPlayer(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), destination.m_46472_()));
    }
}
