// Stand-in for Minecraft's ServerPlayer: only what this mod calls. Holds its connection (which keeps the packets
// sent to it), its game mode, changes dimension, and drops from the selected stack. A player with a client here (Dev)
// is moved by his client; the rest by the server.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** Dev, whose client is this one, moves himself; the others have no client here, so the server moves them. */
    @Override
    public boolean isControlledByLocalInstance() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local == null || !local.m_20148_().equals(m_20148_());
    }

    /** teleportTo: through the connection, so his client goes there too. */
    @Override
    public void m_6021_(double x, double y, double z) {
        f_8906_.m_9774_(x, y, z, m_146908_(), m_146909_());
    }

    /** drop (the drop key's): one item out of the selected stack, dropped through m_36176_; true if it was dropped. */
    public boolean drop() {
        // Always one item here, whereas Minecraft's drop takes a flag that drops the whole
        // selected stack instead.
        ItemStack taken = m_150109_().removeFromSelected();
        return !taken.m_41619_() && m_36176_(taken, true) != null;
    }

    /** changeDimension: leaves this level for the destination at the same place, then PlayerChangedDimensionEvent. */
    public Entity m_5489_(ServerLevel destination) {
        ServerLevel from = m_284548_();
        if (destination == from) {
            return this;
        }
        m_8127_();
        from.removeEntity(this);
        destination.addNewPlayer(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), destination.m_46472_()));
        return this;
    }
}
