/*
 * Holds one fixed set of camera tuning numbers for the Vampire weak ultimate; values() always
 * returns the same VALUES instance. The records only group numbers: head shots, body shots and a
 * torso shot each carry an orbit angle, a distance and height values, and Shake holds three
 * strengths. No code here reads or validates them.
 */
package com.sysaro.mod.client.camera;

/**
 * Camera tuning values for the Vampire weak ultimate.
 */
public final class VampireWeakUltimateCameraConfig
{
    /**
     * Arguments follow the record order: intro blend 0, wall padding 0.12, then cuts 1 to 7 in
     * sequence and last the shake strengths.
     */
    public static final Values VALUES = new Values(
            0.0D,
            0.12D,
            new HeadShot(150.0D, 0.72D, 0.48D, 0.45D, -0.72D),
            new BodyShot(-90.0D, 3.20D, 1.28D, 0.52D, 0.98D),
            new BodyShot(180.0D, 3.45D, 1.48D, 0.54D, 1.02D),
            new BodyShot(315.0D, 3.05D, 0.48D, 0.56D, 0.88D),
            new HeadShot(325.0D, 0.92D, 0.04D, 0.05D, 0.00D),
            new HeadShot(35.0D, 1.02D, 0.06D, 0.07D, 0.00D),
            new TorsoPositionShot(180.0D, 4.15D, -4.58D, 1.02D),
            new Shake(0.34D, 0.80D, 1.30D));

    private VampireWeakUltimateCameraConfig()
    {
    }

    public static Values values()
    {
        return VALUES;
    }

    public record Values(double introBlendTicks,
                         double wallPadding,
                         HeadShot cut1,
                         BodyShot cut2,
                         BodyShot cut3,
                         BodyShot cut4,
                         HeadShot cut5,
                         HeadShot cut6,
                         TorsoPositionShot cut7,
                         Shake shake)
    {
    }

    public record HeadShot(double orbitDegrees, double distance, double height,
                           double lookAhead, double lookHeightOffset)
    {
    }

    /**
     * Caster and target axis shot.
     */
    public record BodyShot(double orbitDegrees, double distance, double cameraHeight,
                           double focusCasterTargetBlend, double focusHeight)
    {
    }

    public record TorsoPositionShot(double orbitDegrees, double distance, double cameraHeight,
                                    double focusHeight)
    {
    }

    /**
     * Three separate strengths, one per named hit kind: 0.34 for a barrage hit, 0.80 for a major
     * hit and 1.30 for an ice shatter.
     */
    public record Shake(double barrageHit, double majorHit, double iceShatter)
    {
    }
}
