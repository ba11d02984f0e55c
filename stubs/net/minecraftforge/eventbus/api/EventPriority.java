// Stand-in for Forge's EventPriority: only what this mod calls (listeners run from HIGHEST to LOWEST).
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
