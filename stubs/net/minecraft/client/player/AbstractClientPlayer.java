// Stand-in for Minecraft's AbstractClientPlayer: only what this mod calls. A player on the client; default skin, drawn by nothing.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public ResourceLocation m_108560_() {
        return null;
    }

    public String m_108564_() {
        return "default";
    }
}
