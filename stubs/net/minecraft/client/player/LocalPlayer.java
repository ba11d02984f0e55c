// Stand-in for Minecraft's LocalPlayer: only what this mod calls. The client twin of the joined player, moved here:
// each tick its input is read from the keys, MovementInputUpdateEvent is posted, the sprint key starts or stops his
// sprint, he travels, and a change of his shift key or sprint, then his move, goes to his server player through his
// connection.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();
    public final ClientPacketListener connection;
    private boolean wasShiftKeyDown;
    private boolean wasSprinting;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.connection = connection;
    }

    /** The local player moves himself; the server takes his position from his move packet. */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    /** isShiftKeyDown: his input's sneak. */
    @Override
    public boolean m_6047_() {
        return f_108618_.f_108573_;
    }

    /** tick, then sendPosition. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        sendPosition();
    }

    /** sendPosition: a change of sprint, then of the shift key (ServerboundPlayerCommandPacket), then the move. */
    private void sendPosition() {
        if (m_20142_() != wasSprinting) {
            wasSprinting = m_20142_();
            connection.send(new ServerboundPlayerCommandPacket(wasSprinting
                    ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
        }
        if (m_6047_() != wasShiftKeyDown) {
            wasShiftKeyDown = m_6047_();
            connection.send(new ServerboundPlayerCommandPacket(wasShiftKeyDown
                    ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        // A move goes out every tick here; the game sends one only when position or look changes,
        // or every 20 ticks.
        connection.send(new ServerboundMovePlayerPacket(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_()));
    }

    /**
     * aiStep: the input from the keys and MovementInputUpdateEvent; the sprint key starts a sprint while he walks
     * forward at full impulse on foot and uses no item; a sprint stops without forward impulse or against a wall.
     */
    @Override
    protected void aiStep() {
        f_108618_.tick(Minecraft.m_91087_().f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_108618_));
        // No hunger or blindness check here, unlike the game.
        if (!m_20142_() && f_108618_.f_108567_ >= 0.8F && !m_6117_() && !m_20159_()
                && Minecraft.m_91087_().f_91066_.f_92091_.m_90857_()) {
            m_6858_(true);
        }
        if (m_20142_() && (f_108618_.f_108567_ <= 1.0E-5F || f_19862_)) {
            m_6858_(false);
        }
        xxa = f_108618_.f_108566_;
        zza = f_108618_.f_108567_;
        jumping = f_108618_.f_108572_;
        super.aiStep();
    }
}
