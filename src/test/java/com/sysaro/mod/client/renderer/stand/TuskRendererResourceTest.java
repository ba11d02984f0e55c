/*
 * Verifies that the renderer for Dev's Tusk resolves the texture and geo model of the stand's
 * current act through its own lookups, before and after one evolution by key, while the animation
 * file stays Act 4's.
 */
package com.sysaro.mod.client.renderer.stand;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.ClientTestKit;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.stand.entity.TuskStandEntity;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TuskRendererResourceTest {
    @AfterEach
    void resetDev() {
        JojoTestHost.resetDev();
    }

    @Test
    void tuskRendererDrawsTheModelAndTextureOfTheCurrentAct() {
        TuskStandEntity stand = ClientTestKit.devWithTuskOut();
        TuskStandRenderer renderer = (TuskStandRenderer) Minecraft.m_91087_().m_91290_().m_114382_(stand);
        assertEquals("jojo:textures/entity/stand/tusk/tusk_act_1.png", renderer.m_5478_(stand).toString());
        // The act is read right after the tap, and every resource below is resolved from that act.
        JojoTestHost.tap(ModKeyMappings.POWER_SKILL_5);
        assertEquals(2, stand.getAct());
        assertEquals("jojo:textures/entity/stand/tusk/tusk_act_2.png", renderer.m_5478_(stand).toString());
        assertEquals("jojo:geo/stand/tusk/tusk_act_2.geo.json", renderer.getGeoModel().getModelResource(stand).toString());
        assertEquals("jojo:animations/stand/tusk/tusk_act_4.animation.json",
                renderer.getGeoModel().getAnimationResource(stand).toString(), "every act uses Act 4's animations");
    }
}
