/*
 * Holds no state or behaviour, and the private constructor prevents instances.
 */
package com.sysaro.mod.client.hud;

/**
 * 黄金长方形屏幕覆盖层的空占位类，不绘制任何内容。
 */
public final class SpinGoldenRectangleOverlay {

    private SpinGoldenRectangleOverlay() {
    }
}
