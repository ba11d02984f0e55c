// Stand-in for Forge's LivingDropsEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
