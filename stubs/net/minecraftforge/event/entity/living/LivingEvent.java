// Stand-in for Forge's LivingEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
}
