// Stand-in for Forge's VanillaGuiOverlay: only what this mod calls.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
