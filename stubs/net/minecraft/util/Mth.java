// Stand-in for Minecraft's Mth: only what this mod calls.
package net.minecraft.util;

public class Mth {
    /**
     * Sine and cosine here call Math exactly, while Minecraft's Mth reads both from a precomputed
     * lookup table, so the game's values differ slightly from these.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }

    public static float m_14089_(float v) { return (float) Math.cos(v); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static int m_269140_(float t, int a, int b) { return a + m_14143_(t * (b - a)); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14165_(double v) { return (int) Math.ceil(v); }

    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    public static float m_14154_(float v) { return Math.abs(v); }

    public static int m_14205_(double v) { return v == 0.0D ? 0 : (v > 0.0D ? 1 : -1); }
}
