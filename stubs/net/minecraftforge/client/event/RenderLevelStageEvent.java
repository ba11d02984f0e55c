// Stand-in for Forge's RenderLevelStageEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
}
