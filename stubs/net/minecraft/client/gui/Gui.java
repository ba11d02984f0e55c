// Stand-in for Minecraft's Gui (the in-game HUD): only what this mod calls. Keeps the overlay (action bar) message it was given.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessage;

    public void m_93063_(Component message, boolean animateColor) {
        // animateColor is ignored and no display timer runs, unlike the game.
        this.overlayMessage = message;
    }
}
