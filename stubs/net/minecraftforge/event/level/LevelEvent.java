// Stand-in for Forge's LevelEvent: only what this mod calls.
package net.minecraftforge.event.level;

public class LevelEvent {
}
