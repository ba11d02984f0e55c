// Stand-in for Forge's RenderHandEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderHandEvent {
}
