// Stand-in for Forge's LivingFallEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
