// Stand-in for Forge's IClientItemExtensions: only what this mod calls.
package net.minecraftforge.client.extensions.common;

public class IClientItemExtensions {
}
