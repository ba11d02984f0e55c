// Stand-in for Minecraft's AbstractContainerMenu: only what this mod calls (there is no client to resync here).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** broadcastChanges */
    public void m_38946_() {
    }
}
