// Stand-in for Minecraft's RandomSource: only what this mod calls.
package net.minecraft.util;

import java.util.Random;

/**
 * A class over java.util.Random here, while Minecraft's RandomSource is an interface.
 */
public class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    public static RandomSource m_216335_(long seed) { return new RandomSource(new Random(seed)); }

    public float m_188501_() { return random.nextFloat(); }

    public double m_188500_() { return random.nextDouble(); }

    public int m_188502_() { return random.nextInt(); }

    public int m_188503_(int bound) { return random.nextInt(bound); }
}
