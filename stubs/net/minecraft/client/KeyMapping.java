// Stand-in for Minecraft's KeyMapping: only what this mod calls. Keeps its down state and queued clicks, as the keyboard
// sets them (only while no screen is open, as the game's keyboard and mouse handlers do), with Forge's key and
// mouse-button input events; release-all (a screen opening) lets every key up and drops its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int key, String category) {
        this(name, InputConstants.Type.KEYSYM, key, category);
    }

    public boolean m_90857_() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Component m_90863_() {
        if (type == InputConstants.Type.KEYSYM && key > 32 && key < 127) {
            return Component.m_237113_(String.valueOf((char) key));
        }
        // Other keys get a key built from the code number, unlike the game's, which uses names
        // such as key.keyboard.a or key.mouse.left.
        return Component.m_237115_((type == InputConstants.Type.MOUSE ? "key.mouse." : "key.keyboard.") + key);
    }

    /** releaseAll: every key up, its queued clicks dropped (a screen opening does this). */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    // The keyboard's and the mouse's part: a press holds the key down and queues one click (with a screen open, the
    // screen has it and neither happens), a release lets it up. A key posts Forge's InputEvent.Key after it acts; a
    // mouse button posts MouseButton.Pre first (cancel: it does not act) and MouseButton.Post after.
    public void press() {
        if (type == InputConstants.Type.MOUSE && MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre())) {
            return;
        }
        if (Minecraft.m_91087_().f_91080_ == null) {
            isDown = true;
            clickCount++;
        }
        MinecraftForge.EVENT_BUS.post(type == InputConstants.Type.MOUSE ? new InputEvent.MouseButton.Post() : new InputEvent.Key());
    }

    public void release() {
        if (type == InputConstants.Type.MOUSE && MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre())) {
            return;
        }
        isDown = false;
        MinecraftForge.EVENT_BUS.post(type == InputConstants.Type.MOUSE ? new InputEvent.MouseButton.Post() : new InputEvent.Key());
    }

    public static void press(InputConstants.Type type, int key) {
        for (KeyMapping mapping : matching(type, key)) {
            mapping.press();
        }
    }

    public static void release(InputConstants.Type type, int key) {
        for (KeyMapping mapping : matching(type, key)) {
            mapping.release();
        }
    }

    private static List<KeyMapping> matching(InputConstants.Type type, int key) {
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.type == type && mapping.key == key) {
                found.add(mapping);
            }
        }
        return found;
    }
}
