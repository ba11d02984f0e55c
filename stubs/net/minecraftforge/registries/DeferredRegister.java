// Stand-in for Forge's DeferredRegister: only what this mod calls.
package net.minecraftforge.registries;

public class DeferredRegister {
}
