/*
 * Holds one static flag, set and cleared around drawing the tracked hand mask, which
 * StoneMaskRenderer reads to keep that mask drawn during the use sequence.
 */
package com.sysaro.mod.client.renderer;

public final class StoneMaskHandMaskRenderState {

    private static boolean renderingTrackedHandMask = false;

    private StoneMaskHandMaskRenderState() { }

    public static void beginTrackedHandMaskRender() {
        renderingTrackedHandMask = true;
    }

    public static void endTrackedHandMaskRender() {
        renderingTrackedHandMask = false;
    }

    public static boolean isRenderingTrackedHandMask() {
        return renderingTrackedHandMask;
    }
}
