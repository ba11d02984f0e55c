// Stand-in for Minecraft's MouseHandler: a mixin target, and the mouse wheel: a scroll posts Forge's
// MouseScrollingEvent (cancel: nothing happens), else turns the hotbar selection, which the server is told of.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    /** onScroll: a positive delta moves the selection left, as the game's wheel does. */
    public void scroll(double delta) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || delta == 0.0D || MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent())) {
            return;
        }
        int selected = Math.floorMod(player.m_150109_().f_35977_ - (int) Math.signum(delta), 9);
        player.m_150109_().f_35977_ = selected;
        player.connection.sendCarriedItem(selected);
    }
}
