// Stand-in for Forge's InputEvent: only what this mod calls. Fired by the client (the launcher) as keys and buttons are used.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
    }

    public abstract static class MouseButton extends InputEvent {
        @Cancelable
        public static class Pre extends MouseButton {
        }

        public static class Post extends MouseButton {
        }
    }

    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
    }

    // Fired when the attack or use key is about to act; cancel it to stop the action, setSwingHand(false) to stop the swing.
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final KeyMapping keyMapping;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping) {
            this.keyMapping = keyMapping;
        }

        public boolean isAttack() {
            return keyMapping == Minecraft.m_91087_().f_91066_.f_92096_;
        }

        public void setSwingHand(boolean value) {
            this.swingHand = value;
        }
    }
}
