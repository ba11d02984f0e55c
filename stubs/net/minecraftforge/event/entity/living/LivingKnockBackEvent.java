// Stand-in for Forge's LivingKnockBackEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent {
}
