// Stand-in for Minecraft's ChannelAccess: only what this mod calls; there is no audio channel to run tasks on.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public class ChannelHandle {
        public boolean m_120151_() {
            return false;
        }

        /**
         * Tasks are dropped here.
         */
        public void m_120154_(Consumer<Channel> task) {
        }
    }
}
