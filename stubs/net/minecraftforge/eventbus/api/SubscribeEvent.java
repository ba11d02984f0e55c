// Stand-in for Forge's SubscribeEvent: only what this mod calls.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
