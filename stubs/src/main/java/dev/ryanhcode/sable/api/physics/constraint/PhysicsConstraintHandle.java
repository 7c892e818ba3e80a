// Stand-in for Sable's PhysicsConstraintHandle: a joint in the physics scene; the pipeline holds a rotary one in each step.
package dev.ryanhcode.sable.api.physics.constraint;

public final class PhysicsConstraintHandle {
    private final Object bodyA;
    private final Object bodyB;
    private final RotaryConstraintConfiguration configuration;
    private boolean valid = true;

    public PhysicsConstraintHandle(Object bodyA, Object bodyB, RotaryConstraintConfiguration configuration) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
    }

    public Object bodyA() {
        return bodyA;
    }

    public Object bodyB() {
        return bodyB;
    }

    public RotaryConstraintConfiguration configuration() {
        return configuration;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }

    /** Joined bodies never collide in the stand-in scene, so there is nothing to switch. */
    public void setContactsEnabled(boolean enabled) {
    }
}
