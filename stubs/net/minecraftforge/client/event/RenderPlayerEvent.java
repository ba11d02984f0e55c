// Stand-in for Forge's RenderPlayerEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
}
