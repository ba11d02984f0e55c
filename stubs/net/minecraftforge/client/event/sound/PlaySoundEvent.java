// Stand-in for Forge's PlaySoundEvent: only what this mod calls.
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent {
}
