// Stand-in for Minecraft's AbstractClientPlayer: only what this mod calls. A player on the client; default skin, drawn by
// nothing. PlayerAnimator's layers tick at the end of his tick, where the library's mixin ticks them.
package net.minecraft.client.player;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        PlayerAnimationAccess.getPlayerAssociatedData(this).tick();
    }

    /** The game's default skin for a player whose own it has not got: Steve's, as the "default" model is the wide one. */
    public ResourceLocation m_108560_() {
        // Always Steve here; the game picks Steve or Alex by UUID.
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    public String m_108564_() {
        return "default";
    }
}
