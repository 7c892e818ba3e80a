/*
 * A mutable set of helm tuning values, each field starting at its DEFAULT_ constant. copy gives an
 * independent instance with every field copied one by one. Other holders, such as the physics
 * config record, depend on copy to keep their own separate instance.
 */
package com.brabefen.taov.weapons.content.helm;

public final class PlayerHelmControlProperty {
    public static final double DEFAULT_ROT_DAMP = -5.0;
    public static final double DEFAULT_ROT_PIVOT_DRIVE = 30.0;
    public static final double DEFAULT_ROT_STAB_DRIVE = 20.0;
    public static final double DEFAULT_FWD_THRUST_DRIVE = 20.0;
    public static final double DEFAULT_FWD_DAMP = -4.0;
    public static final double DEFAULT_FWD_COUPLE_RATIO = 30.0;
    public static final double DEFAULT_CRUISE_ANGULAR_ACCELERATION_RATE = 5.0;

    public double rotDamp = DEFAULT_ROT_DAMP;
    public double rotPivotDrive = DEFAULT_ROT_PIVOT_DRIVE;
    public double rotStabDrive = DEFAULT_ROT_STAB_DRIVE;
    public double fwdThrustDrive = DEFAULT_FWD_THRUST_DRIVE;
    public double fwdDamp = DEFAULT_FWD_DAMP;
    public double fwdCoupleRatio = DEFAULT_FWD_COUPLE_RATIO;

    /**
     * The two cruise fields that have no initializer start at 0.0.
     */
    public double cruiseAccelerationRate;
    public double cruiseMaxAcceleration;
    public double cruiseAngularAccelerationRate = DEFAULT_CRUISE_ANGULAR_ACCELERATION_RATE;
    public double cruiseMaxAngularAcceleration;

    /**
     * Copies all ten instance fields; a new field must also be copied here, or copies will
     * silently hold its default.
     */
    public PlayerHelmControlProperty copy() {
        PlayerHelmControlProperty copy = new PlayerHelmControlProperty();
        copy.rotDamp = rotDamp;
        copy.rotPivotDrive = rotPivotDrive;
        copy.rotStabDrive = rotStabDrive;
        copy.fwdThrustDrive = fwdThrustDrive;
        copy.fwdDamp = fwdDamp;
        copy.fwdCoupleRatio = fwdCoupleRatio;
        copy.cruiseAccelerationRate = cruiseAccelerationRate;
        copy.cruiseMaxAcceleration = cruiseMaxAcceleration;
        copy.cruiseAngularAccelerationRate = cruiseAngularAccelerationRate;
        copy.cruiseMaxAngularAcceleration = cruiseMaxAngularAcceleration;
        return copy;
    }
}
