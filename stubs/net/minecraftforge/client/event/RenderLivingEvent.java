// Stand-in for Forge's RenderLivingEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
}
