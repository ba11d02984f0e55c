// Stand-in for Minecraft's Resource: only what this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
