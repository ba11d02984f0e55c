// Stand-in for Minecraft's FormattedCharSequence: only what this mod calls.
package net.minecraft.util;

/**
 * No methods here, unlike Minecraft's, which has accept.
 */
public interface FormattedCharSequence {
}
