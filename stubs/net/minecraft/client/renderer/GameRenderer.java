// Stand-in for Minecraft's GameRenderer: only what this mod calls; renders no frame.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172667_() {
        return null;
    }

    public static ShaderInstance m_172820_() {
        return null;
    }
}
