// Stand-in for Minecraft's ChannelAccess: only what this mod calls.
package net.minecraft.client.sounds;

public class ChannelAccess {
}
