// Stand-in for Minecraft's AbstractWidget: only what this mod calls (active flag, bounds for clicks).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Ignores f_93623_, which the game's check also needs.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    // A left click on the widget; true when it took the click.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
