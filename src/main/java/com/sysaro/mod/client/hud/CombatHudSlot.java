/*
 * Read-only per-slot contract for the combat HUD. SpinHudSlot implements it, and its name, key
 * text and pressed state are computed on each call.
 */
package com.sysaro.mod.client.hud;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 战斗面板的共同槽位契约。
 *
 * 渲染层只需要知道：
 * 1. 槽位编号；
 * 2. 显示名；
 * 3. 当前按键文本；
 * 4. 图标纹理；
 * 5. 当前按下状态。
 */
public interface CombatHudSlot {

    int slotIndex();

    Component displayName();

    String keyLabel();

    ResourceLocation icon();

    boolean isKeyDown();
}
