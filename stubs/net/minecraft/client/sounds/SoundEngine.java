// Stand-in for Minecraft's SoundEngine: an accessor target of this mod; it has no channels.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
}
