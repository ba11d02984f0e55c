// Stand-in for Forge's RenderGuiEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
}
