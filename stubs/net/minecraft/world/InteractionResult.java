// Stand-in for Minecraft's InteractionResult: the outcome an InteractionResultHolder carries.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Minecraft's enum also has CONSUME_PARTIAL after CONSUME, so the ordinals of PASS and FAIL
     * differ.
     */
    SUCCESS, CONSUME, PASS, FAIL
}
