// Stand-in for Forge's FMLCommonSetupEvent: fired by the launcher on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
