// Stand-in for Forge's PlayLevelSoundEvent: only what this mod calls.
package net.minecraftforge.event;

public class PlayLevelSoundEvent {
}
