// Stand-in for Minecraft's KeyboardHandler: the keyboard's keys by GLFW key code. A key pressed while F3 is held and no
// screen is open is first tried as a debug key (B: entity hitboxes shown or hidden); one that is handled goes no further.
// Otherwise the key mappings bound to the key go down, or up as it is let go.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class KeyboardHandler {
    private static final int KEY_F3 = 292;
    private static final int KEY_B = 66;
    private final Set<Integer> down = new HashSet<>();

    /** keyPress: the key going down (press) or up. */
    public void keyPress(int key, boolean press) {
        if (!press) {
            down.remove(key);
            KeyMapping.release(InputConstants.Type.KEYSYM, key);
            return;
        }
        down.add(key);
        if (Minecraft.m_91087_().f_91080_ == null && down.contains(KEY_F3) && handleDebugKeys(key)) {
            return;
        }
        KeyMapping.press(InputConstants.Type.KEYSYM, key);
    }

    /** handleDebugKeys: the debug key pressed with F3; true if it is one. */
    private boolean handleDebugKeys(int key) {
        if (key == KEY_B) {
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            dispatcher.setRenderHitBoxes(!dispatcher.m_114377_());
            return true;
        }
        return false;
    }
}
