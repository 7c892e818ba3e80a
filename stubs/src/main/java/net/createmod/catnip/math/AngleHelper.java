// Stand-in for Catnip's AngleHelper: angle conversions.
package net.createmod.catnip.math;

public final class AngleHelper {
    private AngleHelper() {
    }

    public static float rad(double angleDegrees) {
        return (float) Math.toRadians(angleDegrees);
    }
}
