// Stand-in for Minecraft's LocalPlayer: only what this mod calls. The client twin of the joined player, moved here:
// each tick its input is read from the keys, MovementInputUpdateEvent is posted, it travels, and its move goes to
// its server player through its connection.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.connection = connection;
    }

    /** The local player moves himself; the server takes his position from his move packet. */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    /** tick, then sendPosition. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        connection.send(new ServerboundMovePlayerPacket(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_()));
    }

    @Override
    protected void aiStep() {
        f_108618_.tick(Minecraft.m_91087_().f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_108618_));
        xxa = f_108618_.f_108566_;
        zza = f_108618_.f_108567_;
        jumping = f_108618_.f_108572_;
        super.aiStep();
    }
}
